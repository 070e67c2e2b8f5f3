package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.TransactionEndCommonParam;

/**
 * Exists so callers at this layer pass a wrapper-named type.
 */
public class TransactionEndWrapperParam extends TransactionEndCommonParam { /** no other members required for this class **/ }
