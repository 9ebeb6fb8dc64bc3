package com.bralelor.util;

import java.lang.reflect.Field;

/** Field lookups up a class chain; reflection failures give null. */
public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** Value of the first field, up the class chain, whose declared type has that name or is assignable to it. */
    public static Object getFirstFieldOfType(Object target, String typeName) {
        if (target == null || typeName == null) return null;
        Class<?> wanted = null;
        try {
            wanted = Class.forName(typeName, false, target.getClass().getClassLoader());
        } catch (Throwable ignored) {
            // compare names only
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Class<?> fieldType = field.getType();
                if (typeName.equals(fieldType.getName()) || wanted != null && wanted.isAssignableFrom(fieldType)) {
                    return read(field, target);
                }
            }
        }
        return null;
    }

    /** Value of the first of the named fields that exists up the class chain. */
    public static Object getFieldValue(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                Field field;
                try {
                    field = type.getDeclaredField(name);
                } catch (Throwable missing) {
                    continue;
                }
                return read(field, target);
            }
        }
        return null;
    }

    private static Object read(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable failure) {
            return null;
        }
    }
}
