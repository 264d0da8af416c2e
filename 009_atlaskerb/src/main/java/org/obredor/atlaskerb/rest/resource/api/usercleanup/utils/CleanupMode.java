/*
 * Lists the cleanup modes and parses them from their stored string values, without throwing to the
 * caller.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

import io.vavr.control.Try;

public enum CleanupMode {
    USERS("USERS"),
    JSM("JSM"),
    JSMEMAIL("JSMEMAIL"),
    JSMSIGNUP("JSMSIGNUP"),
    JSMEXTERNAL("JSMEXTERNAL");

    private final String value;

    CleanupMode(String alias) {
        this.value = alias;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares s against each stored value in turn, case-sensitively. Null or unmatched input
     * reaches the IllegalArgumentException, and Try.of turns that into a failure.
     */
    public static Try<CleanupMode> parse(String s) {
        return Try.of(() -> {
            if (USERS.value.equals(s)) {
                return USERS;
            } else if (JSM.value.equals(s)) {
                return JSM;
            } else if (JSMEMAIL.value.equals(s)) {
                return JSMEMAIL;
            } else if (JSMSIGNUP.value.equals(s)) {
                return JSMSIGNUP;
            } else if (JSMEXTERNAL.value.equals(s)) {
                return JSMEXTERNAL;
            } else {
                throw new IllegalArgumentException("Invalid cleanup mode: " + s);
            }
        });
    }

    /**
     * An unparseable string yields false rather than an error, so "users" in lowercase is not
     * equal to USERS.
     */
    public boolean isEqualTo(String s) {
        return parse(s).map(c -> c == this).getOrElse(false);
    }
}
