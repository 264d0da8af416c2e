package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the host's directory search API: Property. */
public interface Property<V> {
    String getPropertyName();

    Class<V> getPropertyType();
}
