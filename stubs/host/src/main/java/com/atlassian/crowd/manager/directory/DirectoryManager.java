/*
 * Declares only part of the directory operations; the Crowd interface also has calls such as
 * updateGroup, authenticateUser and isUserDirectGroupMember.
 */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host's directory manager API: DirectoryManager. */
public interface DirectoryManager {
    Directory addDirectory(Directory directory) throws DirectoryInstantiationException;

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    Directory findDirectoryByName(String name) throws DirectoryNotFoundException;

    List<Directory> findAllDirectories();

    Directory updateDirectory(Directory directory) throws DirectoryNotFoundException;

    void removeDirectory(Directory directory) throws DirectoryNotFoundException;

    DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId)
            throws DirectoryNotFoundException, DirectoryInstantiationException;

    User findUserByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    UserWithAttributes addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserAlreadyExistsException,
            OperationFailedException;

    User updateUser(long directoryId, UserTemplate user)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            OperationFailedException;

    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            OperationFailedException;

    void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            OperationFailedException;

    User renameUser(long directoryId, String oldUserName, String newUserName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            UserAlreadyExistsException, OperationFailedException;

    void removeUser(long directoryId, String userName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryPermissionException, DirectoryNotFoundException,
            OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            OperationFailedException;

    void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            OperationFailedException;

    Group renameGroup(long directoryId, String oldGroupName, String newGroupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, GroupNotFoundException,
            InvalidGroupException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryPermissionException, DirectoryNotFoundException,
            ReadOnlyGroupException, OperationFailedException;

    void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            GroupNotFoundException, ReadOnlyGroupException, MembershipAlreadyExistsException,
            OperationFailedException;

    void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
            GroupNotFoundException, MembershipNotFoundException, ReadOnlyGroupException, OperationFailedException;

    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;
}
