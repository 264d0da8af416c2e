/*
 * Admin page that copies groups, users and group memberships from one Crowd directory to another.
 * It can also remove the users of the target directory. GET only renders the page. POST reads the
 * chosen directories, runs either the copy or the removal inline in the request, and then renders.
 * The counters, flags, chosen directories and visual log are instance fields, so they stay between
 * requests. That lets a later GET show the last run's results, and lets an abort POST stop a copy
 * in progress. During a copy, groups are created first, then each user is added or updated, then
 * that user's memberships are added.
 */
package org.obredor.atlaskerb.dircopy;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyDirectoryServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(CopyDirectoryServlet.class);

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final DirectoryManager directoryManager;
    /**
     * Lines shown on the page, each prefixed with its level. A new list is assigned at the start
     * of each run, not cleared.
     */
    private ArrayList<String> visualLogMessage = new ArrayList<>();
    private int numAddedUsers;
    private int numExistingUsers;
    private int numRemovedUsers;
    private int numAddedGroups;
    private int numExistingGroups;
    private int numAddedMemberships;
    private int numExistingMemberships;
    private int numFoundGroups;
    private int numFoundUsers;
    private boolean excludeUsers = false;
    private Directory fromDir = null;
    private Directory toDir = null;
    /**
     * No restriction, so the user searches in both the copy and the removal match every user in
     * the directory.
     */
    private final SearchRestriction filterRestriction = NullRestrictionImpl.INSTANCE;
    /**
     * Set for the length of a copy. An abort POST sets it to false, and the user loop checks it
     * before each user, so the remaining users are skipped.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private boolean isRemoveRun = false;
    private boolean hasErrors = false;
    private boolean isAborted = false;
    private final KerbConfManager kerbConfManager;

    @Inject
    public CopyDirectoryServlet(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostApp();
        directoryManager = hostApp.getDirectoryManager();
        kerbConfManager = bucket.getKerbConfManager();
    }

    protected void doGetKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
        modelAndRender(req, resp);
    }

    /**
     * Counters are read straight from the fields, so the page reflects the latest or current run.
     * numWorkedOnUsers is added plus existing, and numFoundMemberships is added plus existing
     * memberships. The visual log is copied so the template sees a fixed snapshot.
     */
    private void modelAndRender(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
        final Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "copyDirectory");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("allDirectories", hostApp.getCrowdDirectoryService().findAllDirectories()
                .stream().map(directory -> new CrowdDirectoryWrapper(directory, hostApp.isWritableDirectory(directory))).collect(Collectors.toList()));
        model.put("writableDirectories", hostApp.getWritableUserDirectories()
                .stream().map(CrowdDirectoryWrapper::new).collect(Collectors.toList()));
        model.put("visualLogMessage", new ArrayList<>(visualLogMessage));
        model.put("excludeUsers", excludeUsers);
        model.put("numAddedUsers", numAddedUsers);
        model.put("numWorkedOnUsers", numAddedUsers + numExistingUsers);
        model.put("numExistingUsers", numExistingUsers);
        model.put("numAddedGroups", numAddedGroups);
        model.put("numExistingGroups", numExistingGroups);
        model.put("numAddedMemberships", numAddedMemberships);
        model.put("numFoundMemberships", numAddedMemberships + numExistingMemberships);
        model.put("numRemovedUsers", numRemovedUsers);
        model.put("numExistingMemberships", numExistingMemberships);
        model.put("numFoundGroups", numFoundGroups);
        model.put("numFoundUsers", numFoundUsers);
        model.put("fromDir", new CrowdDirectoryWrapper(fromDir));
        model.put("toDir", new CrowdDirectoryWrapper(toDir));
        model.put("isRunning", isRunning.get());
        model.put("isAborted", isAborted);
        model.put("isRemoveRun", isRemoveRun);
        model.put("hasErrors", hasErrors);
        model.put("isLicenseValid", isLicenseValid());
        model.put("showRemoveUsers", req.getParameter("showRemoveUsers") != null);
        model.put("loggedInUser", getLoggedInUsername(req));

        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/copy-directory.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);

        final String fromDirId = req.getParameter("fromDirId");
        final String toDirId = req.getParameter("toDirId");
        excludeUsers = req.getParameter("excludeUsers") != null;

        // Only directories whose id matches replace fromDir or toDir. An id that matches no
        // directory leaves the previous value in place.
        setDirectories(fromDirId, toDirId);

        isRemoveRun = false;
        if (req.getParameter("abort") != null) {
            isAborted = true;
            isRunning.set(false);
            log("Copy was aborted by user " + Option.of(userManager.getRemoteUser(req)).map(UserProfile::getUsername).getOrNull(), "INFO");
        }
        else {
            isAborted = false;
        }

        // Removal is checked before the copy branch and does not depend on the license or the
        // running flag.
        if (req.getParameter("removeUsers") != null) {
            visualLogMessage = new ArrayList<>();

            numRemovedUsers = 0;
            hasErrors = false;
            isRemoveRun = true;
            removeToDirUsersExceptLoggedIn(req, toDir, directoryManager, filterRestriction);

        }
        else if (!isAborted && isLicenseValid() && !isRunning.get() && fromDirId != null && toDirId != null) {

            // Every counter is reset before the copy so that the page totals cover only this run.
            visualLogMessage = new ArrayList<>();
            isRunning.set(true);

            numAddedUsers = 0;
            numRemovedUsers = 0;
            numExistingUsers = 0;
            numFoundGroups = 0;
            numFoundUsers = 0;
            numAddedGroups = 0;
            numExistingGroups = 0;
            numAddedMemberships = 0;
            numExistingMemberships = 0;
            hasErrors = false;

            // The ids are compared as strings, so copying a directory onto itself is refused
            // before any directory lookup is used.
            if (!fromDirId.equals(toDirId)) {
                if (fromDir != null && toDir != null) {
                    log(String.format("Starting to copy from directory '%s' to '%s' at %s", fromDir.getName(),
                            toDir.getName(), new Date()), "INFO");

                    if (excludeUsers) {
                        log("Selected to not copy users", "INFO");
                    }
                    // Groups go first so that the target groups exist when the memberships are
                    // added per user later.
                    addGroups();

                    // A null result means the search failed and was already logged; the user loop
                    // is then skipped.
                    List<User> users = searchUsers(filterRestriction);
                    if (users != null) {
                        numFoundUsers = users.size();
                        if (numFoundUsers == 0) {
                            log(String.format("No users were found in '%s'", fromDir.getName()), "INFO");
                        }

                        for (User user : users) {
                            // The check below allows the user to abort the running process while looping through
                            // all users and assigning groups.
                            if (isRunning.get()) {
                                try {
                                    if (!excludeUsers) {
                                        // With excludeUsers set, users are not created or updated,
                                        // but their memberships are still copied into users that
                                        // already exist in the target.
                                        addOrUpdateUser(user, getLoggedInUsername(req));
                                    }

                                    addUserGroups(user);

                                } catch (Exception e) {
                                    // Any exception from creating the user or adding memberships
                                    // is caught per user, so one failing user does not stop the
                                    // rest. No error line is written for the logged-in user or
                                    // when users are excluded.
                                    if (!StringUtils.equalsIgnoreCase(user.getName(), getLoggedInUsername(req)) && !excludeUsers) {
                                        log(String.format("Problem adding groups to username '%s'", user.getName()), "ERROR");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                log(String.format("Can not copy from and to the same directory '%s'", fromDir.getName()), "INFO");
            }
            // Cleared whether the copy finished, was refused or found no users, so a later POST
            // can start a new run.
            isRunning.set(false);
        }

        modelAndRender(req, resp);
    }

    /**
     * Each membership that already exists is counted and logged, and the loop moves on. Any other
     * failure, including a wrapped lookup error from findUserGroups, leaves the remaining groups
     * of this user unprocessed and propagates to the caller.
     */
    private void addUserGroups(User user) throws DirectoryNotFoundException, OperationFailedException, DirectoryPermissionException, UserNotFoundException, GroupNotFoundException, ReadOnlyGroupException {
        List<Group> userGroups = findUserGroups(fromDir, user);
        log(String.format("Copying %s groups for user '%s' ", userGroups.size(), user.getName()), "INFO");

        for (Group group : userGroups) {
            try {
                addUserGroup(toDir, directoryManager, user, group);
                this.numAddedMemberships++;

            } catch (MembershipAlreadyExistsException m) {
                log(String.format("User '%s' already is member of group '%s'", user.getName(), group.getName()), "INFO");
                this.numExistingMemberships++;
            }
        }
    }

    /**
     * The logged-in user is never created or updated, because passwords are not copied. A
     * UserAlreadyExistsException from addUser switches to an update of display name, email and
     * active state.
     */
    private void addOrUpdateUser(User user, String loggedInUser) {
        try {
            if (!StringUtils.equalsIgnoreCase(user.getName(), loggedInUser)) {
                log(String.format("Creating user '%s'", user.getName()), "INFO");
                try {
                    hostApp.addUser(toDir, user.getName(), user.getDisplayName(), user.getEmailAddress(), new HashSet<>(), user.isActive());
                    numAddedUsers++;
                } catch (RuntimeException e) {
                    // The exception message text decides which error line is logged. Any other
                    // failure gets the generic message.
                    if (StringUtils.contains(e.getMessage(), "problem 22")) {
                        log(String.format("Not able to add user '%s'. This is probably because username is longer than 20 characters.", user.getName()), "ERROR");
                    }
                    else if (StringUtils.contains(e.getMessage(), "problem 4003")) {
                        log(String.format("Not able to add user. Please check that user configured in %s User Directory setup has write access to AD.\n\n", applicationProperties.getDisplayName()), "ERROR");
                    }
                    else {
                        log(String.format("Not able to add user '%s'.", user.getName()), "ERROR");
                    }
                }
            }
            else {
                log(String.format("Ignoring copying logged in user to avoid lockout since password is not copied.", user.getName()), "INFO");
            }
        }
        catch (UserAlreadyExistsException u) {
            log(String.format("User '%s' already exists. Updating user.", user.getName()), "INFO");
            try {
                // Counted before the update, so a user whose update fails still counts as
                // existing.
                numExistingUsers++;
                hostApp.updateUserInDirectory(toDir, user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
            } catch (RuntimeException r) {
                // Failures whose message contains "we expected" are not logged as errors.
                if (!StringUtils.contains(r.getMessage(), "we expected")) {
                    log(String.format("Not able to update user '%s'.", user.getName()), "ERROR");
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when the source search fails; the caller treats null as "no
     * user pass".
     */
    @Nullable
    private List<User> searchUsers(SearchRestriction filterRestriction) {
        List<User> users = null;
        try {
            // Start 0 with max -1 asks for all results, with no paging.
            users = directoryManager.searchUsers(fromDir.getId(), new UserQuery(User.class, filterRestriction, 0, -1));
        } catch (Exception e) {
            log(String.format("Not able to search for users in directory '%s'", fromDir.getName()), "INFO");
        }
        return users;
    }

    /**
     * If the group search fails, the stack trace is printed and no groups are copied;
     * numFoundGroups then stays 0. New groups get type GROUP in the target directory.
     */
    private void addGroups(){

        List<InternalDirectoryGroup> groups = null;
        try {
            groups = directoryManager.searchGroups(fromDir.getId(), QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group()).returningAtMost(-1));
        } catch (DirectoryNotFoundException e) {
            e.printStackTrace();
        } catch (OperationFailedException e) {
            e.printStackTrace();
        }

        if (groups != null) {
            numFoundGroups = groups.size();

            for (InternalDirectoryGroup group : groups) {
                GroupTemplate groupTemplate = new GroupTemplate(group.getName(), toDir.getId(), GroupType.GROUP);
                try {
                    directoryManager.addGroup(toDir.getId(), groupTemplate);
                    numAddedGroups++;
                    log(String.format("Copied group '%s' to directory", group.getName()), "INFO");
                }
                catch (Exception e) {
                    // A group that already exists is recognised by an InvalidGroupException whose
                    // message contains "already exists". It is counted as existing and not logged.
                    // Every other failure is logged as an error.
                    if (e instanceof InvalidGroupException && StringUtils.contains(e.getMessage(), "already exists")) {
                        numExistingGroups++;
                    } else {
                        log(String.format("Not able to add group '%s': %s\n\n", group.getName(), e.getMessage()), "ERROR");
                    }
                }
            }
        }
    }

    private void setDirectories(String fromDirId, String toDirId) {
        for(Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            if (StringUtils.equals(fromDirId, "" + directory.getId())) {
                fromDir  = directory;
            }
            if (StringUtils.equals(toDirId, "" + directory.getId())) {
                toDir = directory;
            }
        }
    }

    /**
     * Uses the nested relationship search for the user's parent groups, then resolves each name to
     * a Group in the source directory. Checked lookup errors are wrapped in RuntimeException
     * because the stream lambda cannot throw them.
     */
    private List<Group> findUserGroups(Directory fromDir, User user) throws DirectoryNotFoundException, OperationFailedException {
        MembershipQuery<String> membershipQuery = QueryBuilder
                .queryFor(String.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user()).withName(user.getName())
                .startingAt(0)
                .returningAtMost(-1);

        List<String> groupNames = directoryManager.searchNestedGroupRelationships(fromDir.getId(), membershipQuery);

        return groupNames
                .stream()
                .map(groupName -> {
                    try {
                        return directoryManager.findGroupByName(fromDir.getId(), groupName);
                    } catch(Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    private void addUserGroup(Directory toDir, DirectoryManager directoryManager, User user, Group group) throws DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, UserNotFoundException, GroupNotFoundException, ReadOnlyGroupException, MembershipAlreadyExistsException {
        log(String.format("Adding user '%s' to group '%s'", user.getName(), group.getName()), "INFO");
        // Membership is added by name, so the user and the group must already exist in the target
        // directory.
        directoryManager.addUserToGroup(toDir.getId(), user.getName(), group.getName());
    }

    /**
     * Removes every target user except the logged-in one, whose name is compared without regard to
     * case. The first failing search or removal ends the whole pass with a single error line.
     * Users removed before that point stay counted.
     */
    private void removeToDirUsersExceptLoggedIn(HttpServletRequestFacade req, Directory toDir, DirectoryManager directoryManager, SearchRestriction filterRestriction) {

        String loggedInUsername = getLoggedInUsername(req);
        log(String.format("Starting to remove users from '%s' at %s", toDir.getName(), new Date()), "INFO");

        try {
            List<User> users = directoryManager.searchUsers(toDir.getId(), new UserQuery(User.class, filterRestriction, 0, -1));
            for (User user : users) {
                if (!StringUtils.equalsIgnoreCase(loggedInUsername, user.getName())) {
                    directoryManager.removeUser(toDir.getId(), user.getName());
                    log(String.format("Removing user '%s''", user.getName()), "INFO");
                    numRemovedUsers++;
                }
            }

            if (numRemovedUsers == 0) {
                log(String.format("No users to remove were found in '%s'", toDir.getName()), "INFO");
            }
        } catch (Exception e) {
            log(String.format("Not able to search for users for removal in directory '%s'", toDir.getName()), "ERROR");
        }
    }

    /**
     * Null when the request has no remote user. Comparisons with a null name then never match, so
     * no user is skipped as the logged-in one.
     */
    private String getLoggedInUsername(HttpServletRequestFacade req) {
        return Option.of(userManager.getRemoteUser(req)).map(UserProfile::getUsername).getOrNull();
    }

    /**
     * Any ERROR line marks the run as having errors; every line also goes to the page log.
     */
    private void log(String logMessage, String logLevel) {
        if ("ERROR".equals(logLevel)) {
            log.error(logMessage);
            hasErrors = true;
        } else {
            log.info(logMessage);
        }
        visualLogMessage.add(logLevel+" "+logMessage);
    }

    /**
     * True only when a license is present and reports itself valid. An exception while reading it
     * counts as invalid.
     */
    private boolean isLicenseValid() {
        boolean isLicenseValid = true;
        PluginLicense pluginLicense = null;
        try {
            if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
                pluginLicense = kerbConfManager.getLicenseManager().getLicense().get();
            }
        } catch (Exception e) {
            log.error("Exception getting Kerberos plugin configuration", e);
            isLicenseValid = false;
        }

        if (pluginLicense == null || !pluginLicense.isValid()) {
            isLicenseValid = false;
        }
        return isLicenseValid;
    }
}
