/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.getDeviceInfo_aroundBody2 from its stored
 * state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure3 extends AroundClosure {

    public HelperCommandsImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Slot 0 is cast to the instance and slot 1 to the JoinPoint; the result passes back
        // unchanged.
        return HelperCommandsImpl.getDeviceInfo_aroundBody2(((HelperCommandsImpl) (state[0])), (JoinPoint) (state[1]));
    }
}
