/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.getKeyedInput_aroundBody10 from the values
 * stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure11 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure11(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot order is instance, KeyedInputParam, KeyedInputMode, a boxed number that Conversions
		// turns into a long, then the JoinPoint; a slot of another type fails its cast.
		return HelperCommandsImpl.getKeyedInput_aroundBody10(
				((HelperCommandsImpl) (state[0])),
				((KeyedInputParam) (state[1])),
				((KeyedInputMode) (state[2])),
				Conversions.longValue(state[3]), (JoinPoint) (state[4]));
	}
}
