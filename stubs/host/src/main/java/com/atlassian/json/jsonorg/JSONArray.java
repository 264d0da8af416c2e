package com.atlassian.json.jsonorg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the host's JSON array type; values as in {@link JSONObject}. Parsing and writing are handed to org.json. */
public class JSONArray implements Iterable<Object> {
    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(String source) {
        try {
            addAll(new org.json.JSONArray(source));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray(Collection<?> values) {
        values.forEach(this::put);
    }

    static JSONArray of(org.json.JSONArray source) {
        final JSONArray result = new JSONArray();
        result.addAll(source);
        return result;
    }

    private void addAll(org.json.JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            list.add(JSONObject.fromOrg(source.opt(i)));
        }
    }

    org.json.JSONArray toOrg() {
        final org.json.JSONArray result = new org.json.JSONArray();
        list.forEach(v -> result.put(JSONObject.toOrgValue(v)));
        return result;
    }

    public int length() {
        return list.size();
    }

    public Object opt(int index) {
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public Object get(int index) {
        final Object value = opt(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    public String getString(int index) {
        return get(index).toString();
    }

    public boolean isNull(int index) {
        return JSONObject.NULL.equals(opt(index));
    }

    public JSONObject getJSONObject(int index) {
        final Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONArray getJSONArray(int index) {
        final Object value = get(index);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    /**
     * A null is stored as NULL, and a Map or Collection is wrapped. org.json's put(Object) stores
     * the value as given, so a stored null later makes its get throw "not found", whereas here get
     * returns NULL.
     */
    public JSONArray put(Object value) {
        list.add(value == null ? JSONObject.NULL
                : value instanceof java.util.Map ? new JSONObject(value)
                : value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        return this;
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    @Override
    public String toString() {
        return toOrg().toString();
    }

    public String toString(int indentFactor) {
        return toOrg().toString(indentFactor);
    }
}
