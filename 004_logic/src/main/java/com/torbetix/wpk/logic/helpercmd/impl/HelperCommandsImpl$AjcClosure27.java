/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.performDccOnDevice_aroundBody26 from the
 * values stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.common.objects.DccResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure27 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure27(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots hold the instance, the DccResponse and the JoinPoint in that order; the result
		// passes back unchanged.
		return HelperCommandsImpl.performDccOnDevice_aroundBody26(
				((HelperCommandsImpl) (state[0])),
				((DccResponse) (state[1])), (JoinPoint) (state[2]));
	}
}
