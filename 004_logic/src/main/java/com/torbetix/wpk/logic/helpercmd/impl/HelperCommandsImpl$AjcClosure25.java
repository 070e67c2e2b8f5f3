/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.printReceipt_aroundBody24 from the values
 * stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure25 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure25(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots hold the instance, the PrintReceiptParam and the JoinPoint in that order; the
		// result passes back unchanged.
		return HelperCommandsImpl.printReceipt_aroundBody24(
				((HelperCommandsImpl) (state[0])),
				((PrintReceiptParam) (state[1])), (JoinPoint) (state[2]));
	}
}
