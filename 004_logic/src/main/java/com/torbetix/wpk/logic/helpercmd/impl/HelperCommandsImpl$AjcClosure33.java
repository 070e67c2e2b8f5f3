/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.removeRequestId_aroundBody32 from its
 * stored state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure33 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure33(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 0 is the instance and slot 1 the JoinPoint.
		HelperCommandsImpl.removeRequestId_aroundBody32(
				((HelperCommandsImpl) (state[0])), (JoinPoint) (state[1]));
		// The wrapped call has no result, so null fills the Object return.
		return null;
	}
}
