/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.setDisplayLanguage_aroundBody52 from its
 * stored state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure53 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure53(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slots hold the instance, the String and the JoinPoint in that order; the result passes
		// back unchanged.
		return HelperCommandsImpl.setDisplayLanguage_aroundBody52(
				((HelperCommandsImpl) (state[0])), ((String) (state[1])),
				(JoinPoint) (state[2]));
	}
}
