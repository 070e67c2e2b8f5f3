/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.restartDevice_aroundBody46 from the
 * argument array stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure47 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure47(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 0 is the instance and slot 1 the JoinPoint; the boolean outcome is boxed into an
		// object for the caller.
		return Conversions.booleanObject(HelperCommandsImpl.restartDevice_aroundBody46(((HelperCommandsImpl) (state[0])),
				(JoinPoint) (state[1])));
	}
}
