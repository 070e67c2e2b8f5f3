/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.displayHtml_aroundBody38 from the six
 * values stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure39 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure39(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot order is instance, String, Map, a number turned into a long, a boxed flag turned
		// into a boolean, then the JoinPoint; the result passes back unchanged.
		return HelperCommandsImpl.displayHtml_aroundBody38(((HelperCommandsImpl) (state[0])),
				((String) (state[1])),
				((Map) (state[2])),
				Conversions.longValue(state[3]),
				Conversions.booleanValue(state[4]), (JoinPoint) (state[5]));
	}
}
