package com.atlassian.bitbucket.user;

/** Stand-in for the git server's user administration service (the plug-in uses only its class loader). */
public interface UserAdminService {
}
