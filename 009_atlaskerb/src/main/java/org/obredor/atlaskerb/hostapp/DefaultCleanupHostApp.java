/*
 * Base implementation of the host-application services that the SSO and user-cleanup features
 * call: directory and group lookups, group synchronisation at login, delegated-directory user
 * import, session handling, REST path checks and license checks, most of them built on the
 * injected CrowdService and CrowdDirectoryService. Cleanup runs and their status and run-id state
 * are forwarded to an InactiveUserCleaner that is injected through a setter after construction, so
 * the cleanup methods need that setter to have run first. Subclasses supply the host-specific
 * parts: the JSM operations here only throw UnsupportedOperationException, and several hooks
 * return fixed defaults that a subclass can override.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.LicenseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import io.prometheus.client.Summary;
import io.vavr.control.Option;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.diagnostics.metrics.KSSOPluginMetrics;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.CleanupRuleDTOV2;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.usercleanup.v2.BlockedResourceException;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generic over the cleanup result type R so that the cleanup delegations can return the cleaner's
 * result as R; the abstract class holds the shared behaviour, and the concrete host classes supply
 * what differs.
 */
public abstract class DefaultCleanupHostApp<R extends UserCleanupResultV1> implements CleanupHostApp<R>, CommonHostApp {

    protected static final Logger log = LoggerFactory.getLogger(DefaultCleanupHostApp.class);
    /**
     * These three collaborators are looked up through ComponentLocator in the constructor rather
     * than injected, so each is null when no component of that type is registered.
     */
    protected final DelegatedAuthenticationDirectoryInstanceLoader delegatedInstanceLoader;
    protected final DirectoryManager directoryManager;
    protected final RemoteUserUpdater remoteUserUpdater;
    final TransactionTemplate transactionTemplate;
    final KerbConfManager kerbConfManager;
    final ApplicationProperties applicationProperties;
    final AuthenticationController authenticationController;
    final EventPublisher eventPublisher;
    final CrowdDirectoryService crowdDirectoryService;
    final CrowdService crowdService;
    /**
     * Not final and not set by the constructor; it stays null until setInactiveUserCleaner runs,
     * and every cleanup, status and run-id method below dereferences it.
     */
    protected InactiveUserCleaner<R> inactiveUserCleaner;

    /**
     * Setter injection runs after the constructor, so any cleanup call made before wiring
     * completes finds the cleaner still null.
     */
    @Autowired
    public void setInactiveUserCleaner(InactiveUserCleaner<R> inactiveUserCleaner) {
        this.inactiveUserCleaner = inactiveUserCleaner;
    }


    public DefaultCleanupHostApp(@ComponentImport TransactionTemplate transactionTemplate,
                              ApplicationProperties applicationProperties,
                              @ComponentImport AuthenticationListener authenticationListener,
                              @ComponentImport EventPublisher eventPublisher,
                              @ComponentImport AuthenticationController authenticationController,
                              @ComponentImport CrowdDirectoryService crowdDirectoryService,
                              @ComponentImport CrowdService crowdService,
                              KerbConfManager kerbConfManager,
                              JsonWrapper jsonWrapper
                              ) {
        this.transactionTemplate = transactionTemplate;
        this.kerbConfManager = kerbConfManager;
        this.applicationProperties = applicationProperties;
        this.authenticationController = authenticationController;
        this.eventPublisher = eventPublisher;
        this.crowdDirectoryService = crowdDirectoryService;
        this.crowdService = crowdService;
        // The order of these lookups is free, since each is an independent ComponentLocator query
        // and none reads another field.
        directoryManager = findComponent(DirectoryManager.class);
        remoteUserUpdater = new DefaultRemoteUserUpdater(findComponent(DbCachingRemoteDirectoryInstanceLoader.class));
        delegatedInstanceLoader = findComponent(DelegatedAuthenticationDirectoryInstanceLoader.class);
    }

    <T> T findComponent(Class <T> type) {
        // Returns the first registered component of the type, or null when there is none; with
        // several candidates, the choice depends on the iteration order of the collection that
        // ComponentLocator returns.
        Collection<T> component = ComponentLocator.getComponents(type);
        return component.isEmpty() ? null : component.iterator().next();
    }

    @Override
    public InactiveUserCleaner<R> getInactiveUserCleaner() {
        return inactiveUserCleaner;
    }

    @Override
    public R cleanupInactiveUsers (String currentUserName, RunAttributes runAttributes, DateTime runTimestamp, String runId) throws ConfigurationException {
        // The cleaner's result is cast unchecked to R; a mismatch only surfaces where the caller
        // uses the value as R.
        return (R) inactiveUserCleaner.cleanUsers(currentUserName, runAttributes, runTimestamp, runId);
    }

    @Override
    public void preCallForThreadLocal() {}

    @Override
    public void postCallForCleanupThreadLocal(org.apache.log4j.Logger log) {}

    @Override
    public R cleanupInactiveUsersV2 (String jobRunnerId, String currentUserName, RunAttributes runAttributes,
                                     DateTime runTimestamp, String runId)
            throws ConfigurationException, InterruptedException, BlockedResourceException {
        // Same as the V1 path, but keyed by jobRunnerId and also able to raise
        // InterruptedException and BlockedResourceException from the cleaner.
        return (R) inactiveUserCleaner.cleanUsersV2(jobRunnerId, currentUserName, runAttributes, runTimestamp, runId);
    }

    @Override
    public R jsmCleanup(InactiveUserCleaner<UserCleanupResultV1> inactiveUserCleaner, String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, DateTime inactivityCutoffTimestamp, SearchRestriction searchRestriction, String dryRunString, String runId) throws ConfigurationException {
        // The JSM cleanup entry points and their status accessors throw
        // UnsupportedOperationException in this class, so callers must only use them on a subclass
        // that overrides them.
        throw new UnsupportedOperationException("jsmCleanup can only be called within a Jira host");
    }

    @Override
    public R jsmCleanupV2(InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner,
                          String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV2 cleanupRule,
                          DateTime inactivityCutoffTimestamp, SearchRestriction searchRestriction,
                          String dryRunString, String runId) throws ConfigurationException {
        throw new UnsupportedOperationException("jsmCleanup can only be called within a Jira host");
    }

    @Override
    public String getLastLoginParameter() {
        // Attribute key under which the user's last login time is read when deciding inactivity.
        return "login.lastLoginMillis";
    }

    @Override
    public UserWithAttributes getUserForCleanup(User  user){
        // Re-reads the user by name so that its attributes, including the last-login key above,
        // are loaded.
        return crowdService.getUserWithAttributes(user.getName());
    }

    @Override
    public CleanupStatus getUserCleanupExecuteStatus() {
        return inactiveUserCleaner.getUserCleanupExecuteStatus();
    }

    @Override
    public CleanupStatus getJsmCleanupExecuteStatus() {
        throw new UnsupportedOperationException("jsmCleanup can only be called within a Jira host");
    }

    @Override
    public void setUserCleanupExecuteStatus(CleanupStatus status) {
        inactiveUserCleaner.setUserCleanupExecuteStatus(status);
    }

    @Override
    public void setJsmCleanupExecuteStatus(CleanupStatus status) {
        throw new UnsupportedOperationException("jsmCleanup can only be called within a Jira host");
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getUserCleanupLastRunId() {
        return inactiveUserCleaner.getUserCleanupLastRunId();
    }

    @Override
    public String getJsmCleanupLastRunId() {
        // Unlike the JSM execute-status accessors, both JSM run-id accessors are forwarded to the
        // cleaner rather than rejected.
        return inactiveUserCleaner.getJsmCleanupLastRunId();
    }

    @Override
    public void setUserCleanupLastRunId(String lastRunId) {
        inactiveUserCleaner.setUserCleanupLastRunId(lastRunId);
    }

    @Override
    public void setJsmCleanupLastRunId(String lastRunId) {
        inactiveUserCleaner.setJsmCleanupLastRunId(lastRunId);
    }

    @Override
    public boolean isJSMUser(String username) {
        throw new UnsupportedOperationException("Checking for JSM membership is only enabled in Jira");
    }

    @Override
    public Set<Group> getJSMGroups() {
        throw new UnsupportedOperationException("Retrieving JSM groups is only enabled in Jira");
    }

    @Override
    public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean isNewlyCreatedUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        // The timer is started before any work and observed in finally, so the latency metric
        // records every call, including those that fail or skip the update.
        Summary.Timer timer = KSSOPluginMetrics.optionalUserUpdateLatency.startTimer();
        try {
            // Example: attribute value "TRUE" syncs on every login; "only_when_first_created"
            // syncs only when isNewlyCreatedUser is true; a missing attribute or any other value
            // skips the sync.
            final boolean doUpdate = isAlwaysSyncGroups(directory) ||
                                     (isSyncGroupsOnFirstCreated(directory) && isNewlyCreatedUser);
            if (doUpdate) {
                // Only CROWD and CONNECTOR directories are refreshed; other directory types pass
                // through silently even when the attribute asks for a sync.
                if (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR) {
                    remoteUserUpdater.updateUser(username, directory, this);
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed here, so a failed group sync never aborts
            // the login even though the signature declares checked exceptions.
            log.error("Unable to update group memberships during login. LDAP might be overloaded or unavailable.", e);

        } finally {
            timer.observeDuration();
        }
    }

    @Override
    public boolean isAlwaysSyncGroups(Directory directory) {
        // The cast assumes the attribute map holds strings; equalsIgnoreCase on the literal keeps
        // a null attribute from throwing and yields false.
        return "true".equalsIgnoreCase((String) directory.getAttributes().get(
                "crowd.sync.group.membership.after.successful.user.auth.enabled"));
    }

    public boolean isSyncGroupsOnFirstCreated(Directory directory) {
        // Reads the same attribute key as isAlwaysSyncGroups, so the two checks are mutually
        // exclusive for a given directory.
        return "only_when_first_created".equalsIgnoreCase((String) directory.getAttributes().get(
                "crowd.sync.group.membership.after.successful.user.auth.enabled"));
    }

    @Override
    public boolean createDelegatedUser(Directory directory, String username) {
        try {
            // The directory instance from the loader is cast to DelegatedAuthenticationDirectory,
            // so a directory of another kind fails here with ClassCastException rather than
            // returning false.
            DelegatedAuthenticationDirectory remote = (DelegatedAuthenticationDirectory)(getDelegatedInstanceLoader().getDirectory(directory));
            addOrUpdateLdapUser(username, remote);
            return true;
        } catch (UserNotFoundException e) {
            // A user who is absent from the delegated directory yields false; an operational
            // failure is rethrown unchecked instead, so callers see it as an error rather than a
            // missing user.
            log.debug("Delegated user not created for user/lookupname '{}'", username, e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }

        return false;
    }

    @Override
    public void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException {
        // Run the directory call with Crowd's class loader as context class loader, restoring the original afterwards
        Thread ct = Thread.currentThread();
        // Saved so the finally block can restore the caller's context class loader whether or not
        // the directory call throws.
        ClassLoader oldCcl = ct.getContextClassLoader();
        try {
            // Setting the class loader of CrowdService as the context loader makes any
            // context-loader lookups inside the directory call resolve against that loader rather
            // than this plugin's own.
            ct.setContextClassLoader(CrowdService.class.getClassLoader());
            remote.addOrUpdateLdapUser(username);
        }
        catch (UserNotFoundException u) {
            // this can happen, especially when using filters, e.g. memberOf=CN=some-name
            log.debug("User not found in this delegated directory which is expected if users is removed by filter", u);
            // Rethrown after logging so callers still decide how a user filtered out of the
            // directory is handled.
            throw u;
        }
        finally {
            ct.setContextClassLoader(oldCcl);
        }
    }

    @Override
    public void optionallyUpdateDelegatedUser(Directory directory, com.atlassian.crowd.model.user.User user) {
        try {
            DelegatedAuthenticationDirectory remote = (DelegatedAuthenticationDirectory)(getDelegatedInstanceLoader().getDirectory(directory));
            // Boolean.parseBoolean yields false for a null or non-"true" value, so an unset
            // attribute disables that part; either flag being true triggers the same import call.
            boolean updateUser = Boolean.parseBoolean((String) directory.getAttributes().get(
                    "crowd.delegated.directory.auto.update.user"));
            boolean importGroups = Boolean.parseBoolean((String) directory.getAttributes().get(
                    "crowd.delegated.directory.importGroups"));
            if (updateUser || importGroups) {
                addOrUpdateLdapUser(user.getName(), remote);
            }
        } catch (UserNotFoundException e) {
            // Here a missing user is treated as an illegal state, unlike createDelegatedUser,
            // which returns false for the same case.
            throw new IllegalStateException("User not found", e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter){
        // Returns its argument unchanged in this class; subclasses can override it to decrypt, for
        // example through decryptLdapPassword.
        return ldapPasswordParameter;
    }

    /**
     * Resolves a host component manager singleton and an encryptor component by class name, and
     * decrypts through reflection; any failure is logged and yields Option.none() so callers can
     * fall back.
     */
    protected Option<String> decryptLdapPassword(String encryptedLdapPassword,
                                                              String encryptorClassName,
                                                              String componentManagerClassName) {

        try {
            /*
                The component manager and encryptor classes are loaded by the parent class loader
                and are accessed through reflection.
             */
            ClassLoader loader = this.getClass().getClassLoader().getParent();

            // Classes are loaded from the parent of this class's loader, so the names must be
            // visible there; a ClassNotFoundException lands in the first catch.
            Class<?> componentManagerClass = loader.loadClass(componentManagerClassName);

            // Get the component manager singleton instance
            Method getInstanceMethod = componentManagerClass.getMethod("getInstance");
            Object componentManager = getInstanceMethod.invoke(null); // Static method - first parameter can be left empty

            // Get the encryptor component from the component manager (by class)
            Method getComponentMethod = componentManagerClass.getDeclaredMethod("getComponent", Class.class);
            Object encryptor = getComponentMethod.invoke(componentManager, loader.loadClass(encryptorClassName));

            // Decryption:
            Method decryptMethod = loader.loadClass(encryptorClassName).getDeclaredMethod("decrypt", String.class);
            // Passed as an Object array so invoke receives exactly one String argument rather than
            // treating the array as varargs expansion.
            Object[] encryptedPasswordParam = new String[] {encryptedLdapPassword};
            String ldapPassword = (String) decryptMethod.invoke(encryptor, encryptedPasswordParam);

            // A result that still looks encrypted is only logged, not rejected; the undecoded
            // value is still returned wrapped in Some.
            if (CryptoUtils.secretIndicatesEncryptedValue(ldapPassword)) {
                log.warn("Could not decode LDAP/AD password from database. Check that username/password logins against your LDAP User Directory works. If not, you may have to recreate the LDAP User Directory.");
            }

            // Option.of maps a null result from decrypt to Option.none().
            return Option.of(ldapPassword);
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
            log.warn("Could not load method in LDAP password fetch: ", e);
        } catch (Exception e) {
            log.warn("Failed to fetch LDAP password: ", e);
        }
        // Reached only when one of the catch blocks ran.
        return Option.none();
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory (DbCachingRemoteDirectory directoryInstance){
        return directoryInstance.getAuthoritativeDirectory();
    }

    @Override
    public void optionallyAddCrowdGroups(com.atlassian.crowd.model.user.User user) {
        Set<String> addGroups = new HashSet<>();
        // Example: "admins, users,,admins" splits and trims to the set {admins, users}; blank
        // entries are dropped and duplicates collapse.
        String crowdAutoAddGroups = kerbConfManager.getCrowdAutoAddGroups();
        if (crowdAutoAddGroups != null) {
            for (String g : crowdAutoAddGroups.split(",")) {
                g = g.trim();
                if (!g.isEmpty()) {
                    addGroups.add(g);
                }
            }
        }

        for (String addGroup : addGroups) {
            // Names with no matching group are skipped, and the two caught add failures are
            // ignored, so this method never reports which groups were actually added.
            Group group = getCrowdService().getGroup(addGroup);
            if (group != null) {
                try {
                    getCrowdService().addUserToGroup(user, group);
                } catch (OperationNotPermittedException e) {
                } catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
                }
            }
        }
    }

    @Override
    public boolean setDefaultGroups(Principal principal, Directory directory) {
        // Reads the directory's "autoAddGroups" attribute, a list separated by "|" characters
        // rather than commas.
        String autoAddGroupsDefinedInLdap = (String) directory.getAttributes().get("autoAddGroups");
        boolean allAssigned = true;
        if (StringUtils.isNotBlank(autoAddGroupsDefinedInLdap)) {
            // Example: "devs| qa |devs" becomes the set {"devs", " qa "}; the loop then trims " qa
            // " to "qa".
            Set groupItems = new HashSet(Arrays.asList(autoAddGroupsDefinedInLdap.split("\\|")));
            for (String group : (Set<String>) groupItems) {
                // A name that is blank after trimming is kept untrimmed and is then looked up as
                // given.
                group = StringUtils.isNotBlank(group.trim()) ? group.trim() : group;
                try {
                    // isUserInGroup is checked first, so a user already in the group never
                    // triggers an add; a failed add or a missing group makes the result false but
                    // the loop continues.
                    if (!isUserInGroup(principal.getName(),group) && !addUserToGroup(principal, group)){
                        // A group that is missing or could not be assigned is reported at the end;
                        // the remaining groups are still tried.
                        log.warn("Trying to add default ldap groups at login. Could not assign {} to {}.", principal.getName(), group);
                        allAssigned = false;
                    }
                } catch (Exception e) {
                    log.warn("Trying to add default ldap groups at login. Could not assign {} to {}. Error: {}",
                            principal.getName(), group, e.getMessage());
                    // Unlike a failed assignment, an exception stops the loop at once, leaving the
                    // remaining groups untried.
                    return false;
                }
            }
        }
        return allAssigned;
    }

    @Override
    public boolean isServiceDeskLogout(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean isRestApi(String internalPath) {
        // A null path yields false instead of throwing; otherwise only paths beginning with
        // "/rest/" count.
        return Option.of(internalPath).map(path -> path.startsWith("/rest/")).getOrElse(false);
    }

    @Override
    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
        // When the facade returns no session, Option.of yields none and nothing is invalidated.
        Option.of(req.getSessionKsso(false)).forEach(HttpSessionFacade::invalidate);
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        return false;
    }

    protected void preventCaching(HttpServletResponseFacade res) {
        // Marks the response as private and not to be reused from cache, so an authentication
        // response is not replayed to another request.
        res.setHeader("Cache-Control", "private, max-age=0, no-cache");
    }

    @Override
    public CrowdDirectoryService getCrowdDirectoryService() {
        return crowdDirectoryService;
    }

    @Override
    public CrowdService getCrowdService() {
        return crowdService;
    }

    @Override
    public DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader() {
        return delegatedInstanceLoader;
    }

    @Override
    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    @Override
    public boolean isPublicAccessEnabled() {
        return false;
    }

    @Override
    public boolean isUserInGroup(String username, String group) {
        // A null username or group yields false instead of reaching the membership query.
        if (username == null || group == null) {
            log.debug(String.format("Checked group memberships of username %s and group %s", username, group));
            return false;
        }
        return getCrowdService().isUserMemberOfGroup(username, group);
    }

    @Override
    public boolean isUserMemberOfAnyGroup(CrowdService crowdService, String username, String[] groupNames) {
        // An unknown user raises IllegalArgumentException, while unknown group names are skipped;
        // the first group the user belongs to returns true, and an empty array gives false.
        User user = crowdService.getUser(username);
        if (user == null) {
            throw new IllegalArgumentException("User not found: " + username);
        }
        for (String groupName : groupNames) {
            Group group = crowdService.getGroup(groupName);
            if (group != null && crowdService.isUserMemberOfGroup(user, group)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Group getGroup(String groupName) {
        return getCrowdService().getGroup(groupName);
    }

    @Override
    public boolean removeNonIdpGroupsFromUser(Principal principal, Set<String> groupsFromIdp) {
        // The return value is true when any directory search failed, not when groups were removed;
        // callers treat true as a failure flag.
        boolean failing = false;
        MembershipQuery<String> membershipQuery = QueryBuilder
                .queryFor(String.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user())
                .withName(principal.getName())
                .startingAt(0)
                .returningAtMost(-1);
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            // Only active INTERNAL directories that allow CREATE_USER are searched; groups from
            // other directory types are left in place.
            if (isWritableAndActive(directory) && directory.getType() == DirectoryType.INTERNAL) {
                try {
                    // Nested relationships are searched, so groups the user holds only indirectly
                    // also appear in the list and are passed to removeUserFromGroup.
                    List<String> userCurrentGroups = getDirectoryManager().searchNestedGroupRelationships(directory.getId(), membershipQuery);
                    for (String userGroup : userCurrentGroups) {
                        if (!groupsFromIdp.contains(userGroup)) {
                            // Removal goes through CrowdService by name and its boolean result is
                            // ignored, so a failed removal does not set the failure flag.
                            removeUserFromGroup(principal, userGroup);
                        }
                    }
                } catch (DirectoryNotFoundException e) {
                    log.error("Directory not found during group search", e);
                    failing = true;
                } catch (OperationFailedException e) {
                    log.error("Operation failed during group search", e);
                    failing = true;
                }
            }
        }
        return failing;
    }

    @Override
    public boolean addUserToGroup(Principal principal, String groupName) {
        try {
            User user = crowdService.getUser(principal.getName());
            Group group = crowdService.getGroup(groupName);
            // A missing user or group returns false without an attempt; any exception during
            // lookup or add is logged and also returns false.
            if (user == null || group == null) {
                return false;
            }
            getCrowdService().addUserToGroup(user, group);
            return true;
        } catch (Exception e) {
            log.error(String.format("Failed to add user '%s' to group '%s'. This is typically because the user and group are both in a read-only directory.", principal.getName(), groupName), e);
            return false;
        }
    }

    @Override
    public void updateUser(Directory directory, String username, String fullName, String email, boolean isActive) {
        try {
            // The template carries only name, directory id, display name, email and active flag,
            // so the update is applied to the user as identified by name in that directory.
            UserTemplateWithAttributes template = new UserTemplateWithAttributes(username, directory.getId());
            template.setDisplayName(fullName);
            template.setEmailAddress(email);
            template.setActive(isActive);
            crowdService.updateUser(template);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, and checked ones are wrapped, so callers
            // only deal with unchecked failures.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean removeUserFromGroup(Principal principal, String groupName) {
        try {
            User user = crowdService.getUser(principal.getName());
            Group group = crowdService.getGroup(groupName);
            if (user == null || group == null) {
                return false;
            }
            // Returns the service's own result for the removal, and false when the user or group
            // is missing or an exception occurs.
            return getCrowdService().removeUserFromGroup(user, group);
        } catch (Exception e) {
            log.error(String.format("Failed removing user '%s' to group '%s'", principal.getName(), groupName), e);
            return false;
        }
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        // Null here means this class names no standard authenticator; a subclass may return one.
        return null;
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade httpServletRequest, HttpServletResponseFacade httpServletResponse) {
        // The directory, application and DirectoryManager are resolved on each call, the latter
        // two through ComponentLocator rather than the injected fields.
        com.atlassian.crowd.embedded.api.User crowdServiceUser = getCrowdService().getUser(user.getName());
        Directory directory = getCrowdDirectoryService().findDirectoryById(crowdServiceUser.getDirectoryId());
        Application application = ComponentLocator.getComponent(ApplicationFactory.class).getApplication();
        DirectoryManager manager = ComponentLocator.getComponent(DirectoryManager.class);
        try {
            // The event needs the directory's model user, so the user is looked up again through
            // DirectoryManager by directory id and name.
            com.atlassian.crowd.model.user.User userByName = manager.findUserByName(directory.getId(), user.getName());
            eventPublisher.publish(new UserAuthenticatedEvent(this, directory, application, userByName));
        } catch (DirectoryNotFoundException e) {
            log.error("Directory not found", e);
        } catch (UserNotFoundException e) {
            log.error("User not found", e);
        } catch (OperationFailedException e) {
            log.error("Operation failed", e);
        } catch (IllegalArgumentException e) {
            // Lookup failures are only logged, so a login proceeds without the event;
            // IllegalArgumentException is logged at debug level only.
            log.debug("Unable to perform publishUserAuthenticatedEvent", e);
            return;
        }
    }

    @Override
    public boolean canLogin(Principal user, HttpServletRequestFacade request) {
        return authenticationController.canLogin(user, request);
    }

    @Override
    public boolean isWritableDirectory(Directory directory) {
        // Accepts CONNECTOR directories and requires both CREATE_USER and UPDATE_USER, but ignores
        // whether the directory is active.
        return (directory.getType() == DirectoryType.INTERNAL || directory.getType() == DirectoryType.DELEGATING || directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR) &&
                directory.getAllowedOperations().contains(OperationType.CREATE_USER) &&
                directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
    }

    @Override
    public boolean isWritableAndActive(Directory directory) {
        // Differs from isWritableDirectory: it requires the directory to be active, leaves out
        // CONNECTOR, and checks CREATE_USER only.
        return directory.isActive() &&
                (directory.getType() == DirectoryType.INTERNAL || directory.getType() == DirectoryType.DELEGATING || directory.getType() == DirectoryType.CROWD) &&
                directory.getAllowedOperations().contains(OperationType.CREATE_USER);
    }

    @Override
    public Set<Directory> getWritableUserDirectories() {
        Set<Directory> directories = new HashSet<>();
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            if (isWritableDirectory(directory)) {
                directories.add(directory);
            }
        }
        return directories;
    }

    @Override
    public Set<Directory> getWritableAndActiveUserDirectories() {
        Set<Directory> directories = new HashSet<>();
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            // Built from isWritableDirectory plus isActive, so this set can contain active
            // CONNECTOR directories that isWritableAndActive would reject.
            if (isWritableDirectory(directory) && directory.isActive()) {
                directories.add(directory);
            }
        }
        return directories;
    }

    @Override
    public Collection<Group> getAllGroups(){
        SearchRestriction restriction;
        restriction = NullRestrictionImpl.INSTANCE;
        // The null restriction matches every group, and start 0 with a limit of -1 requests all of
        // them in one query.
        Query<Group> query = new GroupQuery<>(Group.class, GroupType.GROUP, restriction, 0, -1);

        Iterable source = crowdService.search(query);
        Collection target = new ArrayList();
        // Copies the lazy search result into a new ArrayList, so the caller gets a list that does
        // not depend on the search.
        source.forEach(target::add);
        return target;
    }

    @Override
    public File getHomeDirectory() {
        // Kerberos files live in a "kerberos" subdirectory of the host application's home
        // directory.
        return new File(applicationProperties.getHomeDirectory(), "kerberos");
    }

    @Override
    public boolean isRestApiExcluded(String internalPath) {
        String basePath = "/rest";
        if (internalPath.startsWith(basePath)) {
            for (String path : kerbConfManager.getRestExcludedPaths()) {
                // Example: with an excluded path "/api/2", the path "/rest/api/2/issue" matches;
                // the configured paths are appended to "/rest", so each must start with "/".
                if (internalPath.startsWith(basePath + path)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isProductInReadOnlyMode() {
        return false;
    }

    @Override
    public void verifyLicense () throws LicenseException {
        com.atlassian.upm.api.util.Option<PluginLicense> license = kerbConfManager.getLicenseManager().getLicense();
        // A missing license and an invalid one are handled alike: the warning is logged and the
        // LicenseException stops the cleanup run.
        if (!license.isDefined() || !license.get().isValid()) {
            log.warn("User cleanup: License is not valid. Skipping user cleanup");
            throw new LicenseException("License is not valid. Skipping user cleanup");
        }
    }
}
