package com.atlassian.bitbucket.repository;

/** Stand-in for the git server's repository. */
public interface Repository {
    String getSlug();

    Project getProject();

    /** The repository's project. */
    interface Project {
        String getKey();
    }
}
