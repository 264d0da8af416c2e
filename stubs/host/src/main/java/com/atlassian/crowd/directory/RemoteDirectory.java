package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host's directory API: RemoteDirectory. */
public interface RemoteDirectory {
    Set<String> getKeys();

    String getValue(String key);

    void setAttributes(Map<String, String> attributes);

    User findUserByName(String name) throws UserNotFoundException, OperationFailedException;
}
