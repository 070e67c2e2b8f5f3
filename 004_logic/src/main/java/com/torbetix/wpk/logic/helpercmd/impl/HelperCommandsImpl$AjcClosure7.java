/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.setDeviceMode_aroundBody6 from the values
 * stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.common.DeviceMode;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure7 extends AroundClosure {

    /**
     * The array is kept by AroundClosure as its state, which run reads back slot by slot.
     */
    public HelperCommandsImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Slots hold the instance, the DeviceMode and the JoinPoint in that order; the boolean
        // outcome is boxed for the caller.
        return Conversions.booleanObject(HelperCommandsImpl.setDeviceMode_aroundBody6(((HelperCommandsImpl) (state[0])), ((DeviceMode) (state[1])), (JoinPoint) (state[2])));
    }
}
