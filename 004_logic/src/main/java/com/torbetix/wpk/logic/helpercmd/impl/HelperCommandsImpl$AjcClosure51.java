/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.setDateTime_aroundBody50 from the values
 * stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure51 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure51(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots hold the instance, the Date and the JoinPoint in that order; the boolean outcome
		// is boxed for the caller.
		return Conversions.booleanObject(HelperCommandsImpl.setDateTime_aroundBody50(((HelperCommandsImpl) (state[0])),
				((Date) (state[1])), (JoinPoint) (state[2])));
	}
}
