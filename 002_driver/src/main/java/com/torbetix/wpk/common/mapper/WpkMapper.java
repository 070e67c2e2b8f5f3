package com.torbetix.wpk.common.mapper;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.torbetix.wpk.common.exception.WpkKernelException;

/**
 * Copies bean properties between the parallel objects of the logic, wrapper and driver layers.
 */
public final class WpkMapper {

    private WpkMapper() {
    }

    /**
     * Copies every property of the source that the destination has under the same name and can take,
     * by getter and setter; a null value is not copied into a primitive. The destination comes first.
     */
    public static void map(Object destination, Object source) {
        try {
            Map<String, PropertyDescriptor> targets = new HashMap<>();
            // Looked up by name. The bean "class" property never matches, since it has no setter.
            for (PropertyDescriptor target : Introspector.getBeanInfo(destination.getClass()).getPropertyDescriptors()) {
                targets.put(target.getName(), target);
            }
            for (PropertyDescriptor property : Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors()) {
                PropertyDescriptor target = targets.get(property.getName());
                Method getter = property.getReadMethod();
                Method setter = target == null ? null : target.getWriteMethod();
                // Types are compared boxed, so an int getter can feed an Integer setter and the
                // other way round. Only boolean, int, long and double are boxed; other primitives
                // copy only to the same type.
                if (getter == null || setter == null
                        || !boxed(setter.getParameterTypes()[0]).isAssignableFrom(boxed(getter.getReturnType()))) {
                    continue;
                }
                Object value = getter.invoke(source);
                // A null cannot go into a primitive setter, so it is skipped and the destination
                // keeps its value.
                if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                    setter.invoke(destination, value);
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            // An exception from a getter or setter arrives as InvocationTargetException and is
            // kept as the cause; no recovery action is given.
            throw new WpkKernelException("WPK_MAPPER", "Mapping failed", e.toString(), "wpk-common : WpkMapper.map()", null, e);
        }
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type;
    }
}
