// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one location of the in-process
// tree. Not the real SDK.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Holds a copied tree value and converts it when asked, filling objects through their public
 * fields only, whereas the SDK also uses setters.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** Null if nothing is there; a map is read into a new instance's public fields (no-arg constructor). */
    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (type.isInstance(value)) return (T) value;
        if (value instanceof Number n) {
            if (type == int.class || type == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (type == long.class || type == Long.class) return (T) Long.valueOf(n.longValue());
            if (type == double.class || type == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == float.class || type == Float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (type == boolean.class && value instanceof Boolean) return (T) value;
        // Failures here throw IllegalArgumentException, whereas the SDK throws DatabaseException.
        if (!(value instanceof Map) || type.isPrimitive() || type.isInterface() || type.getName().startsWith("java."))
            throw new IllegalArgumentException("Failed to convert a value of type "
                    + value.getClass().getName() + " to " + type.getName());
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                Object child = ((Map<?, ?>) value).get(f.getName());
                if (child != null) f.set(object, convert(child, f.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    "Class " + type.getName() + " needs a public no-argument constructor", e);
        }
    }
}
