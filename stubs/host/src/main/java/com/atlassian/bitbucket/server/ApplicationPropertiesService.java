package com.atlassian.bitbucket.server;

/** Stand-in for the git server's application properties. */
public interface ApplicationPropertiesService {
    String getJdbcUrl();
}
