/*
 * Device-driver exception that passes an error code, message, reason, source and recovery action
 * unchanged to the matching WpkKernelException constructor.
 */
package com.torbetix.wpk.hal.device.driver.exception;

import com.torbetix.wpk.common.exception.WpkKernelException;

public class WpkDeviceDriverException extends WpkKernelException {

	public WpkDeviceDriverException(String errorCode, String errMessage, String reason, String source,
			String recoveryAction, Throwable causal) {
		super(errorCode, errMessage, reason, source, recoveryAction, causal);
	}

	/**
	 * Variant without a cause, for failures that are not raised by another throwable.
	 */
	public WpkDeviceDriverException(String errorCode, String errMessage, String reason, String source,
			String recoveryAction) {
		super(errorCode, errMessage, reason, source, recoveryAction);
	}

}
