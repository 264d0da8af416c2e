package com.atlassian.crowd.model.user;

import java.util.Date;

/** Stand-in for the host's directory model API: InternalUser. */
public class InternalUser extends UserTemplate implements TimestampedUser {
    private final Date createdDate;
    private final Date updatedDate;

    public InternalUser(com.atlassian.crowd.embedded.api.User user, Date createdDate, Date updatedDate) {
        super(user);
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Date getUpdatedDate() {
        return updatedDate;
    }
}
