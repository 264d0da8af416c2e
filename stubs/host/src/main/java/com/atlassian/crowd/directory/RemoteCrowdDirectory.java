package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.CrowdClient;

/** Stand-in for the host's directory API: RemoteCrowdDirectory. */
public interface RemoteCrowdDirectory extends RemoteDirectory {
    CrowdClient getCrowdClient();

    User userAuthenticated(String name) throws UserNotFoundException, OperationFailedException, InactiveAccountException;
}
