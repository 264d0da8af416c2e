package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: the partner that sold the licence. */
public interface Partner {
    String getName();
}
