package com.atlassian.bamboo.user;

/** Stand-in for the build server's login record store. */
public interface LoginInformationDao {
    /** The user's login record, or null when the user never tried to log in. */
    LoginInformation getLoginInformationByUserName(String username);

    void save(LoginInformation loginInformation);
}
