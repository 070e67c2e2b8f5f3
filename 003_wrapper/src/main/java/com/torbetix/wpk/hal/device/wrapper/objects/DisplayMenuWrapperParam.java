/*
 * Wrapper-layer menu option that adds only constructors to DisplayMenuCommonParam: one forwarding
 * option and optionResult to the superclass, and a no-argument one.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.DisplayMenuCommonParam;

public class DisplayMenuWrapperParam extends DisplayMenuCommonParam {

	public DisplayMenuWrapperParam( String option, String optionResult ) {
		super( option, optionResult );
	}
	
	public DisplayMenuWrapperParam() {

	}
}
