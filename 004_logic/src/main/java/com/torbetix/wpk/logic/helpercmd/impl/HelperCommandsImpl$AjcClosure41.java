/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.updateFile_aroundBody40 from the values
 * stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure41 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure41(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot order is instance, two Strings, a byte array, then the JoinPoint; the result passes
		// back unchanged.
		return HelperCommandsImpl.updateFile_aroundBody40(((HelperCommandsImpl) (state[0])),
				((String) (state[1])), ((String) (state[2])),
				((byte[]) (state[3])), (JoinPoint) (state[4]));
	}
}
