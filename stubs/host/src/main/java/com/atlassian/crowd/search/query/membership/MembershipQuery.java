package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.search.EntityDescriptor;

/** Stand-in for the host's directory search API: MembershipQuery. */
public class MembershipQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final boolean findChildren;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final java.util.List<String> entityNamesToMatch;
    private final int startIndex;
    private final int maxResults;

    public MembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToMatch,
                           java.util.List<String> entityNamesToMatch, EntityDescriptor entityToReturn, int startIndex,
                           int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityToMatch = entityToMatch;
        this.entityNamesToMatch = java.util.List.copyOf(entityNamesToMatch);
        this.entityToReturn = entityToReturn;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    @Override
    public Class<T> getReturnType() {
        return returnType;
    }

    /** True: members of the named group are wanted; false: the groups the named entity belongs to. */
    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    /** The names of the entities whose relations are wanted; the results for all of them are merged. */
    public java.util.List<String> getEntityNamesToMatch() {
        return entityNamesToMatch;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }
}
