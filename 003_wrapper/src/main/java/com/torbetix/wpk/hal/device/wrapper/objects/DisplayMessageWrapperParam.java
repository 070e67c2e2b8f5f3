/*
 * Wrapper-layer display message adding only constructors to DisplayMessageCommonParam: one
 * forwarding message, line count and centring flag, and a no-argument one.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.DisplayMessageCommonParam;

public class DisplayMessageWrapperParam extends DisplayMessageCommonParam {

	public DisplayMessageWrapperParam() {
	}
	
	public DisplayMessageWrapperParam( String message, int numberOfLines, boolean centerLine ) {
		super( message, numberOfLines, centerLine );
	}
}
