package com.atlassian.confluence.security.persistence.dao;

import com.atlassian.confluence.security.login.UserLoginInfo;
import com.atlassian.user.User;

/** Stand-in for the wiki's (before 10) login info store (called by reflection). */
public interface UserLoginInfoDao {
    UserLoginInfo findOrCreateUserLoginInfoForUser(User user);

    void saveOrUpdate(UserLoginInfo loginInfo);
}
