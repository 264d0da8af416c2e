/*
 * Lists the cleanup actions and parses their names into a Try.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

import io.vavr.control.Try;

public enum CleanupAction {
    DEACTIVATE("DEACTIVATE"),
    REMOVE_FROM_GROUP("REMOVE_FROM_GROUP"),
    LIST("LIST");


    private final String alias;

    CleanupAction(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * valueOf matches the exact, case-sensitive constant name, so unknown or null input gives a
     * failed Try instead of an exception.
     */
    public static Try<CleanupAction> parse(String s) {
        return Try.of(() -> CleanupAction.valueOf(s));
    }
}
