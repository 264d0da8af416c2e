package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: Query. */
public interface Query<T> {
    Class<T> getReturnType();

    int getStartIndex();

    int getMaxResults();
}
