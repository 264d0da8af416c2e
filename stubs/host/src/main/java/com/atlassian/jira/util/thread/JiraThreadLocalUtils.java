package com.atlassian.jira.util.thread;

/**
 * Stand-in for the issue tracker's thread-local setup around work done outside a request. The stand-in's
 * product services keep no per-thread state, so there is nothing to set up or tear down.
 */
public final class JiraThreadLocalUtils {
    public static void preCall() {
    }

    public static void postCall() {
    }

    private JiraThreadLocalUtils() {
    }
}
