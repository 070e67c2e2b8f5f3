/*
 * Subclasses KeyedInputCommonResult without adding any fields or methods.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.KeyedInputCommonResult;

public class KeyedInputDriverResult extends KeyedInputCommonResult {
}
