/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.isConnected_aroundBody0 from the argument
 * array stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure1 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 0 is the instance and slot 1 the JoinPoint; Conversions boxes the boolean result to
		// fit run's Object return.
		return Conversions.booleanObject(HelperCommandsImpl.isConnected_aroundBody0(
				((HelperCommandsImpl) (state[0])), (JoinPoint) (state[1])));
	}
}
