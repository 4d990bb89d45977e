// Stand-in for the core mod's PlayerDatabase: values by player and key, in memory, safe across threads.
package com.dalrozo.aidbwapi_core.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerDatabase {
    private final Map<UUID, Map<String, Object>> players = new ConcurrentHashMap<>();

    public Object get(UUID playerId, String key) {
        Map<String, Object> values = players.get(playerId);
        return values == null ? null : values.get(key);
    }

    /** A null value removes the key. */
    public void set(UUID playerId, String key, Object value) {
        Map<String, Object> values = players.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>());
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    public List<UUID> getAllPlayerIds() {
        return new ArrayList<>(players.keySet());
    }
}
