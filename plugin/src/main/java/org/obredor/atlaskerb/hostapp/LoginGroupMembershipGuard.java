package org.obredor.atlaskerb.hostapp;

/**
 * Policy for the login group-membership write — see {@link
 * HostApp#setLoginGroupMembershipGuard(LoginGroupMembershipGuard)} and {@link
 * HostApp#addToGroupOnLogin(java.security.Principal, String)}.
 */
@FunctionalInterface
public interface LoginGroupMembershipGuard {

    /**
     * Decides whether the login group-membership write should proceed.
     *
     * @param crowdUserDirectoryId the user's directory
     * @param username the user
     * @param groupName the group to be added
     * @return the decision for this write
     */
    Decision beforeLoginGroupAdd(long crowdUserDirectoryId, String username, String groupName);

    /**
     * These are the only outcomes a guard can return. How each is acted on is decided by the
     * HostApp implementation that calls the guard.
     */
    enum Decision {NOT_APPLICABLE, RESTORED, SKIP}
}
