// Stand-in for Firebase Realtime Database's Query: a location of the in-process tree, optionally
// filtered to the children whose given child equals a value. Not the real SDK.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, equalTo);
    }

    /** Only after orderByChild: keeps the children whose ordering child equals value. */
    public Query equalTo(String value) {
        if (orderByChild == null)
            throw new UnsupportedOperationException("The stand-in supports equalTo only after orderByChild");
        return new Query(database, path, orderByChild, value);
    }

    /** Reads the location on the main looper's next turn and reports it once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot()));
    }

    private DataSnapshot snapshot() {
        Object value = database.read(path);
        if (orderByChild != null && equalTo != null) {
            Map<String, Object> matches = new LinkedHashMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Object child = e.getValue();
                    for (String key : DatabaseReference.split(orderByChild))
                        child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
                    if (equalTo.equals(child)) matches.put((String) e.getKey(), e.getValue());
                }
            }
            value = matches.isEmpty() ? null : matches;
        }
        return new DataSnapshot(value);
    }
}
