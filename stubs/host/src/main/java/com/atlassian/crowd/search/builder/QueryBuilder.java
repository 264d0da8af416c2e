package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/** Stand-in for the host's directory search API: QueryBuilder. */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    /** An entity search being built. */
    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
        private int startIndex;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int index) {
            this.startIndex = index;
            return this;
        }

        /**
         * Always builds a plain EntityQuery, whereas the Crowd builder returns a UserQuery or
         * GroupQuery that matches the entity type.
         */
        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }

        /** Members of a group of the given kind. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, true, entityToMatch, entity);
        }

        /** Groups that an entity of the given kind belongs to. */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, false, entityToMatch, entity);
        }
    }

    /** A membership search being built. */
    public static final class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final boolean findChildren;
        private final EntityDescriptor entityToMatch;
        private final EntityDescriptor entityToReturn;
        private java.util.List<String> names = java.util.List.of();
        private int startIndex;

        private PartialMembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToMatch,
                                       EntityDescriptor entityToReturn) {
            this.returnType = returnType;
            this.findChildren = findChildren;
            this.entityToMatch = entityToMatch;
            this.entityToReturn = entityToReturn;
        }

        public PartialMembershipQuery<T> withName(String name) {
            this.names = java.util.Collections.singletonList(name);
            return this;
        }

        public PartialMembershipQuery<T> withNames(String... names) {
            this.names = java.util.Arrays.asList(names);
            return this;
        }

        public PartialMembershipQuery<T> startingAt(int index) {
            this.startIndex = index;
            return this;
        }

        /**
         * Can be called with no name set, which gives an empty name list; the Crowd builder offers
         * this step only after withName or withNames.
         */
        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, findChildren, entityToMatch, names, entityToReturn, startIndex,
                    maxResults);
        }
    }
}
