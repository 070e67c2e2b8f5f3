package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.TransactionEndCommonResult;

/**
 * Exists so callers at this layer return a wrapper-named type.
 */
public class TransactionEndWrapperResult extends TransactionEndCommonResult { /** No other members are required **/ }
