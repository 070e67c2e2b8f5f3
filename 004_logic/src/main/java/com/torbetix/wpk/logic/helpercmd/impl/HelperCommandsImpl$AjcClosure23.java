/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.getCommPorts_aroundBody22 from its stored
 * state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure23 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure23(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot 0 is the instance and slot 1 the JoinPoint; the result passes back unchanged.
		return HelperCommandsImpl.getCommPorts_aroundBody22(
				((HelperCommandsImpl) (state[0])), (JoinPoint) (state[1]));
	}
}
