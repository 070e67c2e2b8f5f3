/*
 * Adds no members to ContinueTransactionCommonParam; only its type differs.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.ContinueTransactionCommonParam;

public class SecondGenAcWrapperParam extends ContinueTransactionCommonParam {}
