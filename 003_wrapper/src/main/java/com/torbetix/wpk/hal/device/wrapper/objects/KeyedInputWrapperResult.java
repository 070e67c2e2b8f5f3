package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.KeyedInputCommonResult;

/**
 * Adds nothing, so it carries only the common keyed input result fields.
 */
public class KeyedInputWrapperResult extends KeyedInputCommonResult{ /** no other members required for this class **/ }
