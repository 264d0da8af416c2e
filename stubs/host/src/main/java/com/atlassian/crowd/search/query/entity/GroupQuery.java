package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;

/** Stand-in for the host's directory search API: GroupQuery. */
public class GroupQuery<T> extends EntityQuery<T> {
    /**
     * Ignores groupType, which the Crowd query keeps.
     */
    public GroupQuery(Class<T> returnType, GroupType groupType, SearchRestriction searchRestriction, int startIndex,
                      int maxResults) {
        super(returnType, EntityDescriptor.group(), searchRestriction, startIndex, maxResults);
    }
}
