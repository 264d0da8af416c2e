package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

/** Stand-in for the issue tracker's user properties. */
public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}
