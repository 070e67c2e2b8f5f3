/*
 * AspectJ AroundClosure that reruns
 * HelperCommandsImpl.enableCardMonitoringAndCardStatus_aroundBody34 from the values stored at
 * construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure35 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure35(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 1 holds a boxed number that Conversions turns into a long; slot 0 is the instance
		// and slot 2 the JoinPoint.
		return HelperCommandsImpl.enableCardMonitoringAndCardStatus_aroundBody34(
				((HelperCommandsImpl) (state[0])),
				Conversions.longValue(state[1]), (JoinPoint) (state[2]));
	}
}
