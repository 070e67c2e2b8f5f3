/*
 * Adds no members to ContinueTransactionCommonResult; only its type differs.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.ContinueTransactionCommonResult;

public class SecondGenAcWrapperResult extends ContinueTransactionCommonResult {}
