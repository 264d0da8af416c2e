package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

/** Stand-in for the host's directory search API: Restriction. */
public final class Restriction {
    private Restriction() {
    }

    public static <T> PropertyRestriction<T> on(Property<T> property) {
        return new PropertyRestriction<>(property);
    }

    /** The restrictions that can be put on one property. */
    public static final class PropertyRestriction<T> {
        private final Property<T> property;

        private PropertyRestriction(Property<T> property) {
            this.property = property;
        }

        /**
         * Offers three match kinds; the Crowd class also builds starts-with and contains
         * restrictions.
         */
        public TermRestriction<T> exactlyMatching(T value) {
            return new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        public TermRestriction<T> lessThan(T value) {
            return new TermRestriction<>(property, MatchMode.LESS_THAN, value);
        }

        public TermRestriction<T> isNull() {
            return new TermRestriction<>(property, MatchMode.NULL, null);
        }
    }
}
