/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.setRequestId_aroundBody30 with the stored
 * instance and String.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure31 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure31(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots hold the instance, the String and the JoinPoint in that order.
		HelperCommandsImpl.setRequestId_aroundBody30(
				((HelperCommandsImpl) (state[0])),
				((String) (state[1])), (JoinPoint) (state[2]));
		// The wrapped call has no result, so null fills the Object return.
		return null;
	}
}
