/*
 * Subclasses ContinueTransactionCommonParam without adding any fields or methods.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.ContinueTransactionCommonParam;

public class SecondGenAcDriverParam extends ContinueTransactionCommonParam {
}
