/*
 * Subclass that adds no members to the common keyed-input result.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

import com.torbetix.wpk.common.objects.KeyedInputCommonResult;

public class KeyedInputResult extends KeyedInputCommonResult {

}
