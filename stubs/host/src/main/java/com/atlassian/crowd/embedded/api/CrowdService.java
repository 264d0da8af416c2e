package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;

/** Stand-in for the host's embedded directory API: CrowdService. */
public interface CrowdService {
    User authenticate(String name, String credential) throws FailedAuthenticationException;

    User getUser(String name);

    UserWithAttributes getUserWithAttributes(String name);

    Group getGroup(String name);

    <T> Iterable<T> search(Query<T> query);

    boolean isUserMemberOfGroup(String userName, String groupName);

    boolean isUserMemberOfGroup(User user, Group group);

    User updateUser(User user) throws UserNotFoundException, OperationNotPermittedException;

    void setUserAttribute(User user, String attributeName, String attributeValue)
            throws OperationNotPermittedException;

    boolean removeUser(User user) throws OperationNotPermittedException;

    Group addGroup(Group group) throws OperationNotPermittedException, InvalidGroupException;

    boolean removeGroup(Group group) throws OperationNotPermittedException;

    boolean addUserToGroup(User user, Group group) throws OperationNotPermittedException;

    boolean removeUserFromGroup(User user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException;

    UserCapabilities getCapabilitiesForNewUsers();

    /** What the host can do for users created from now on. */
    interface UserCapabilities {
        boolean canResetPassword();
    }
}
