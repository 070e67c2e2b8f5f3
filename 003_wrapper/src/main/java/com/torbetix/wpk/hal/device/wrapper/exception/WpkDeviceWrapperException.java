/*
 * Wrapper-layer exception that forwards an error code, message, reason, source and recovery action
 * unchanged to WpkKernelException.
 */
package com.torbetix.wpk.hal.device.wrapper.exception;

import com.torbetix.wpk.common.exception.WpkKernelException;

public class WpkDeviceWrapperException extends WpkKernelException{

	public WpkDeviceWrapperException(String errorCode , String errMessage , String reason , String source , String recoveryAction){
		super( errorCode , errMessage , reason , source , recoveryAction);
	}
	
	/**
	 * Variant that also forwards the underlying Throwable.
	 */
	public WpkDeviceWrapperException(String errorCode , String errMessage , String reason , String source , String recoveryAction , Throwable throwable ){
		super(errorCode , errMessage , reason , source , recoveryAction , throwable);
	}
}
