package com.atlassian.bitbucket.license;

import com.atlassian.bitbucket.user.ApplicationUser;

/** Stand-in for the git server's licensed-user check. */
public interface LicenseService {
    /** Whether the user holds a licensed seat (may log in). */
    boolean canLogin(ApplicationUser user);
}
