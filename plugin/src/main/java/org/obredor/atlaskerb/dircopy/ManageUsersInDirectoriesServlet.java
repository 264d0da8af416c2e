/*
 * Renders an admin page that lists users from every user directory, merged by user name, and lets
 * an administrator remove a user or move selected users into another writable directory. GET goes
 * straight to modelAndRender. POST first runs the removal and/or move actions and then calls the
 * same modelAndRender, so the page is rebuilt from the same request parameters after the change.
 * modelAndRender fetches users per directory, merges them into UserInDirectory entries keyed by
 * name, and narrows that map in place through a fixed sequence of filters. Moving a user copies
 * the user, its attributes and its direct group memberships into the target directory before
 * deleting the source user.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each request is answered from the Crowd DirectoryManager taken from the host app at
 * construction. No per-request state is kept in fields, so one instance serves all requests.
 */
public class ManageUsersInDirectoriesServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(ManageUsersInDirectoriesServlet.class);

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final DirectoryManager directoryManager;

    /**
     * All collaborators come from the shared dependency bucket, and the directory manager is read
     * once from the host app and cached.
     */
    @Inject
	public ManageUsersInDirectoriesServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        this.hostApp = bucket.getHostApp();
        this.directoryManager = hostApp.getDirectoryManager();
    }

    /**
     * A GET has no action result, error list or move to report, so the page is rendered with empty
     * outcome values.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        modelAndRender(req, resp, null, null, false);
    }

    /**
     * Builds the Velocity model and renders the page. The user table is only computed when a
     * non-blank userNamePart is sent; otherwise the model has no usersInDirectories entry. Filters
     * run in a fixed order: directory, regex on user name, group, then email. Each one shrinks the
     * same map.
     */
    private void modelAndRender(HttpServletRequestFacade req, HttpServletResponseFacade resp, Result result, ArrayList<String> errorMessageList, boolean moveDone) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "dark-features");
        model.put("menuItem", "manageUsersInDirectories");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("errorMessage", result != null ? result.errorMessage : null);
        model.put("errorUser", result != null ? result.removeUser : null);
        model.put("errorMessageList", errorMessageList);

        // The group drop-down is filled with the result of an empty-string search, independent of
        // any filter the user chose.
        List<Map<String, String>> groups = GroupSearchUtil.getGroupsAsListMap("", userManager);
        model.put("groups", groups);

        String onlySearchMainDirectory = req.getParameter("onlySearchMainDirectory");
        model.put("onlySearchMainDirectory", onlySearchMainDirectory);

        String userNamePart = req.getParameter("userNamePart");
        // The raw text is copied here before blank input is turned into null. The copy is what is
        // sent to the directory query, unless regex mode replaces it.
        String usernameAtlassianSearch = userNamePart;
        String emailPart = req.getParameter("emailPart");

        ArrayList<User> allUsersInDirectories = new ArrayList<>();
        List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();
        model.put("directories", DirectoryDto.getVelocityCompatibleUserDirectories(directories));

        List<Directory> writableDirectories = directories.stream().filter(hostApp::isWritableDirectory).collect(Collectors.toList());
        model.put("writableDirectories", DirectoryDto.getVelocityCompatibleUserDirectories(writableDirectories));

        if (StringUtils.isBlank(userNamePart)) {
            userNamePart = null;
        }

        String submitButton = req.getParameter("submit");
        // Any submit value other than exactly "Search", including a missing one, selects regex
        // mode. For example, a POST carrying no submit parameter is filtered with regular
        // expressions.
        boolean regexSearch = !StringUtils.equals("Search", submitButton);

        // In regex mode the directory query is given "%" instead of the typed text. The typed text
        // is applied afterwards by filterUsingRegex as a Java pattern.
        if (regexSearch) {
            usernameAtlassianSearch = "%";
        }

        if (StringUtils.isNotBlank(userNamePart)) {
            model.put("userNamePart", userNamePart);
            String searchFromDirectory = req.getParameter("searchFromDirectory");
            // "allDirectories" becomes null so that the directory filter below is skipped, and no
            // directory is echoed back to the form.
            if (StringUtils.equals("allDirectories", searchFromDirectory)) {
                searchFromDirectory = null;
            } else {
                model.put("searchFromDirectory", searchFromDirectory);
            }
            model.put("whatScimUsers", req.getParameter("whatScimUsers"));

            EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).
                    with(new TermRestriction<>(UserTermKeys.USERNAME, MatchMode.CONTAINS, usernameAtlassianSearch))
                    .returningAtMost(EntityQuery.ALL_RESULTS);

            Comparator<String> caseInsensitiveComparator = String::compareToIgnoreCase;
            // The case-insensitive TreeMap merges accounts whose names differ only by case into
            // one entry, and it keeps the table sorted by name. For example, "Alice" and "alice"
            // in two directories become one row.
            Map<String, UserInDirectory> usersInDirectories = new TreeMap<>(caseInsensitiveComparator);
            // Users are collected directory by directory in findAllDirectories order. That order
            // decides which directory becomes a user's master directory: the first one in which
            // the name is seen. A directory that fails is logged and skipped, so the page still
            // renders with the rest.
            for (Directory directory : directories) {
                try {
                    List<User> users = directoryManager.searchUsers(directory.getId(), userQuery);
                    allUsersInDirectories.addAll(users);
                } catch (DirectoryNotFoundException | OperationFailedException e) {
                    log.error("Failed to get users from directory: " + directory.getName(), e);
                }
            }

            // The merge and the SCIM filter happen together, because the attributes fetched for
            // the SCIM check are also the ones shown per directory.
            addUserAttributesAndFilterScim(allUsersInDirectories, usersInDirectories, userNamePart, req.getParameter("whatScimUsers"));

            try {
                if (searchFromDirectory != null) {
                    filterUsersFromSearchDirectory(searchFromDirectory, usersInDirectories, onlySearchMainDirectory);
                }
                if (regexSearch) {
                    filterUsingRegex(userNamePart, usersInDirectories);
                }
                String searchFromGroup = req.getParameter("searchFromGroup");
                if(StringUtils.isNotBlank(searchFromGroup)) {
                    model.put("searchFromGroup", searchFromGroup);
                }
                // Called even for a blank group; filterFromGroup returns without change for blank
                // input and for "allGroups".
                filterFromGroup(searchFromGroup, usersInDirectories);
                if (StringUtils.isNotBlank(emailPart)) {
                    model.put("emailPart", emailPart);
                    filterEmail(emailPart, usersInDirectories, regexSearch);
                }
            } catch (Exception e) {
                log.error("Error filtering users", e);
                model.put("errorMessage", "Error filtering users: " + e.getMessage());
            }

            model.put("usersInDirectories", usersInDirectories);
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/manageUsersInDirectories.vm", model, resp.getWriter());
    }

    /**
     * Keeps a user whose master directory id, compared as a string, equals the chosen one. For
     * example, "3" keeps users first found in directory 3. Unless onlySearchMainDirectory is "on",
     * a user is also kept when any of their additional directories has that id.
     */
    private void filterUsersFromSearchDirectory(String searchFromDirectory, Map<String, UserInDirectory> usersInDirectories, String onlySearchMainDirectory) {
        Map<String, UserInDirectory> filtered = new HashMap<>();
        for (Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
            UserInDirectory userInDirectory = entry.getValue();
            if (StringUtils.equals(userInDirectory.getMasterDirectory().getDirectory().getId().toString(), searchFromDirectory)) {
                filtered.put(entry.getKey(), entry.getValue());
            } else if(!StringUtils.equals("on", onlySearchMainDirectory)) {
                for (DirectoryDetails directoryDetails : userInDirectory.getDirectories()) {
                    if (directoryDetails.getDirectory().getId().toString().equals(searchFromDirectory)) {
                        filtered.put(entry.getKey(), entry.getValue());
                        break;
                    }
                }
            }
        }
        // The caller's TreeMap is cleared and refilled rather than replaced. This way the caller
        // keeps its reference and the case-insensitive ordering. The other filters use the same
        // pattern.
        usersInDirectories.clear();
        usersInDirectories.putAll(filtered);
    }

    /**
     * The trimmed input must match the whole user name, because String.matches is anchored. For
     * example, "jo.*" keeps "john" but "jo" does not. Matching is case-sensitive unless the
     * pattern says otherwise.
     */
    private void filterUsingRegex(String userNamePart, Map<String, UserInDirectory> usersInDirectories) {
        if (StringUtils.isNotBlank(userNamePart)) {
            userNamePart = userNamePart.trim();
            Map<String, UserInDirectory> filtered = new HashMap<>();
            for (Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
                UserInDirectory userInDirectory = entry.getValue();
                if ( userInDirectory.getUserName() != null && userInDirectory.getUserName().matches(userNamePart) ) {
                    filtered.put(entry.getKey(), entry.getValue());
                }
            }
            usersInDirectories.clear();
            usersInDirectories.putAll(filtered);
        }
    }

    private void filterEmail(String emailPart, Map<String, UserInDirectory> usersInDirectories, boolean regexSearch) {
        if (StringUtils.isNotBlank(emailPart)) {
            // In contains mode both the pattern and the email are lowercased, so that match
            // ignores case.
            emailPart = emailPart.trim();
            Map<String, UserInDirectory> filtered = new HashMap<>();
            for (Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
                UserInDirectory userInDirectory = entry.getValue();
                String email = userInDirectory.getEmail();
                if ( (email != null) &&
                     ( (!regexSearch && email.toLowerCase().contains(emailPart.toLowerCase())) ||
                        (regexSearch && email.matches(emailPart)) )  ) {
                    filtered.put(entry.getKey(), entry.getValue());
                }
            }
            usersInDirectories.clear();
            usersInDirectories.putAll(filtered);
        }
    }

    /**
     * Membership is tested against the group names stored on the UserInDirectory. These are nested
     * group names from the user's master directory, so groups held only in other directories do
     * not count here.
     */
    private void filterFromGroup(String searchFromGroup, Map<String, UserInDirectory> usersInDirectories) {
        if (StringUtils.equals("allGroups", searchFromGroup)) {
            return;
        } else if(StringUtils.isNotBlank(searchFromGroup)) {
            Map<String, UserInDirectory> filtered = new HashMap<>();
            for (Map.Entry<String, UserInDirectory> entry : usersInDirectories.entrySet()) {
                UserInDirectory userInDirectory = entry.getValue();
                if (userInDirectory.getGroups() != null && userInDirectory.getGroups().contains(searchFromGroup)) {
                    filtered.put(entry.getKey(), entry.getValue());
                }
            }
            usersInDirectories.clear();
            usersInDirectories.putAll(filtered);
        }
    }

    /**
     * Turns the flat per-directory user list into merged UserInDirectory entries. The first
     * occurrence of a name creates the entry; later ones are added as extra directories. The SCIM
     * choice only decides whether that first occurrence is added. For example, "onlyScim" drops
     * users lacking the ksso.scim.id attribute, and any other non-"allUsers" value drops users
     * that have it.
     */
    private void addUserAttributesAndFilterScim(ArrayList<User> allUsersInDirectories, Map<String, UserInDirectory> usersInDirectories, String userNamePart, String whatScimUsers) {
        for (User user : allUsersInDirectories) {
            try {
                Directory directory = directoryManager.findDirectoryById(user.getDirectoryId());
                boolean removeThisUser = false;
                io.vavr.collection.Map<String, String> attributeMap = null;
                // A missing whatScimUsers parameter counts as "allUsers".
                boolean showAllUsers = StringUtils.equals("allUsers", whatScimUsers) || whatScimUsers == null;
                // Attributes are fetched per user, which costs one lookup each. With 10000 or more
                // users and no SCIM filter, the lookups are skipped and attributeMap stays null,
                // which DirectoryDetails shows as an empty map.
                if (allUsersInDirectories.size() < 10000 || !showAllUsers) {
                    boolean shouldOnlyShowScimUsers = StringUtils.equals("onlyScim", whatScimUsers);
                    try {
                        UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directory.getId(), user.getName());
                        // A single-valued attribute is shown as its value. A multi-valued one is
                        // joined, so values a and b become "[a, b]".
                        attributeMap = io.vavr.collection.List.ofAll(userWithAttributes.getKeys())
                                .toMap(key -> key, key -> {
                                    Set<String> values = userWithAttributes.getValues(key);
                                    return values.size() == 1 ? values.iterator().next() :
                                            "[" + String.join(", ", values) + "]";
                                });
                        // If the attribute lookup failed, neither branch runs and the user is
                        // kept.
                        if (!showAllUsers && shouldOnlyShowScimUsers && !attributeMap.containsKey("ksso.scim.id")) {
                            removeThisUser = true;
                        } else if (!showAllUsers && !shouldOnlyShowScimUsers && attributeMap.containsKey("ksso.scim.id")) {
                            removeThisUser = true;
                        }
                    } catch (UserNotFoundException | OperationFailedException e) {
                        log.error("Failed to get user attributes from user: " + user.getName(), e);
                    }
                }
                // A name already in the map only gains another DirectoryDetails. The removal flag
                // is not checked on this path, and the top-level name, email and groups stay those
                // of the first directory.
                if (usersInDirectories.containsKey(user.getName())) {
                    DirectoryDto directoryDto = DirectoryDto.from(directory);
                    List<String> userCurrentGroups = getGroupNamesForUser(user.getName(), directoryDto);
                    usersInDirectories.get(user.getName()).addDirectory(directoryDto, hostApp.isWritableDirectory(directory), attributeMap, userCurrentGroups);
                } else {
                    DirectoryDto directoryDto = DirectoryDto.from(directory);
                    UserInDirectory userInDirectory = new UserInDirectory(user.getName(), user.getFirstName() + " " + user.getLastName(), user.getEmailAddress(),
                            directoryDto, hostApp.isWritableDirectory(directory),
                            attributeMap, getGroupNamesForUser(user.getName(), directoryDto));
                    // The entry is built before the check, so its group lookups run even for users
                    // that are then dropped.
                    if (!removeThisUser) {
                        usersInDirectories.put(user.getName(), userInDirectory);
                    }
                }
            } catch (DirectoryNotFoundException e) {
                log.error("Failed to get directory from user: " + user.getName(), e);
            }
        }
    }

    /**
     * Returns the names of all groups the user belongs to in that directory, including nested
     * ones. It returns null when the name is null or the directory lookup fails, and callers store
     * that null as the group list.
     */
    private List<String> getGroupNamesForUser(String username, DirectoryDto directory) {
        List<String> userCurrentGroups = null;
        if(username != null) {
            try {
                userCurrentGroups = hostApp.getDirectoryManager().
                        searchNestedGroupRelationships(directory.getId(), getMembershipQuery(username));
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                log.error("Failed to get user groups from directory: " + directory.getName(), e);
            }
        }
        return userCurrentGroups;
    }

    /**
     * Group-name query for every parent group of the named user, starting at the first result and
     * unbounded in size.
     */
    private MembershipQuery<String> getMembershipQuery(String username) {
        return QueryBuilder
                .queryFor( String.class, EntityDescriptor.group() )
                .parentsOf( EntityDescriptor.user() )
                .withName( username )
                .startingAt( 0 )
                .returningAtMost( EntityQuery.ALL_RESULTS );
    }

    /**
     * The removal and the move are independent, so one POST may perform both. Afterwards the page
     * is rendered again from the same parameters, so the user table reflects the new state.
     */
    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Result result = null;
        String loggedInUser = getLoggedInUsername(req);
        // The logged-in name is read before the parent POST handling runs, and it is later used to
        // stop admins from removing or moving themselves.
        super.doPostKsso(req, resp);

        String errorMessage = null;
        ArrayList<String> errorMessageList = new ArrayList<>();
        String removeUser = req.getParameter("removeUser");
        if (StringUtils.isNotBlank(removeUser)) {
            result = removeUser(removeUser, req, resp, errorMessage, loggedInUser);
        }

        String moveToDirectoryId = req.getParameter("moveToDirectoryId");
        // The target id must be numeric; Long.parseLong throws otherwise, and this call is not
        // guarded here.
        if (StringUtils.isNotBlank(moveToDirectoryId)) {
            moveUsers(Long.parseLong(moveToDirectoryId), req, resp, loggedInUser, errorMessageList);
        }

        modelAndRender(req, resp, result, errorMessageList, StringUtils.isNotBlank(moveToDirectoryId));
    }

    /**
     * The target directory is placed first in directory order while users are moved, and it is put
     * back at its old index afterwards. Each selected user comes from a "selectUser_<name>"
     * parameter, with the source directory id in "dirForUser_<name>". Per-user failures are
     * collected instead of stopping the loop.
     */
    private void moveUsers(long toDirectoryId, HttpServletRequestFacade req, HttpServletResponseFacade resp, String loggedInUser, ArrayList<String> errorMessageList) {
        int previousDirPriority = moveDirToTop(toDirectoryId);

        // Flytt valgte brukere til valgt directory
        Enumeration<String> parameters = req.getParameterNames();
        for (String parameter : Collections.list(parameters)) {
            if (parameter.startsWith("selectUser_")) {
                String userToMove = parameter.replace("selectUser_", "");
                // For example, selectUser_alice together with dirForUser_alice=5 moves alice out
                // of directory 5.
                long fromDirectoryId = Long.parseLong(req.getParameter("dirForUser_" + userToMove));
                try {
                    moveUserToDir(fromDirectoryId, toDirectoryId, hostApp.getDirectoryManager().findUserByName(fromDirectoryId, userToMove), loggedInUser, errorMessageList);
                } catch (Exception e) {
                    errorMessageList.add("Failed to move user " + userToMove + " to directory: " + e.getMessage());
                }
            }
        }
        // This restores the index recorded by moveDirToTop, undoing the temporary move to the
        // front.
        hostApp.getCrowdDirectoryService().setDirectoryPosition(toDirectoryId, previousDirPriority);
    }

    /**
     * Returns the target's current index in findAllDirectories order and then moves it to position
     * 0. For example, with directories [A, B, C] and target C, it returns 2. If the id is not
     * found, 0 is returned.
     */
    private int moveDirToTop(long toDirectoryId) {
        // Finn nåværende posisjon til directory som skal flyttes først
        List<Directory> directories = hostApp.getCrowdDirectoryService().findAllDirectories();
        int previousDirPriority = 0;
        for (int d = 0; d < directories.size(); d++) {
            if (directories.get(d).getId() == toDirectoryId) {
                previousDirPriority = d;
                break;
            }
        }
        hostApp.getCrowdDirectoryService().setDirectoryPosition(toDirectoryId, 0); // 0 er først i listen
        return previousDirPriority;
    }

    /**
     * Builds a 130-bit random number written in base 32, then appends a fixed suffix. A new
     * SecureRandom is created on every call.
     */
    private static String generateRandomPassword() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32) + "ABab23";
    }

    /**
     * Steps run in a strict order: read the source attributes, create the copy, store the
     * attributes, move the group memberships, and only then delete the source. Failing to create
     * the copy or to move groups records an error and returns early, so the source user is never
     * deleted without a copy. Errors from storing attributes propagate to moveUsers.
     */
    private void moveUserToDir(long fromDirectoryId, long toDirectoryId, com.atlassian.crowd.embedded.api.User userToMove, String loggedInUser, ArrayList<String> errorMessageList) throws Exception {
        if ( !userToMove.getName().equalsIgnoreCase(loggedInUser) ) { // Do not move the user that is logged in
            // The attributes are read before any change so that they can be copied to the new
            // user.
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(fromDirectoryId, userToMove.getName());

            // Legg til tilsvarende bruker i aimed directory.
            try {
                com.atlassian.crowd.model.user.UserTemplate newUser = new com.atlassian.crowd.model.user.UserTemplate(userToMove);
                newUser.setDirectoryId(toDirectoryId);
                // The copied user is given a newly generated password, because the source password
                // is not carried over.
                directoryManager.addUser(toDirectoryId, newUser, new PasswordCredential(generateRandomPassword()));
            } catch (Exception e) {
                errorMessageList.add("Failed to add user: " + userToMove.getName() + " to directory: " + e.getMessage());
                return;
            }

            // Legg til tilsvarende attributer i aimed directory
            Set<String> keys = userWithAttributes.getKeys();
            // Values are copied as sets, so multi-valued attributes keep every value.
            Map<String, Set<String>> attributes = new HashMap<>();
            for(String key : keys) {
                Set<String> values = userWithAttributes.getValues(key);
                attributes.put(key, values);
            }
            directoryManager.storeUserAttributes(toDirectoryId, userToMove.getName(), attributes);

            // Legg til brukeren i tilsvarende grupper i aimed directory (må forsøke å legge til i grupper med samme id hvis de ligger på forskjellige directories)
            try {
                // Group failures are recorded and the source user is then kept.
                addGroupsToNewDirRemoveFromExistingUser(fromDirectoryId, toDirectoryId, userToMove);
            } catch (Exception e) {
                // Groups already moved before the failure stay moved; only the source user
                // deletion is skipped.
                errorMessageList.add("Failed to remove groups from user " + userToMove + " in previous directory: " + e.getMessage());
                return;
            }

            // Fjern tilsvarende bruker fra directory
            directoryManager.removeUser(fromDirectoryId, userToMove.getName());
        }
    }

    /**
     * Moves only direct memberships, not nested ones. For each group, the group is created in the
     * target directory if it is missing, the user is added there, and the user is removed from the
     * source group. A failure stops the loop and propagates, so groups handled earlier remain
     * moved.
     */
    private void addGroupsToNewDirRemoveFromExistingUser(long fromDirectoryId, long toDirectoryId, com.atlassian.crowd.embedded.api.User userToMove) throws DirectoryNotFoundException, OperationFailedException, InvalidGroupException, DirectoryPermissionException, UserNotFoundException, GroupNotFoundException, ReadOnlyGroupException, MembershipAlreadyExistsException, MembershipNotFoundException {
        MembershipQuery<Group> groupQuery = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(userToMove.getName()).returningAtMost(EntityQuery.ALL_RESULTS);
        List<Group> groups = directoryManager.searchDirectGroupRelationships(fromDirectoryId, groupQuery);
        // The order inside each iteration matters: the user is added in the target before being
        // removed from the source, so a failure between the two leaves the user in both groups
        // rather than in neither.
        for(Group group : groups) {
            try {
                // The lookup only serves as an existence test; GroupNotFoundException drives the
                // creation path.
                directoryManager.findGroupByName(toDirectoryId, group.getName());
            } catch (GroupNotFoundException ex) {
                // create group in new directory
                com.atlassian.crowd.model.group.GroupTemplate newGroup = new com.atlassian.crowd.model.group.GroupTemplate(group);
                newGroup.setDirectoryId(toDirectoryId);
                directoryManager.addGroup(toDirectoryId, newGroup);
            }
            // Add group to user
            directoryManager.addUserToGroup(toDirectoryId, userToMove.getName(), group.getName());
            // Remove group from user
            directoryManager.removeUserFromGroup(fromDirectoryId, userToMove.getName(), group.getName());
        }
    }

    /**
     * Returns a Result whose errorMessage is null on success. Its user name is always set, so the
     * page can show which user was acted on.
     */
    @Nullable
    private Result removeUser(String removeUser, HttpServletRequestFacade req, HttpServletResponseFacade resp, String errorMessage, String loggedInUser) {
        String removeFromDirectoryId = req.getParameter("removeFromDirectoryId");

        try {
            // Self-removal is checked by name ignoring case, like the check when moving.
            if (removeUser.equalsIgnoreCase(loggedInUser)) {
                // The name is compared ignoring case, so "Admin" cannot remove "admin". A null
                // logged-in name never matches.
                errorMessage = "You cannot remove yourself from the system";
                return new Result(errorMessage, removeUser);
            } else {
                // With a directory id, only that directory's copy is deleted. Without one, the
                // user is removed through CrowdService by name, and the error text reports "all
                // directories".
                if(StringUtils.isNotBlank(removeFromDirectoryId)) {
                    Directory directory = directoryManager.findDirectoryById(Long.parseLong(removeFromDirectoryId));
                    directoryManager.removeUser(directory.getId(), removeUser);
                } else {
                    removeFromDirectoryId = "all directories";
                    hostApp.getCrowdService().removeUser(hostApp.getCrowdService().getUser(removeUser));
                }
            }
        } catch (Exception e) {
            errorMessage = "Failed to remove removeUser: " + removeUser + " from " + removeFromDirectoryId;
            log.warn(errorMessage, e);
        }

        // The success and failure paths share this return. On failure, errorMessage was set in the
        // catch block.
        return new Result(errorMessage, removeUser);
    }

    /**
     * Carries the outcome of a removal to the model as errorMessage and errorUser.
     */
    private static class Result {
        public final String errorMessage;
        public final String removeUser;

        public Result(String errorMessage, String removeUser) {
            this.errorMessage = errorMessage;
            this.removeUser = removeUser;
        }
    }

    /**
     * One row of the table. It is an inner class rather than static because the constructor calls
     * the outer getGroupNamesForUser.
     */
    public class UserInDirectory {
        private final String userName;
        private final String fullname;
        private final String email;
        /**
         * Starts false and only ever becomes true, so one active directory is enough to mark the
         * user as active.
         */
        private boolean inOneOrMoreActiveDirs;
        /**
         * The directory in which the name was first found; the directories list holds the others.
         */
        private final DirectoryDetails masterDirectory;
        private ArrayList<DirectoryDetails> directories;
        private final List<String> groups;

        public UserInDirectory(String userName, String fullname, String email, DirectoryDto masterDirectory, boolean isWritable, io.vavr.collection.Map<String, String> attributeMap, List<String> groups) {
            this.userName = userName;
            this.fullname = fullname;
            this.email = email;
            // The master directory's group list is looked up again here, separately from the
            // groups parameter.
            this.masterDirectory = new DirectoryDetails(masterDirectory, isWritable, attributeMap, getGroupNamesForUser(userName, masterDirectory));
            setInOneOrMoreActiveDirs(masterDirectory.isActive());
            directories = new ArrayList<>();
            this.groups = groups;
        }

        public String getUserName() {
            return userName;
        }

        public String getFullname() {
            return fullname;
        }

        public String getEmail() {
            return email;
        }

        public DirectoryDetails getMasterDirectory() {
            return masterDirectory;
        }

        public List<String> getGroups() {
            return groups;
        }

        /**
         * Records another directory holding the same user name, and marks the user active if that
         * directory is active.
         */
        public void addDirectory(DirectoryDto directoryWrapper, boolean isWritable, io.vavr.collection.Map<String, String> attributeMap, List<String> groups) {
            this.directories.add(new DirectoryDetails(directoryWrapper, isWritable, attributeMap, groups));
            setInOneOrMoreActiveDirs(directoryWrapper.isActive());
        }

        public ArrayList<DirectoryDetails> getDirectories() {
            return directories;
        }

        public boolean isInOneOrMoreActiveDirs() {
            return inOneOrMoreActiveDirs;
        }

        /**
         * An inactive directory never clears the flag set by an earlier active one.
         */
        private void setInOneOrMoreActiveDirs(boolean isActive) {
            if(isActive) this.inOneOrMoreActiveDirs = true;
        }
    }

    /**
     * Per-directory view of one user: writability, attributes and group names, as shown in the
     * table.
     */
    public static class DirectoryDetails {
        private final DirectoryDto directoryWrapper;

        private final boolean isWritable;
        private final io.vavr.collection.Map<String, String> attributeMap;
        private final List<String> groups;

        public DirectoryDetails(DirectoryDto directoryWrapper, boolean isWritable, io.vavr.collection.Map<String, String> attributeMap, List<String> groups) {
            this.directoryWrapper = directoryWrapper;
            this.isWritable = isWritable;
            this.attributeMap = attributeMap;
            this.groups = groups;
        }

        public DirectoryDto getDirectory() {
            return directoryWrapper;
        }

        public boolean isWritable() {
            return isWritable;
        }

        /**
         * A null map means the attributes were not fetched or the lookup failed; an empty map is
         * returned so the template can still iterate. Otherwise the vavr map is turned into a
         * java.util.Map.
         */
        public Map<String, String> getAttributeMap() {
            if(this.attributeMap == null)
                return new HashMap<String, String>();
            return this.attributeMap.toJavaMap();
        }

        public List<String> getGroups() {
            return groups;
        }
    }

    /**
     * Returns null when there is no remote user, and the self-protection checks compare against
     * that null.
     */
    private String getLoggedInUsername(HttpServletRequestFacade req) {
        return Option.of(userManager.getRemoteUser(req))
            .map(UserProfile::getUsername)
            .getOrNull();
    }
}
