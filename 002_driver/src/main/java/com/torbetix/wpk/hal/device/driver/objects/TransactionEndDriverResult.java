/*
 * Subclasses TransactionEndCommonResult without adding any fields or methods.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.TransactionEndCommonResult;

public class TransactionEndDriverResult extends TransactionEndCommonResult {
}
