package com.atlassian.crowd.manager.application;

/** Stand-in for the host's application API: ApplicationService. */
public interface ApplicationService {
}
