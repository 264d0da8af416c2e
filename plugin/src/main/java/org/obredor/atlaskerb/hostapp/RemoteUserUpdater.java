package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;

/**
 * Package-private, so only classes in org.obredor.atlaskerb.hostapp can implement or call it.
 */
interface RemoteUserUpdater {
    void updateUser(final String userName, final Directory crowdDirectory, final HostApp hostApp) throws OperationFailedException, UserNotFoundException, InactiveAccountException;
}
