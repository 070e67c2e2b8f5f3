/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.getEmvConfigurationValue_aroundBody44 from
 * the values stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.common.wpkenum.ConfigurationMode;
import com.torbetix.wpk.common.wpkenum.ConfigurationTags;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure45 extends AroundClosure {

	public HelperCommandsImpl$AjcClosure45(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		// Slot order is instance, String, ConfigurationMode, ConfigurationTags, then the
		// JoinPoint; each slot must hold that type or its cast throws ClassCastException.
		return HelperCommandsImpl.getEmvConfigurationValue_aroundBody44(
				((HelperCommandsImpl) (state[0])),
				((String) (state[1])),
				((ConfigurationMode) (state[2])),
				((ConfigurationTags) (state[3])), (JoinPoint) (state[4]));
	}
}
