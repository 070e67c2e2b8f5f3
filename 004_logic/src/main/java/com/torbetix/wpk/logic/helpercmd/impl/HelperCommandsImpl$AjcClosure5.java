/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.displayMessages_aroundBody4 from the values
 * stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.logic.helpercmd.objects.DisplayMessageParam;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure5 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure5(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots hold the instance, the DisplayMessageParam array and the JoinPoint in that order;
		// Conversions boxes the boolean result to fit run's Object return.
		return Conversions.booleanObject(HelperCommandsImpl.displayMessages_aroundBody4(((HelperCommandsImpl) (state[0])),
				((DisplayMessageParam[]) (state[1])), (JoinPoint) (state[2])));
	}
}
