/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.performCashBackOnDevice_aroundBody28 from
 * the values stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.common.callback.MessageCallback;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure29 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure29(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot order is instance, a boxed number turned into an int by Conversions, the
		// MessageCallback, then the JoinPoint; the result passes back unchanged.
		return HelperCommandsImpl.performCashBackOnDevice_aroundBody28(
				((HelperCommandsImpl) (state[0])),
				Conversions.intValue(state[1]),
				((MessageCallback) (state[2])), (JoinPoint) (state[3]));
	}
}
