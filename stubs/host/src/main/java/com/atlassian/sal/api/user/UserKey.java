/*
 * Wraps a non-null user key string; equality, hash and text follow that string.
 */
package com.atlassian.sal.api.user;

/** Stand-in for the host's SAL user API: UserKey. */
public final class UserKey implements java.io.Serializable {
    private final String userKey;

    public UserKey(String userKey) {
        if (userKey == null) {
            throw new IllegalArgumentException("userKey must not be null");
        }
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).userKey.equals(userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    @Override
    public String toString() {
        return userKey;
    }
}
