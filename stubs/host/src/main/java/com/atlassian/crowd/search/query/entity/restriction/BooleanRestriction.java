package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import java.util.Collection;

/** Stand-in for the host's directory search API: BooleanRestriction. */
public interface BooleanRestriction extends SearchRestriction {
    /** How the inner restrictions combine. */
    enum BooleanLogic {
        AND, OR
    }

    BooleanLogic getBooleanLogic();

    Collection<SearchRestriction> getRestrictions();
}
