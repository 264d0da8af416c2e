package com.atlassian.confluence.user;

/** Stand-in for the wiki's user of the current request. */
public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    private AuthenticatedUserThreadLocal() {
    }
}
