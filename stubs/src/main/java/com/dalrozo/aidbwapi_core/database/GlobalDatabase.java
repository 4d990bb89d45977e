// Stand-in for the core mod's GlobalDatabase: values by key, in memory, safe across threads.
package com.dalrozo.aidbwapi_core.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalDatabase {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /** A null value removes the key. */
    public void set(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }
}
