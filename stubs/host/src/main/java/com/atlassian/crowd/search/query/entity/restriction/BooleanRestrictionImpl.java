package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host's directory search API: BooleanRestrictionImpl. */
public class BooleanRestrictionImpl implements BooleanRestriction {
    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, SearchRestriction... restrictions) {
        this(booleanLogic, Arrays.asList(restrictions));
    }

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, Collection<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.copyOf(restrictions);
    }

    @Override
    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    @Override
    public Collection<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
