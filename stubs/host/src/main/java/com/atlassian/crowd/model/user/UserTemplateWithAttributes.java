package com.atlassian.crowd.model.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host's directory model API: UserTemplateWithAttributes. */
public class UserTemplateWithAttributes extends UserTemplate implements UserWithAttributes {
    private final Map<String, Set<String>> attributes = new HashMap<>();

    public UserTemplateWithAttributes(String name, long directoryId) {
        super(name, directoryId);
    }

    public UserTemplateWithAttributes(com.atlassian.crowd.embedded.api.User user) {
        super(user);
    }

    public static UserTemplateWithAttributes toUserWithNoAttributes(com.atlassian.crowd.embedded.api.User user) {
        return user == null ? null : new UserTemplateWithAttributes(user);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, new HashSet<>(Collections.singleton(value)));
    }

    public void setAttribute(String key, Set<String> values) {
        attributes.put(key, new HashSet<>(values));
    }

    @Override
    public Set<String> getValues(String key) {
        return attributes.get(key);
    }

    @Override
    public String getValue(String key) {
        Set<String> values = attributes.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Set<String> getKeys() {
        return attributes.keySet();
    }

    @Override
    public boolean isEmpty() {
        return attributes.isEmpty();
    }
}
