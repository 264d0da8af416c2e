/*
 * Contract for a directory connector: the findAll methods stream users, groups or the memberships
 * of the supplied users and groups to a handler, and setAvatars works from an avatar map, a cache
 * folder and a default file; each may throw InterruptedException.
 */
package org.obredor.atlaskerb.connector.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.hostapp.HostApp;

public interface ConnectorAPI {
    void findAllUsers(UserHandler userHandler) throws InterruptedException;

    void findAllGroups(GroupHandler groupHandler) throws InterruptedException;

    void findAllMemberships(Set<UserItem> users, Set<GroupItem> groups, MembershipHandler membershipHandler,
                            boolean recursive) throws InterruptedException;

    void setAvatars(Map<String, String> avatarMap, Path avatarCacheFolder, String defaultAvatarFile, HostApp hostApp) throws UnsupportedOperationException, InterruptedException;
}
