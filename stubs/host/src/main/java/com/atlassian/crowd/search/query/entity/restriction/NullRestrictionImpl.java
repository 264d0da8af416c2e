package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** Stand-in for the host's directory search API: NullRestrictionImpl. */
public final class NullRestrictionImpl implements SearchRestriction {
    /** Matches every entity. */
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }
}
