/*
 * Lists what can happen to users after a cleanup and parses the names into a Try.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.utils;

import io.vavr.control.Try;

public enum PostCleanupAction {
    NONE("NONE"),
    MOVE_TO_DIR_AND_DEACTIVATE("MOVE_TO_DIR_AND_DEACTIVATE"),
    MOVE_TO_DIR_AND_DELETE("MOVE_TO_DIR_AND_DELETE"),
    COPY_TO_DIR("COPY_TO_DIR"),
    MOVE_TO_DIR("MOVE_TO_DIR"),
    ADD_TO_GROUP("ADD_TO_GROUP");

    private final String alias;

    PostCleanupAction(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Parsing is case-sensitive on the exact constant name, such as "COPY_TO_DIR". Unknown or null
     * input becomes a failed Try instead of an exception.
     */
    public static Try<PostCleanupAction> parse(String s) {
        return Try.of(() -> PostCleanupAction.valueOf(s));
    }

}
