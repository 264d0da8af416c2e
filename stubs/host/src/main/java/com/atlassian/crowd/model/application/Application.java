package com.atlassian.crowd.model.application;

/** Stand-in for the host's embedded directory API: Application. */
public interface Application {
    Long getId();

    String getName();
}
