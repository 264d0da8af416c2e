package com.atlassian.confluence.security.seraph;

import java.security.Principal;

/** Stand-in for the wiki's session principal. */
public final class ConfluenceUserPrincipal implements Principal, java.io.Serializable {
    private final String name;

    private ConfluenceUserPrincipal(String name) {
        this.name = name;
    }

    public static ConfluenceUserPrincipal of(Principal principal) {
        return principal == null ? null : new ConfluenceUserPrincipal(principal.getName());
    }

    @Override
    public String getName() {
        return name;
    }
}
