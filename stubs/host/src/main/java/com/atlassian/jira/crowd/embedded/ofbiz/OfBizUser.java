package com.atlassian.jira.crowd.embedded.ofbiz;

import com.atlassian.crowd.embedded.api.User;

/** Stand-in for the issue tracker's stored directory user (the users its directories return). */
public interface OfBizUser extends User {
    String getExternalId();
}
