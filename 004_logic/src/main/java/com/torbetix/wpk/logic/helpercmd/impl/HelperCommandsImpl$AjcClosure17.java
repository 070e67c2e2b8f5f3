/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.abortCommand_aroundBody16 from its stored
 * state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure17 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure17(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		HelperCommandsImpl.abortCommand_aroundBody16(
				((HelperCommandsImpl) (state[0])), (JoinPoint) (state[1]));
		// The wrapped call returns nothing, so run yields null to satisfy its Object return type.
		return null;
	}
}
