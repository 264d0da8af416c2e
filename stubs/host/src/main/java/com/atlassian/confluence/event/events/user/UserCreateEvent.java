/*
 * The wiki's event offers getUser; this stub doesn't.
 */
package com.atlassian.confluence.event.events.user;

import com.atlassian.user.User;

/** Stand-in for the wiki's user-created event. */
public class UserCreateEvent {
    private final Object source;
    private final User user;

    public UserCreateEvent(Object source, User user) {
        this.source = source;
        this.user = user;
    }
}
