package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: the licensed organisation. */
public interface Organization {
    String getName();
}
