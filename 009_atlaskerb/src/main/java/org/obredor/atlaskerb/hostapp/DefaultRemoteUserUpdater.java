/*
 * Refreshes one user's cached record in a DB-caching remote directory from that directory's
 * authoritative source. updateUser wraps the overridable doUpdateUser in a context-classloader
 * swap. doUpdateUser resolves the directory instance through the loader, asks the host app for the
 * authoritative directory, fetches the user and pushes it into the cache.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to force an update of a single user from remote directory.
 */
public class DefaultRemoteUserUpdater implements RemoteUserUpdater {

    private static final Logger log = LoggerFactory.getLogger(DefaultRemoteUserUpdater.class);
    /**
     * Package-visible so the Fecru subclass resolves directory instances through the same loader.
     */
    final DbCachingRemoteDirectoryInstanceLoader instanceLoader;

    public DefaultRemoteUserUpdater(DbCachingRemoteDirectoryInstanceLoader directoryInstanceLoader) {
        this.instanceLoader = directoryInstanceLoader;
    }

    /**
     * Final so every subclass keeps the classloader swap, and only doUpdateUser varies between
     * them.
     */
    @Override
    public final void updateUser(String username, Directory directory, CommonHostApp hostApp)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        // Run the update with the Crowd API's classloader as context classloader
        Thread ct = Thread.currentThread();
        ClassLoader oldCcl = ct.getContextClassLoader();
        try {
            ct.setContextClassLoader(CrowdService.class.getClassLoader());
            doUpdateUser(username, directory, hostApp);
        } finally {
            // Restores the caller's classloader even when doUpdateUser throws, so the thread is
            // not left pointing at the Crowd API loader.
            ct.setContextClassLoader(oldCcl);
        }
    }

    void doUpdateUser(String username, Directory directory, CommonHostApp hostApp)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        // The cast assumes the loader returns a DbCachingRemoteDirectory for this directory; any
        // other type fails with ClassCastException.
        final DbCachingRemoteDirectory directoryInstance = (DbCachingRemoteDirectory) instanceLoader
                .getDirectory(directory);
        final RemoteDirectory authoritativeDirectory = hostApp.getAuthorativeDirectory(directoryInstance);

        User remoteUser = null;
        // Crowd directories are refreshed through userAuthenticated rather than a plain lookup.
        // Every other directory type uses findUserByName, whose UserNotFoundException propagates
        // to the caller.
        if (directory.getType() == DirectoryType.CROWD) {
            try {
                log.debug("Calling userAuthenticated() for {} in Crowd directory {}", username, directory.getName());
                final RemoteCrowdDirectory remoteCrowdDirectory = (RemoteCrowdDirectory) authoritativeDirectory;
                remoteUser = remoteCrowdDirectory.userAuthenticated(username);
            } catch (OperationFailedException e) {
                // Both branches log at warn level, and the full stack trace is attached only when
                // debug is enabled. In either case remoteUser stays null, so the failure does not
                // propagate.
                if (log.isDebugEnabled()) {
                    log.warn("Could not authenticate '{}' in '{}'. Not updating account.", username, directory.getName(), e);
                } else {
                    log.warn("Could not authenticate '{}' in '{}'. Not updating account: {}", username, directory.getName(), e.getMessage());
                }
            }
        } else {
            remoteUser = authoritativeDirectory.findUserByName(username);
        }

        // A null user, as after a failed Crowd call, leaves the cached record untouched.
        if (remoteUser != null) {
            directoryInstance.updateUserFromRemoteDirectory(remoteUser);
        }
    }
}
