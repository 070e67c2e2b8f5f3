/*
 * AspectJ AroundClosure that reruns HelperCommandsImpl.showAndGetMenuSelection_aroundBody8 from
 * the six values stored at construction.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuParam;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class HelperCommandsImpl$AjcClosure9 extends AroundClosure {

    public HelperCommandsImpl$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        // Slot order is instance, String title, MenuStyle, a boxed number turned into a long by
        // Conversions, the DisplayMenuParam array, then the JoinPoint; the result passes back
        // unchanged.
        return HelperCommandsImpl.showAndGetMenuSelection_aroundBody8(((HelperCommandsImpl) (state[0])), ((String) (state[1])), ((MenuStyle) (state[2])), Conversions.longValue(state[3]), ((DisplayMenuParam[]) (state[4])), (JoinPoint) (state[5]));
    }
}
