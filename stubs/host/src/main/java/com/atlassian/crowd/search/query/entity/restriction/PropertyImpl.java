package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the host's directory search API: PropertyImpl. */
public class PropertyImpl<V> implements Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public PropertyImpl(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Class<V> getPropertyType() {
        return propertyType;
    }
}
