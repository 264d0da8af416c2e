/*
 * Refreshes a locally cached user from the remote directory behind a database-caching directory.
 * updateUser runs doUpdateUser inside a scope from CrowdClassLoaderUtil. The instance loader
 * yields the caching directory instance, and the host app supplies its authoritative remote
 * directory. A user fetched from that remote directory is written back into the cache.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.CrowdUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRemoteUserUpdater implements RemoteUserUpdater {
    private static final Logger log = LoggerFactory.getLogger(DefaultRemoteUserUpdater.class);

    final DbCachingRemoteDirectoryInstanceLoader instanceLoader;

    public DefaultRemoteUserUpdater(DbCachingRemoteDirectoryInstanceLoader directoryInstanceLoader) {
        this.instanceLoader = directoryInstanceLoader;
    }

    /**
     * Updates the cached copy of the user from its authoritative remote directory.
     */
    @Override
    public final void updateUser(String username, Directory directory, HostApp hostApp) throws OperationFailedException,
            UserNotFoundException, InactiveAccountException {
        // try-with-resources closes the scope even when doUpdateUser throws.
        try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
            doUpdateUser(username, directory, hostApp);
        }
    }
    void doUpdateUser(String username, Directory directory, HostApp hostApp) throws OperationFailedException,
            UserNotFoundException, InactiveAccountException {

        // The instance is cast to the caching type so that updateUserFromRemoteDirectory can be
        // called on it at the end.
        final DbCachingRemoteDirectory directoryInstance = (DbCachingRemoteDirectory)
                instanceLoader.getDirectory(directory);
        final RemoteDirectory remoteDirectory = hostApp.getAuthorativeDirectory(directoryInstance);

        User authoritativeUser = null;
        // For Crowd directories, the user is fetched through userAuthenticated, and only when
        // crowdTypeAnalysis reports Atlassian Crowd. Any other Crowd type leaves the user null, so
        // nothing is updated.
        if (directory.getType() == DirectoryType.CROWD) {
            try {
                log.debug("Calling userAuthenticated() for {} in Crowd directory {}", username, directory.getName());
                final RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) remoteDirectory;
                CrowdUtil.CrowdType crowdType = CrowdUtil.crowdTypeAnalysis(directory);
                if (CrowdUtil.CrowdType.ATLASSIAN_CROWD == crowdType) {
                    authoritativeUser = crowdDirectory.userAuthenticated(username);
                }
            } catch (final OperationFailedException e) {
                // The failure is swallowed and leaves the user null. The full stack trace is
                // logged only when debug is on; otherwise only the message is logged.
                if (log.isDebugEnabled()) {
                    log.warn("Could not authenticate '{}' in '{}'. Not updating account.", username, directory.getName(), e);
                } else {
                    log.warn("Could not authenticate '{}' in '{}'. Not updating account: {}", username, directory.getName(), e.getMessage());
                }
            }
        } else {
            // Other directory types look the user up by name. UserNotFoundException and
            // OperationFailedException from this call propagate to the caller.
            authoritativeUser = remoteDirectory.findUserByName(username);
        }
        // A null user means no lookup result, so the cached copy is left unchanged.
        if (authoritativeUser != null) {
            directoryInstance.updateUserFromRemoteDirectory(authoritativeUser);
        }
    }
}
