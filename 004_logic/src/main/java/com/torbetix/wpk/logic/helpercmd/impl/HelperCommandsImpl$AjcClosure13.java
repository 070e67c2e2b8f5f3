/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.getDeviceSerial_aroundBody12 from its
 * stored state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HelperCommandsImpl$AjcClosure13 extends AroundClosure {

    public HelperCommandsImpl$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Slot 0 is cast to the instance and slot 1 to the JoinPoint; the object result is
        // returned as is.
        return HelperCommandsImpl.getDeviceSerial_aroundBody12(((HelperCommandsImpl) (state[0])), (JoinPoint) (state[1]));
    }
}
