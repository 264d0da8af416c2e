/*
 * This stub declares it as an interface, while the library's is a class.
 */
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

/** Stand-in for the host's directory API: DbCachingRemoteDirectory. */
public interface DbCachingRemoteDirectory extends RemoteDirectory {
    RemoteDirectory getAuthoritativeDirectory();

    User updateUserFromRemoteDirectory(User remoteUser) throws UserNotFoundException, OperationFailedException;
}
