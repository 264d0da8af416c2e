package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;

/**
 * Used to force an update of a single user from remote directory.
 */
interface RemoteUserUpdater {

    /**
     * Refreshes the cached copy of one user from the directory that hostApp reports as
     * authoritative for the given directory.
     */
    void updateUser(String username, Directory directory,
                    CommonHostApp hostApp)
            throws OperationFailedException, UserNotFoundException,
            InactiveAccountException;
}
