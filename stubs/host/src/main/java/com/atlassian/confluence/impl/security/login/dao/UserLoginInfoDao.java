package com.atlassian.confluence.impl.security.login.dao;

import com.atlassian.confluence.security.login.UserLoginInfo;
import com.atlassian.confluence.user.ConfluenceUser;

/** Stand-in for the wiki's (10 and later) login info store (called by reflection). */
public interface UserLoginInfoDao {
    UserLoginInfo findOrCreateUserLoginInfoForUser(ConfluenceUser user);

    void saveOrUpdate(UserLoginInfo loginInfo);
}
