/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.getDisplayConfirmation_aroundBody14 from
 * its stored state.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure15 extends AroundClosure {

    public HelperCommandsImpl$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Slot 1 holds a boxed number that Conversions turns into an int, between the instance in
        // slot 0 and the JoinPoint in slot 2.
        return HelperCommandsImpl.getDisplayConfirmation_aroundBody14((HelperCommandsImpl) (state[0]), Conversions.intValue(state[1]), ((JoinPoint) (state[2])));
    }
}
