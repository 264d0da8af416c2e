package standin.host.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Component;
import standin.host.crowd.CrowdStore.Dir;

/**
 * Stand-in host: the application's view of the directories. A name is looked up in the active
 * directories the application uses, in their order; the first directory holding it wins.
 */
@Component
public class HostCrowdService implements CrowdService {
    private final EmbeddedDirectoryManager directories;

    public HostCrowdService(EmbeddedDirectoryManager directories) {
        this.directories = directories;
    }

    /** The directory the user lives in for the application, or null. */
    private Dir userDir(String name) {
        for (Dir d : directories.applicationDirs()) {
            try {
                directories.findUserByName(d.id(), name);
                return d;
            } catch (CrowdException e) {
                // not in this directory
            }
        }
        return null;
    }

    private Dir groupDir(String name) {
        for (Dir d : directories.applicationDirs()) {
            try {
                directories.findGroupByName(d.id(), name);
                return d;
            } catch (CrowdException e) {
                // not in this directory
            }
        }
        return null;
    }

    @Override
    public User authenticate(String name, String credential) throws FailedAuthenticationException {
        Dir d = userDir(name);
        try {
            User user = d == null ? null : directories.authenticate(d.id(), name, credential);
            if (user == null) {
                throw new FailedAuthenticationException("Failed to authenticate principal, password was invalid");
            }
            if (!user.isActive()) {
                throw new InactiveAccountException("Account of " + name + " is inactive");
            }
            return user;
        } catch (UserNotFoundException | com.atlassian.crowd.exception.DirectoryNotFoundException e) {
            throw new FailedAuthenticationException(e.getMessage());
        }
    }

    @Override
    public User getUser(String name) {
        return getUserWithAttributes(name);
    }

    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        Dir d = userDir(name);
        try {
            return d == null ? null : directories.findUserWithAttributesByName(d.id(), name);
        } catch (CrowdException e) {
            return null;
        }
    }

    @Override
    public Group getGroup(String name) {
        Dir d = groupDir(name);
        try {
            return d == null ? null : directories.findGroupWithAttributesByName(d.id(), name);
        } catch (CrowdException e) {
            return null;
        }
    }

    /** Searches each directory in turn; a name found in an earlier directory hides later ones. */
    @Override
    public <T> Iterable<T> search(Query<T> query) {
        Map<String, T> found = new LinkedHashMap<>();
        for (Dir d : directories.applicationDirs()) {
            List<T> results;
            try {
                if (query instanceof MembershipQuery) {
                    MembershipQuery<T> all = unpaged((MembershipQuery<T>) query);
                    results = directories.searchNestedGroupRelationships(d.id(), all);
                } else {
                    EntityQuery<T> q = (EntityQuery<T>) query;
                    EntityQuery<T> all = new EntityQuery<>(q.getReturnType(), q.getEntityDescriptor(),
                            q.getSearchRestriction(), 0, EntityQuery.ALL_RESULTS);
                    results = q.getEntityDescriptor().getEntityType() == com.atlassian.crowd.search.EntityDescriptor.Type.USER
                            ? directories.searchUsers(d.id(), all) : directories.searchGroups(d.id(), all);
                }
            } catch (CrowdException e) {
                continue;
            }
            for (T t : results) {
                String name = t instanceof User ? ((User) t).getName() : t instanceof Group ? ((Group) t).getName() : String.valueOf(t);
                found.putIfAbsent(CrowdStore.key(name), t);
            }
        }
        List<Object> all = new ArrayList<>(found.values());
        return EmbeddedDirectoryManager.page(all, query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    private static <T> MembershipQuery<T> unpaged(MembershipQuery<T> q) {
        return new MembershipQuery<>(q.getReturnType(), q.isFindChildren(), q.getEntityToMatch(), q.getEntityNamesToMatch(),
                q.getEntityToReturn(), 0, EntityQuery.ALL_RESULTS);
    }

    @Override
    public boolean isUserMemberOfGroup(String userName, String groupName) {
        Dir d = userDir(userName);
        return d != null && directories.isMember(d, userName, groupName);
    }

    @Override
    public boolean isUserMemberOfGroup(User user, Group group) {
        return isUserMemberOfGroup(user.getName(), group.getName());
    }

    @Override
    public User updateUser(User user) throws UserNotFoundException, OperationNotPermittedException {
        Dir d = userDir(user.getName());
        if (d == null) {
            throw new UserNotFoundException("User <" + user.getName() + "> does not exist");
        }
        try {
            return directories.updateUser(d.id(), new UserTemplate(user));
        } catch (com.atlassian.crowd.exception.DirectoryNotFoundException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    @Override
    public void setUserAttribute(User user, String attributeName, String attributeValue)
            throws OperationNotPermittedException {
        Dir d = userDir(user.getName());
        try {
            if (d == null) {
                throw new UserNotFoundException("User <" + user.getName() + "> does not exist");
            }
            directories.storeUserAttributes(d.id(), user.getName(), Map.of(attributeName, Set.of(attributeValue)));
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    @Override
    public boolean removeUser(User user) throws OperationNotPermittedException {
        Dir d = userDir(user.getName());
        try {
            if (d == null) {
                return false;
            }
            directories.removeUser(d.id(), user.getName());
            return true;
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    /** A new group goes into the first directory the application uses. */
    @Override
    public Group addGroup(Group group) throws OperationNotPermittedException, InvalidGroupException {
        List<Dir> dirs = directories.applicationDirs();
        if (dirs.isEmpty()) {
            throw new OperationNotPermittedException("No active directory");
        }
        if (getGroup(group.getName()) != null) {
            throw new InvalidGroupException("Group <" + group.getName() + "> already exists");
        }
        try {
            return directories.addGroup(dirs.get(0).id(), new GroupTemplate(group.getName(), dirs.get(0).id()));
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    @Override
    public boolean removeGroup(Group group) throws OperationNotPermittedException {
        boolean removed = false;
        for (Dir d : directories.applicationDirs()) {
            try {
                directories.removeGroup(d.id(), group.getName());
                removed = true;
            } catch (GroupNotFoundException e) {
                // not in this directory
            } catch (CrowdException e) {
                throw new OperationNotPermittedException(e.getMessage());
            }
        }
        return removed;
    }

    /** Adds the user to the group of the same name in the user's own directory. */
    @Override
    public boolean addUserToGroup(User user, Group group) throws OperationNotPermittedException {
        Dir d = userDir(user.getName());
        if (d == null) {
            throw new com.atlassian.crowd.exception.runtime.OperationFailedException("User <" + user.getName() + "> does not exist");
        }
        try {
            directories.addUserToGroup(d.id(), user.getName(), group.getName());
            return true;
        } catch (com.atlassian.crowd.exception.MembershipAlreadyExistsException e) {
            return false;
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    @Override
    public boolean removeUserFromGroup(User user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException {
        Dir d = userDir(user.getName());
        if (d == null) {
            throw new UserNotFoundException("User <" + user.getName() + "> does not exist");
        }
        try {
            directories.removeUserFromGroup(d.id(), user.getName(), group.getName());
            return true;
        } catch (com.atlassian.crowd.exception.MembershipNotFoundException e) {
            return false;
        } catch (GroupNotFoundException | UserNotFoundException e) {
            throw e;
        } catch (CrowdException e) {
            throw new OperationNotPermittedException(e.getMessage());
        }
    }

    /** The host has no page where a user could reset a password. */
    @Override
    public UserCapabilities getCapabilitiesForNewUsers() {
        return () -> false;
    }
}
