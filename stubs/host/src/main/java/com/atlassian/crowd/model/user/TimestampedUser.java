package com.atlassian.crowd.model.user;

/** Stand-in for the host's directory model API: TimestampedUser. */
public interface TimestampedUser extends User {
    java.util.Date getCreatedDate();

    java.util.Date getUpdatedDate();
}
