package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: ApplicationFactory. */
public interface ApplicationFactory {
    com.atlassian.crowd.model.application.Application getApplication();
}
