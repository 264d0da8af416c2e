package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: a contact person of the licence. */
public interface Contact {
    String getName();
}
