package com.gu.ad;

import java.lang.reflect.Field;

public final class ReflectUtils {
    // The value of the named field, declared in the target's class or a superclass; null when there is none.
    public static Object getFieldValueSafe(Object target, String fieldName) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }
}
