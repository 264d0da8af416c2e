/*
 * Variant of the remote user updater that looks the user up with findUserByName on the
 * authoritative directory for every directory type and hands the result straight to the cache.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

public class FecruRemoteUserUpdater extends DefaultRemoteUserUpdater {

    public FecruRemoteUserUpdater(DbCachingRemoteDirectoryInstanceLoader directoryInstanceLoader) {
        super(directoryInstanceLoader);
    }

    /**
     * There is no Crowd-specific branch, null check or failure logging here; lookup and update
     * exceptions propagate unchanged through updateUser's classloader swap.
     */
    @Override
    void doUpdateUser(String username, Directory directory, CommonHostApp hostApp)
            throws OperationFailedException, UserNotFoundException {
        final DbCachingRemoteDirectory directoryInstance = (DbCachingRemoteDirectory) instanceLoader
                .getDirectory(directory);
        final User remoteUser = hostApp.getAuthorativeDirectory(directoryInstance).findUserByName(username);
        directoryInstance.updateUserFromRemoteDirectory(remoteUser);
    }
}
