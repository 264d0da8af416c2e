package com.opensymphony.module.propertyset;

import java.util.Collection;

/** Stand-in for the host's property set (per-entity string properties). */
public interface PropertySet {
    void setString(String key, String value);

    String getString(String key);

    Collection<String> getKeys();

    void remove(String key);
}
