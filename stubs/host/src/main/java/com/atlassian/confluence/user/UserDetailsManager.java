package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;

/** Stand-in for the wiki's user profile fields (grouped keys with string values). */
public interface UserDetailsManager {
    List<String> getProfileGroups();

    List<String> getProfileKeys(String group);

    String getStringProperty(User user, String key);

    void setStringProperty(User user, String key, String value);
}
