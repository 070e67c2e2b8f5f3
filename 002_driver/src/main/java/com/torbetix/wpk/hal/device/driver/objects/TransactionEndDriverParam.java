/*
 * Subclasses TransactionEndCommonParam without adding any fields or methods.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.TransactionEndCommonParam;

public class TransactionEndDriverParam extends TransactionEndCommonParam {

}
