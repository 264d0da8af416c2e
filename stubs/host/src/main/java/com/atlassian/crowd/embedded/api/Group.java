package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: Group. */
public interface Group extends Comparable<Group> {
    String getName();
}
