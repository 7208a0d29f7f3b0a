package com.mm.rifle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's key-value attributes, String or Number values.
 */
public class AttributeStore {
    /**
     * Insertion order is kept, so the JSON lists keys in the order first put; a repeated key keeps
     * its place and takes the new value.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized void put(String key, Number value) {
        values.put(key, value);
    }

    /**
     * A new snapshot on each call, so later puts do not change an object already handed out.
     */
    public synchronized JSONObject toJson() {
        return new JSONObject(values);
    }
}
