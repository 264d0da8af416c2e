package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

/** Stand-in for the host's directory search API: GroupTermKeys. */
public final class GroupTermKeys {
    /**
     * Only NAME is declared here; the real class also has ACTIVE and DESCRIPTION keys.
     */
    public static final Property<String> NAME = new PropertyImpl<>("name", String.class);

    private GroupTermKeys() {
    }
}
