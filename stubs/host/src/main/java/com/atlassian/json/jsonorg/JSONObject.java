package com.atlassian.json.jsonorg;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's JSON object type: an ordered map of names to String, Number, Boolean,
 * JSONObject, JSONArray or {@link #NULL}. Parsing and writing are handed to org.json.
 */
public class JSONObject {
    /** The JSON null value. */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String source) {
        this(parse(source));
    }

    /** A map's entries, or a bean's getters. */
    public JSONObject(Object mapOrBean) {
        this(toOrg(mapOrBean));
    }

    private JSONObject(org.json.JSONObject source) {
        for (String key : source.keySet()) {
            map.put(key, fromOrg(source.opt(key)));
        }
    }

    private static org.json.JSONObject parse(String source) {
        try {
            return new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    private static org.json.JSONObject toOrg(Object mapOrBean) {
        try {
            return mapOrBean instanceof Map ? new org.json.JSONObject((Map<?, ?>) mapOrBean) : new org.json.JSONObject(mapOrBean);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    static Object fromOrg(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return JSONArray.of((org.json.JSONArray) value);
        }
        if (value == null || value == org.json.JSONObject.NULL) {
            return NULL;
        }
        return value;
    }

    static Object toOrgValue(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toOrg();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toOrg();
        }
        if (value == null || value == NULL) {
            return org.json.JSONObject.NULL;
        }
        return value;
    }

    org.json.JSONObject toOrg() {
        final org.json.JSONObject result = new org.json.JSONObject();
        map.forEach((k, v) -> result.put(k, toOrgValue(v)));
        return result;
    }

    public Object opt(String key) {
        return map.get(key);
    }

    /**
     * A missing key throws with the key unquoted, e.g. JSONObject[a] not found., where org.json
     * quotes it as JSONObject["a"] not found.
     */
    public Object get(String key) {
        final Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + key + "] not found.");
        }
        return value;
    }

    public String getString(String key) {
        return get(key).toString();
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        final Object value = map.get(key);
        return value == null || value == NULL ? defaultValue : value.toString();
    }

    public boolean getBoolean(String key) {
        final Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            return Boolean.parseBoolean(value.toString());
        }
        throw new JSONException("JSONObject[" + key + "] is not a Boolean.");
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        final Object value = get(key);
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            throw new JSONException("JSONObject[" + key + "] is not a number.");
        }
    }

    public JSONObject getJSONObject(String key) {
        final Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONObject.");
    }

    public JSONArray getJSONArray(String key) {
        final Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONArray.");
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /** True when the key is absent or holds null. */
    public boolean isNull(String key) {
        return NULL.equals(map.get(key));
    }

    public int length() {
        return map.size();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    /** Puts the value; a null value removes the key. */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value instanceof Map ? new JSONObject(value)
                    : value instanceof java.util.Collection ? new JSONArray((java.util.Collection<?>) value) : value);
        }
        return this;
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    @Override
    public String toString() {
        return toOrg().toString();
    }

    public String toString(int indentFactor) {
        return toOrg().toString(indentFactor);
    }
}
