package standin.host.crowd;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import standin.host.Settings;
import standin.host.crowd.CrowdStore.Dir;
import standin.host.crowd.CrowdStore.StoredGroup;
import standin.host.crowd.CrowdStore.StoredUser;

/**
 * Stand-in host: the embedded directory server. Keeps directories (in their lookup order), users with
 * attributes and passwords, groups and memberships in the JSON file directories.json of the home
 * directory, written after each change and read at start, and answers the directory manager and
 * application calls. At the first start (no file yet) it creates the internal directory with the
 * admin user of {@link Settings} in the platform's administrator and user groups.
 */
@Component
public class EmbeddedDirectoryManager implements DirectoryManager, ApplicationManager, ApplicationFactory,
        ApplicationService, DbCachingRemoteDirectoryInstanceLoader, DelegatedAuthenticationDirectoryInstanceLoader {

    private final List<Dir> dirs = new CopyOnWriteArrayList<>();
    private final Set<Long> mappedDirectoryIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final AtomicLong nextDirectoryId = new AtomicLong(1);
    private final Application application;
    private final Path file = Path.of(Settings.home(), "directories.json");

    public EmbeddedDirectoryManager() {
        String platform = Settings.platformId();
        application = new Application() {
            @Override
            public Long getId() {
                return 1L;
            }

            @Override
            public String getName() {
                return platform;
            }
        };
        if (Files.exists(file)) {
            load();
            return;
        }
        Date now = new Date();
        Directory internal = addDirectory(ImmutableDirectory.newBuilder()
                .setName("Internal directory")
                .setType(DirectoryType.INTERNAL)
                .setImplementationClass(InternalDirectory.class.getName())
                .setDescription("Users and groups of this host")
                .setAllowedOperations(EnumSet.allOf(OperationType.class))
                .setCreatedDate(now)
                .setUpdatedDate(now)
                .toDirectory());
        mapToApplication(internal.getId());
        try {
            UserTemplate admin = new UserTemplate(Settings.adminName(), internal.getId());
            admin.setDisplayName("Administrator");
            admin.setEmailAddress(Settings.adminName() + "@localhost");
            addUser(internal.getId(), admin, new PasswordCredential(Settings.adminPassword()));
            for (String group : platformGroups(platform)) {
                addGroup(internal.getId(), CrowdStore.groupTemplate(group, internal.getId()));
                addUserToGroup(internal.getId(), Settings.adminName(), group);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the admin user", e);
        }
    }

    private void load() {
        try {
            JSONObject data = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
            nextDirectoryId.set(data.getLong("nextDirectoryId"));
            data.getJSONArray("applicationDirectories").forEach(id -> mappedDirectoryIds.add(((Number) id).longValue()));
            data.getJSONArray("directories").forEach(d -> dirs.add(CrowdStore.fromJson((JSONObject) d)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes all directories to the file (after each change). */
    private synchronized void save() {
        JSONArray directories = new JSONArray();
        dirs.forEach(d -> directories.put(CrowdStore.toJson(d)));
        JSONObject data = new JSONObject().put("nextDirectoryId", nextDirectoryId.get())
                .put("applicationDirectories", new JSONArray(mappedDirectoryIds)).put("directories", directories);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, data.toString(1), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The administrator group first, then the users group, of each platform. */
    static List<String> platformGroups(String platform) {
        switch (platform) {
            case "conf": return List.of("confluence-administrators", "confluence-users");
            case "bitbucket": return List.of("stash-administrators", "stash-users");
            case "bamboo": return List.of("bamboo-admin", "bamboo-users");
            default: return List.of("jira-administrators", "jira-software-users");
        }
    }

    // ---- directories

    /** Active directories the application uses, in lookup order. */
    List<Dir> applicationDirs() {
        List<Dir> result = new ArrayList<>();
        for (Dir d : dirs) {
            if (d.directory.isActive() && mappedDirectoryIds.contains(d.id())) {
                result.add(d);
            }
        }
        return result;
    }

    Dir dir(long directoryId) throws DirectoryNotFoundException {
        for (Dir d : dirs) {
            if (d.id() == directoryId) {
                return d;
            }
        }
        throw new DirectoryNotFoundException("Directory " + directoryId + " not found");
    }

    synchronized void mapToApplication(long directoryId) {
        mappedDirectoryIds.add(directoryId);
        save();
    }

    synchronized void setPosition(long directoryId, int position) throws DirectoryNotFoundException {
        Dir d = dir(directoryId);
        dirs.remove(d);
        dirs.add(Math.max(0, Math.min(position, dirs.size())), d);
        save();
    }

    @Override
    public synchronized Directory addDirectory(Directory directory) {
        Date now = new Date();
        ImmutableDirectory stored = ImmutableDirectory.newBuilder(directory)
                .setId(nextDirectoryId.getAndIncrement())
                .setCreatedDate(directory.getCreatedDate() == null ? now : directory.getCreatedDate())
                .setUpdatedDate(now)
                .toDirectory();
        dirs.add(new Dir(stored));
        save();
        return stored;
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return dir(directoryId).directory;
    }

    @Override
    public Directory findDirectoryByName(String name) throws DirectoryNotFoundException {
        for (Dir d : dirs) {
            if (d.directory.getName().equalsIgnoreCase(name)) {
                return d.directory;
            }
        }
        throw new DirectoryNotFoundException("Directory " + name + " not found");
    }

    @Override
    public List<Directory> findAllDirectories() {
        List<Directory> result = new ArrayList<>();
        dirs.forEach(d -> result.add(d.directory));
        return result;
    }

    @Override
    public synchronized Directory updateDirectory(Directory directory) throws DirectoryNotFoundException {
        Dir d = dir(directory.getId());
        d.directory = ImmutableDirectory.newBuilder(directory)
                .setCreatedDate(d.directory.getCreatedDate())
                .setUpdatedDate(new Date())
                .toDirectory();
        save();
        return d.directory;
    }

    @Override
    public synchronized void removeDirectory(Directory directory) throws DirectoryNotFoundException {
        dirs.remove(dir(directory.getId()));
        mappedDirectoryIds.remove(directory.getId());
        save();
    }

    /** Only remote (CROWD) directories are synchronised (RemoteCrowdSync); they have a last round once one ran. */
    @Override
    public DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId)
            throws DirectoryNotFoundException {
        dir(directoryId);
        return new DirectorySynchronisationInformation(lastRounds.get(directoryId), null);
    }

    private final Map<Long, com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation> lastRounds =
            new java.util.concurrent.ConcurrentHashMap<>();

    void recordRound(long directoryId, long startTime, String statusKey) {
        lastRounds.put(directoryId, new com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation(startTime, statusKey));
    }

    // ---- users

    StoredUser storedUser(Dir d, String userName) throws UserNotFoundException {
        StoredUser u = userName == null ? null : d.users.get(CrowdStore.key(userName));
        if (u == null) {
            throw new UserNotFoundException("User <" + userName + "> does not exist");
        }
        return u;
    }

    @Override
    public User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        Dir d = dir(directoryId);
        synchronized (this) {
            return storedUser(d, userName).view();
        }
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        Dir d = dir(directoryId);
        synchronized (this) {
            return storedUser(d, userName).view();
        }
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        Dir d = dir(directoryId);
        List<Object> found = new ArrayList<>();
        synchronized (this) {
            for (StoredUser u : d.users.values()) {
                if (CrowdStore.matches(query.getSearchRestriction(), u.user, u.attributes)) {
                    found.add(query.getReturnType() == String.class ? u.user.getName() : u.view());
                }
            }
        }
        return page(found, query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    @Override
    public synchronized UserWithAttributes addUser(long directoryId, UserTemplate user, PasswordCredential credential)
            throws DirectoryNotFoundException, UserAlreadyExistsException, OperationFailedException {
        Dir d = dir(directoryId);
        if (user.getName() == null || user.getName().isBlank()) {
            throw new OperationFailedException("A user needs a name");
        }
        String key = CrowdStore.key(user.getName());
        if (d.users.containsKey(key)) {
            throw new UserAlreadyExistsException(directoryId, user.getName());
        }
        UserTemplate t = new UserTemplate(user);
        t.setDirectoryId(directoryId);
        if (t.getDisplayName() == null) {
            String full = ((t.getFirstName() == null ? "" : t.getFirstName()) + " "
                    + (t.getLastName() == null ? "" : t.getLastName())).trim();
            t.setDisplayName(full.isEmpty() ? t.getName() : full);
        }
        Date now = new Date();
        StoredUser stored = new StoredUser(new InternalUser(t, now, now));
        stored.passwordHash = CrowdStore.hash(credential == null ? null : credential.getCredential());
        if (user instanceof com.atlassian.crowd.embedded.api.UserWithAttributes) {
            com.atlassian.crowd.embedded.api.UserWithAttributes withAttributes =
                    (com.atlassian.crowd.embedded.api.UserWithAttributes) user;
            for (String k : withAttributes.getKeys()) {
                stored.attributes.put(k, new LinkedHashSet<>(withAttributes.getValues(k)));
            }
        }
        d.users.put(key, stored);
        save();
        return stored.view();
    }

    @Override
    public synchronized User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser stored = storedUser(dir(directoryId), user.getName());
        UserTemplate t = new UserTemplate(user);
        t.setName(stored.user.getName());
        t.setDirectoryId(directoryId);
        stored.user = new InternalUser(t, stored.user.getCreatedDate(), new Date());
        save();
        return stored.view();
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser stored = storedUser(dir(directoryId), userName);
        attributes.forEach((k, v) -> stored.attributes.put(k, new LinkedHashSet<>(v)));
        save();
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException {
        storedUser(dir(directoryId), userName).attributes.remove(attributeName);
        save();
    }

    @Override
    public synchronized User renameUser(long directoryId, String oldUserName, String newUserName)
            throws DirectoryNotFoundException, UserNotFoundException, UserAlreadyExistsException {
        Dir d = dir(directoryId);
        StoredUser stored = storedUser(d, oldUserName);
        String oldKey = CrowdStore.key(stored.user.getName());
        String newKey = CrowdStore.key(newUserName);
        if (!newKey.equals(oldKey) && d.users.containsKey(newKey)) {
            throw new UserAlreadyExistsException(directoryId, newUserName);
        }
        UserTemplate t = new UserTemplate(stored.user);
        t.setName(newUserName);
        stored.user = new InternalUser(t, stored.user.getCreatedDate(), new Date());
        d.users.remove(oldKey);
        d.users.put(newKey, stored);
        d.userMembers.values().forEach(members -> {
            if (members.remove(oldKey)) {
                members.add(newKey);
            }
        });
        save();
        return stored.view();
    }

    synchronized void updateUserCredential(long directoryId, String userName, PasswordCredential credential)
            throws DirectoryNotFoundException, UserNotFoundException {
        storedUser(dir(directoryId), userName).passwordHash = CrowdStore.hash(credential.getCredential());
        save();
    }

    /** Checks the password of a user; the user record, or null when the password is wrong. */
    synchronized User authenticate(long directoryId, String userName, String password)
            throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser stored = storedUser(dir(directoryId), userName);
        return CrowdStore.verify(password, stored.passwordHash) ? stored.view() : null;
    }

    @Override
    public synchronized void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        Dir d = dir(directoryId);
        String key = CrowdStore.key(storedUser(d, userName).user.getName());
        d.users.remove(key);
        d.userMembers.values().forEach(members -> members.remove(key));
        save();
    }

    // ---- groups

    StoredGroup storedGroup(Dir d, String groupName) throws GroupNotFoundException {
        StoredGroup g = groupName == null ? null : d.groups.get(CrowdStore.key(groupName));
        if (g == null) {
            throw new GroupNotFoundException("Group <" + groupName + "> does not exist");
        }
        return g;
    }

    @Override
    public Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        Dir d = dir(directoryId);
        synchronized (this) {
            return storedGroup(d, groupName).view();
        }
    }

    @Override
    public GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        Dir d = dir(directoryId);
        synchronized (this) {
            return storedGroup(d, groupName).view();
        }
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        Dir d = dir(directoryId);
        List<Object> found = new ArrayList<>();
        synchronized (this) {
            for (StoredGroup g : d.groups.values()) {
                if (CrowdStore.matches(query.getSearchRestriction(), g.group, g.attributes)) {
                    found.add(query.getReturnType() == String.class ? g.group.getName() : g.view());
                }
            }
        }
        return page(found, query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate group)
            throws InvalidGroupException, DirectoryNotFoundException {
        Dir d = dir(directoryId);
        if (group.getName() == null || group.getName().isBlank()) {
            throw new InvalidGroupException("A group needs a name");
        }
        String key = CrowdStore.key(group.getName());
        if (d.groups.containsKey(key)) {
            throw new InvalidGroupException("Group <" + group.getName() + "> already exists");
        }
        GroupTemplate t = new GroupTemplate(group);
        t.setDirectoryId(directoryId);
        StoredGroup stored = new StoredGroup(t);
        d.groups.put(key, stored);
        save();
        return stored.view();
    }

    @Override
    public synchronized void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException {
        StoredGroup stored = storedGroup(dir(directoryId), groupName);
        attributes.forEach((k, v) -> stored.attributes.put(k, new LinkedHashSet<>(v)));
        save();
    }

    @Override
    public synchronized void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        storedGroup(dir(directoryId), groupName).attributes.remove(attributeName);
        save();
    }

    @Override
    public synchronized Group renameGroup(long directoryId, String oldGroupName, String newGroupName)
            throws DirectoryNotFoundException, GroupNotFoundException, InvalidGroupException {
        Dir d = dir(directoryId);
        StoredGroup stored = storedGroup(d, oldGroupName);
        String oldKey = CrowdStore.key(stored.group.getName());
        String newKey = CrowdStore.key(newGroupName);
        if (newGroupName == null || newGroupName.isBlank() || (!newKey.equals(oldKey) && d.groups.containsKey(newKey))) {
            throw new InvalidGroupException("Group <" + newGroupName + "> cannot take that name");
        }
        GroupTemplate t = new GroupTemplate(newGroupName, directoryId, stored.group.getType());
        t.setActive(stored.group.isActive());
        t.setDescription(stored.group.getDescription());
        t.setExternalId(stored.group.getExternalId());
        stored.group = t;
        d.groups.remove(oldKey);
        d.groups.put(newKey, stored);
        Set<String> members = d.userMembers.remove(oldKey);
        if (members != null) {
            d.userMembers.put(newKey, members);
        }
        save();
        return stored.view();
    }

    @Override
    public synchronized void removeGroup(long directoryId, String groupName)
            throws GroupNotFoundException, DirectoryNotFoundException {
        Dir d = dir(directoryId);
        String key = CrowdStore.key(storedGroup(d, groupName).group.getName());
        d.groups.remove(key);
        d.userMembers.remove(key);
        save();
    }

    @Override
    public synchronized void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipAlreadyExistsException {
        Dir d = dir(directoryId);
        String user = CrowdStore.key(storedUser(d, userName).user.getName());
        String group = CrowdStore.key(storedGroup(d, groupName).group.getName());
        if (!d.userMembers.computeIfAbsent(group, k -> new HashSet<>()).add(user)) {
            throw new MembershipAlreadyExistsException(userName + " is already a member of " + groupName);
        }
        save();
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            MembershipNotFoundException {
        Dir d = dir(directoryId);
        String user = CrowdStore.key(storedUser(d, userName).user.getName());
        String group = CrowdStore.key(storedGroup(d, groupName).group.getName());
        Set<String> members = d.userMembers.get(group);
        if (members == null || !members.remove(user)) {
            throw new MembershipNotFoundException(userName + " is not a member of " + groupName);
        }
        save();
    }

    @Override
    public <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        return searchRelationships(dir(directoryId), query);
    }

    /**
     * Returns the same as the direct search in this stub, because group-in-group memberships are
     * not kept; Crowd's nested search also follows the groups that are members of other groups.
     */
    @Override
    public <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        return searchRelationships(dir(directoryId), query);
    }

    /** Whether the user is a member of the group in this directory (groups do not nest in this host). */
    synchronized boolean isMember(Dir d, String userName, String groupName) {
        return d.userMembers.getOrDefault(CrowdStore.key(groupName), Set.of()).contains(CrowdStore.key(userName));
    }

    private synchronized <T> List<T> searchRelationships(Dir d, MembershipQuery<T> query) {
        Set<String> keys = new LinkedHashSet<>();
        for (String name : query.getEntityNamesToMatch()) {
            keys.addAll(relationKeys(d, query, CrowdStore.key(name)));
        }
        List<Object> found = new ArrayList<>();
        boolean returnUsers = query.getEntityToReturn().getEntityType() == EntityDescriptor.Type.USER;
        for (String k : keys) {
            Object entity;
            if (returnUsers) {
                StoredUser u = d.users.get(k);
                entity = u == null ? null : query.getReturnType() == String.class ? u.user.getName() : u.view();
            } else {
                StoredGroup g = d.groups.get(k);
                entity = g == null ? null : query.getReturnType() == String.class ? g.group.getName() : g.view();
            }
            if (entity != null) {
                found.add(entity);
            }
        }
        found.sort((a, b) -> String.valueOf(nameOf(a)).compareToIgnoreCase(String.valueOf(nameOf(b))));
        return page(found, query.getStartIndex(), query.getMaxResults(), query.getReturnType());
    }

    /** Users in the named group, or groups the named user is in; groups hold no groups in this host. */
    private Set<String> relationKeys(Dir d, MembershipQuery<?> query, String name) {
        Set<String> keys = new LinkedHashSet<>();
        boolean matchUser = query.getEntityToMatch().getEntityType() == EntityDescriptor.Type.USER;
        boolean returnUsers = query.getEntityToReturn().getEntityType() == EntityDescriptor.Type.USER;
        // Only user members of a group and groups of a user are answered here; a query for the
        // child groups of a group or the parent groups of a group yields an empty list, where
        // Crowd returns the stored group-to-group memberships.
        if (query.isFindChildren() && returnUsers) {
            keys.addAll(d.userMembers.getOrDefault(name, Set.of()));
        } else if (!query.isFindChildren() && matchUser && !returnUsers) {
            d.userMembers.forEach((group, members) -> {
                if (members.contains(name)) {
                    keys.add(group);
                }
            });
        }
        return keys;
    }

    private static Object nameOf(Object entity) {
        if (entity instanceof com.atlassian.crowd.embedded.api.User) {
            return ((com.atlassian.crowd.embedded.api.User) entity).getName();
        }
        if (entity instanceof com.atlassian.crowd.embedded.api.Group) {
            return ((com.atlassian.crowd.embedded.api.Group) entity).getName();
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> page(List<Object> found, int startIndex, int maxResults, Class<T> returnType) {
        int from = Math.min(Math.max(0, startIndex), found.size());
        int to = maxResults < 0 ? found.size() : Math.min(found.size(), from + maxResults);
        List<T> result = new ArrayList<>();
        for (Object o : found.subList(from, to)) {
            if (returnType.isInstance(o)) {
                result.add((T) o);
            }
        }
        return result;
    }

    // ---- application

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public void addDirectoryMapping(Application application, Directory directory, boolean allowAllToAuthenticate,
                                    OperationType... operationTypes) throws DirectoryNotFoundException {
        // The application, allowAllToAuthenticate and operationTypes arguments are ignored in this
        // stub and only the directory id is added to the mapped set, whereas Crowd stores the flag
        // and the allowed operations on the directory mapping.
        mapToApplication(dir(directory.getId()).id());
    }

    @Override
    public synchronized void removeDirectoryFromApplication(Directory directory, Application application) {
        mappedDirectoryIds.remove(directory.getId());
        save();
    }

    // ---- directory instances

    /**
     * This host runs only its own directories; remote (LDAP, delegated, remote directory server)
     * directories cannot be instantiated here.
     */
    @Override
    public RemoteDirectory getDirectory(Directory directory) throws OperationFailedException {
        // Throws for every directory in this stub, including LDAP and delegated ones, where
        // Crowd's directory instance loaders return a RemoteDirectory for the directory types they
        // handle.
        throw new OperationFailedException("Directory '" + directory.getName() + "' of type " + directory.getType()
                + " (" + directory.getImplementationClass() + ") cannot be instantiated by this host");
    }

    /** The admin and user group names of the platform, for the user manager. */
    static List<String> adminGroups() {
        return Arrays.asList(platformGroups(Settings.platformId()).get(0));
    }
}
