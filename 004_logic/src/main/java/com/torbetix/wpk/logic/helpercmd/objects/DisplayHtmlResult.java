/*
 * Subclass that adds no members to the common HTML display result.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

import com.torbetix.wpk.common.objects.DisplayHtmlCommonResult;

public class DisplayHtmlResult extends DisplayHtmlCommonResult {

}
