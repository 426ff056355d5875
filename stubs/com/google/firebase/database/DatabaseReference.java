// Stand-in for Firebase Realtime Database's DatabaseReference: a slash path into the in-process tree.
// Not the real SDK.
package com.google.firebase.database;

import com.google.android.gms.tasks.LocalTask;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    /** path may hold several segments: "users/" + uid. */
    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(split(path));
        return new DatabaseReference(database, full);
    }

    /**
     * Each key is a path below this location; its value replaces only that location (null deletes
     * it). Objects are stored as their public non-null fields. All values are converted before any
     * is written; the write is immediate and the task completes on the main looper.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> full = new ArrayList<>(path);
            full.addAll(split(e.getKey()));
            values.put(full, toTree(e.getValue()));
        }
        database.write(values);
        return LocalTask.completeLater(null, null);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    /** Strings, Booleans and numbers (whole ones as Long) are leaves; maps and objects become maps; empty is null. */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                put(map, String.valueOf(e.getKey()), e.getValue());
        } else {
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    put(map, f.getName(), f.get(value));
                } catch (IllegalAccessException ex) {
                    throw new IllegalArgumentException("Cannot read field " + f, ex);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }
}
