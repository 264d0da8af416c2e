/*
 * Declares the product-specific operations the plugin calls on its host application, so the shared
 * login, provisioning and cleanup code can work on any supported product. HostAppFactory reads the
 * platform id, builds one implementing class, and hands it out. The members cover request
 * classification, login handling, user and directory writes, group membership, cleanup run state,
 * and profile data. Three members have default bodies. getPrivilegedGroupNames merges the
 * WELL_KNOWN_ADMIN_GROUP_NAMES constant with the product's own admin group. addToGroupOnLogin
 * forwards to addToGroupIfUserNotMember, and setLoginGroupMembershipGuard discards its argument.
 * An implementation must override both of those for an installed guard to be consulted.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;

/**
 * Interface for things that are different depending on the host application
 */
public interface HostApp extends DebugInfo {

    /**
     * Returns a vavr Try, so a failed lookup reaches the caller as a Failure value instead of a
     * thrown exception; callers must check or fold the result.
     */
    Try<Integer> getFailedLoginAttempts(Principal principal);

    /**
     * The name of the request parameter that holds the target to return to; getTargetUrlParameters
     * further down returns an array of names.
     */
    String getTargetParameterName();

    boolean isModificationOnGetSupported();

    /**
     * The Try<Void> carries only success or failure: a Success holds no usable value, and a
     * Failure carries the cause of a failed write.
     */
    Try<Void> setFailedLoginAttempts(Principal principal, int attempts);

    /**
     * These four predicates take the request facade; two of them also take the servlet path, so
     * the caller supplies the path instead of each implementation extracting it.
     */
    boolean isRequestMapped(HttpServletRequestFacade request, String servletPath);
    boolean shouldTryKerberosForRest(final HttpServletRequestFacade requestFacade, final String servletPath);
    boolean isForceLoginRequestMapped(final HttpServletRequestFacade requestFacade);
    boolean isAuthTokenRequest(HttpServletRequestFacade request);

    boolean isLoginRequest(HttpServletRequestFacade request);
    boolean isPasswordLoginRequest(HttpServletRequestFacade request);
    /**
     * A vavr Option, so a product without such a settings page can answer None instead of null.
     */
    Option<String> getAnonymousBrowsingSettingsUrl();

    boolean isLoggedIn(HttpServletRequestFacade request);
    boolean isOAuth(final HttpServletRequestFacade request);

    boolean isPageWithLoginForm(HttpServletRequestFacade request);
    boolean isMainLoginPage(final HttpServletRequestFacade request);

    /**
     * Declares IOException, so a failed write to the response propagates to the caller. The caller
     * also supplies the target to use after the identity-provider step.
     */
    void addSsoProtectedAnonymousBrowsingSession(final String username, final IdpConfiguration idpConfiguration, final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade, final String targetAfterIdp) throws IOException;

    /**
     * Both flags are asked per directory, so group syncing can differ between directories of the
     * same installation.
     */
    boolean isAlwaysSyncGroups(final Directory directoryById);
    boolean isSyncGroupsOnFirstCreated(final Directory directoryById);

    boolean shouldLoginManually(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade);
    /**
     * Takes the filter chain as well as request and response, and declares IOException for
     * failures while writing the response.
     */
    void dispatchToLogin(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade, final FilterChainFacade filterChainFacade) throws IOException;
    boolean shouldRequireCanLogin(final HttpServletRequestFacade requestFacade);
    /**
     * Returns a Principal, which may differ from the one passed in; callers should continue with
     * the returned value.
     */
    Principal authenticateWithProduct(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade, final Principal userPrincipal);
    /**
     * Takes the filter chain, so the implementation decides how the request continues after a
     * Kerberos login; declares IOException.
     */
    void postSuccessfulLoginWithKerberosAction(final Principal userPrincipal, final HttpServletRequestFacade request, final HttpServletResponseFacade response, final FilterChainFacade chain) throws IOException;
    boolean isProductMatch(String product);


    /**
     * These accessors expose the host's Atlassian services (directories, transactions, Crowd,
     * application service, delegated directory loader) so shared code can call them directly.
     */
    CrowdDirectoryService getCrowdDirectoryService();
    TransactionTemplate getTransactionTemplate();
    CrowdService getCrowdService();
    ApplicationService getApplicationService();
    DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader();
    List<String> getRequireLoginPathMappings();

    /**
     * maxSize is passed through to the implementation as a long limit for the request body;
     * reading the body may throw IOException.
     */
    MultipartHttpRequest getMultipartRequest(final HttpServletRequestFacade request, final long maxSize) throws IOException;

    DirectoryManager getDirectoryManager();

    boolean isPublicAccessEnabled();
    String getNonStandardAuthenticatorClassName();
    String getStandardAuthenticatorClassName();

    void publishUserAuthenticatedEvent(final Principal principal, final HttpServletRequestFacade request, final HttpServletResponseFacade response);

    boolean hasRestApi();

    String getForgotPasswordUrl();

    boolean canLogin(final Principal principal, final HttpServletRequestFacade requestFacade);

    boolean isLicensed(Principal principal);

    String getLoginRequestUsername(HttpServletRequestFacade request);

    String getLoginRequestPassword(HttpServletRequestFacade request);

    String getUserManagerLink();

    boolean supportsRemoveAllRememberMeTokens();

    void removeAllRememberMeTokens();
    void setRememberMeCookie(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade, final String username);
    boolean canAddUser();
    boolean isWritableDirectory(Directory directoryById);
    boolean isWritableAndActive(final Directory currentDirectory);
    boolean isDirectoryCanUpdateUser(Directory directoryById);
    Set<Directory> getWritableUserDirectories();
    Set<Directory> getWritableAndActiveUserDirectories();
    Optional<Directory> getDefaultJitDirectory();
    Directory getDirectoryForUser(final String name);
    /**
     * Declares the checked UserAlreadyExistsException, so callers must handle a name that is
     * already taken.
     */
    void addUser(final Directory currentDirectory, final String name, final String fullName, final String email, final Set<String> groups, final boolean active) throws UserAlreadyExistsException;
    /**
     * Overload of the method above with an extra attribute map; it declares the same checked
     * exception.
     */
    void addUser(final Directory currentDirectory, final String name, final String fullName, final String email, final Set<String> groups, final boolean active, final Map<String, String> attributes) throws UserAlreadyExistsException;
    /**
     * Declares OperationNotPermittedException, so a directory that refuses attribute writes
     * surfaces to the caller as a checked exception.
     */
    void setUserAttributes(User user, final Map<String, String> attributes) throws OperationNotPermittedException;
    /**
     * The boolean tells the implementation whether attributes not present in the map should be
     * removed.
     */
    void setUserProperties(final User user, final Map<String, String> properties, final boolean isRemoveUnusedUserAttributes);

    /**
     * Same parameters as updateUserInDirectory just below, and neither declares a checked
     * exception; both take the target directory explicitly.
     */
    void updateUser(final Directory directory, final String name, final String fullName, final String email, final boolean active);
    void updateUserInDirectory(final Directory directory, final String name, final String fullName, final String email, final boolean active);

    /**
     * Declares ConfigurationException, so a run can end without a UserCleanupResult. The user name,
     * dry-run settings, run timestamp and run id are all supplied by the caller.
     */
    UserCleanupResult cleanupInactiveUsers(String currentUserName, DryRunAttributes dryRunAttributes, DateTime runTimestamp, String runId) throws ConfigurationException;

    /**
     * Returns the last-login time as a String of milliseconds read from the attributes, not as a
     * number or date; callers must parse it.
     */
    String getLastLoginMillisFromUserWithAttributes(UserWithAttributes userWithAttributes);

    String getLastLoginParameter();

    UserWithAttributes getUserForCleanup(User inactive);

    Collection<Group> getAllGroups();

    String getDefaultAdminGroupName();

    /**
     * Privileged groups in this installation: the well-known Atlassian admin groups plus
     * this application's default admin group, if it has one.
     */
    default Set<String> getPrivilegedGroupNames() {
        // A new HashSet is needed because the constant is unmodifiable, so add would throw
        // UnsupportedOperationException on it. The copy also means callers may change the returned
        // set without touching the constant.
        Set<String> names = new HashSet<>(WELL_KNOWN_ADMIN_GROUP_NAMES);
        String own = getDefaultAdminGroupName();
        // A product without its own admin group returns null here; HashSet accepts null, so
        // without this check a null entry would be added.
        if (own != null) {
            // A duplicate is harmless: with "jira-administrators" the result stays at the 11
            // well-known names, while a name such as "my-admins" makes 12.
            names.add(own);
        }
        return names;
    }

    /**
     * Well-known admin group names of the Atlassian products; the base set of
     * {@link #getPrivilegedGroupNames()}.
     */
    Set<String> WELL_KNOWN_ADMIN_GROUP_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "jira-administrators", "jira-system-administrators",
            "confluence-administrators",
            "stash-administrators", "stash-sys-admins",
            "bitbucket-administrators", "bitbucket-sys-admins",
            "bamboo-admin",
            "administrators", "system-administrators", "site-admins")));

    /**
     * Implementations supply the product's own normalisation, so two spellings of a name can be
     * mapped to one key before comparing.
     */
    String normalizeUsername(String username);

    boolean isSMTPSupported();
    /**
     * Two separate checks: whether the product can send mail at all, and whether mail is currently
     * turned on.
     */
    boolean isSMTPEnabled();

    void sendEmail(String to, String subject, String body);
    String getRedirectTarget(HttpServletRequestFacade requestFacade);

    File getHomeDirectory();
    File getLogDirectory();

    /**
     * Returns a GroupMembershipChangeResult rather than a boolean, so the caller learns the
     * outcome of the change, not just whether it ran.
     */
    GroupMembershipChangeResult addToGroupIfUserNotMember(Principal userPrincipal, String group);

    /**
     * Adds the user to the given group as part of a login. By default the same as
     * {@link #addToGroupIfUserNotMember}.
     */
    default GroupMembershipChangeResult addToGroupOnLogin(Principal userPrincipal, String group) {
        // Forwards unchanged, so by default a login-time add is the same operation as any other
        // add and no guard is consulted.
        return addToGroupIfUserNotMember(userPrincipal, group);
    }

    /**
     * Installs a guard for the login group-membership write. Does nothing by default.
     */
    default void setLoginGroupMembershipGuard(LoginGroupMembershipGuard guard) {
    }

    /**
     * Counterpart of addToGroupIfUserNotMember, returning the same result type.
     */
    GroupMembershipChangeResult removeUserFromGroup(Principal userPrincipal, String group);

    /**
     * Does {@code username} belong to {@code group}?
     */
    boolean isUserInGroup(String username, String group);

    /**
     * Login-time check of whether the user is in the required groups.
     */
    boolean isUserInRequiredGroups(String username);

    boolean isExistingGroup(String group);

    boolean shouldEnableHardRedirect(HttpServletRequestFacade request);
    /**
     * Takes the response as well as the request, and a condition object the implementation may use
     * to choose a provider.
     */
    IdpConfiguration getInstantRedirectProvider(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade, final SsoScriptLoginHookUrlReadingCondition condition);

    boolean shouldDisableRedirect(final HttpServletRequestFacade requestFacade);

    String getLoginPage();

    String getMainLogoutPage();

    String getAnonymousBrowsingLogoutPagePath();

    String getForgotPasswordLinkHrefPattern();

    List<String> getLogoutPages();
    /**
     * isLogoutPage and isJsmLogoutPage are separate checks; getLogoutPages returns the list of
     * logout pages as strings.
     */
    boolean isLogoutPage(final HttpServletRequestFacade requestFacade);
    boolean isJsmLogoutPage(final HttpServletRequestFacade requestFacade);

    int getDefaultApiServerPort();

    /**
     * Optional, so an installation that reports no cluster node id can return empty.
     */
    Optional<String> getClusterNodeId();

    /**
     * isNewlyCreatedUser lets the implementation treat a user created during this request
     * differently from an existing one; three checked Crowd exceptions are declared.
     */
    void optionallyUpdateUserFromRemoteDirectory(String userName, Directory crowdDirectory, boolean isNewlyCreatedUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException;

    boolean createDelegatedUser(final Directory directory, final String username);

    /**
     * Unlike createDelegatedUser, this takes a DelegatedAuthenticationDirectory and declares
     * UserNotFoundException and OperationFailedException.
     */
    void addOrUpdateLdapUser(final String userName, final DelegatedAuthenticationDirectory directory) throws UserNotFoundException, OperationFailedException;

    /**
     * Takes the Crowd model User, not the embedded API User used by most other user methods here.
     */
    void optionallyUpdateDelegatedUser(Directory directory, com.atlassian.crowd.model.user.User user);

    void optionallyAddCrowdGroups(com.atlassian.crowd.model.user.User user);

    String optionallyDecryptLdapPassword(String encrypted);
    /**
     * Overload that also receives an initialisation vector for the decryption.
     */
    String optionallyDecryptLdapPassword(String encrypted, String initVector);

    /**
     * Given a database-caching directory, returns the RemoteDirectory the implementation treats as
     * authoritative.
     */
    RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory dbCachingRemoteDirectory);
    boolean setDefaultGroups(Principal userPrincipal, Directory crowdDirectory);

    boolean isRestApi(String path);
    boolean isRestApiExcluded(String path);

    boolean isRequestFromHostApp(HttpServletRequestFacade requestFacade);
    boolean isRestPathInternalAtlassianFunctionality(HttpServletRequestFacade requestFacade);
    boolean shouldTryApiTokenAuthentication(final HttpServletRequestFacade requestFacade);
    boolean shouldValidateJwtAsResourceServer(final HttpServletRequestFacade requestFacade);

    boolean urlInAdditionalBuiltInApiRequest(HttpServletRequestFacade request);

    void invalidateSession(HttpServletResponseFacade response, HttpServletRequestFacade request);

    /**
     * Both the id and the result are Optional: an empty id, or an id with no matching directory,
     * can yield an empty result.
     */
    Optional<Directory> findJitDirectory(final Optional<Long> jitDirectoryId);

    boolean shouldCheckUserAccess();

    /**
     * Returns a boolean for whether the removal was carried out; the set names the groups to keep.
     */
    boolean removeNonIdpGroupsFromUser(final Principal userPrincipal, final Set<String> groups);

    Group getGroup(final String groupName);
    void addGroup(final String groupName);
    void addGroups(final Set<String> groupNames);
    boolean isSyncDirCompatible();
    boolean isScimRequest(final HttpServletRequestFacade requestFacade);
    /**
     * Returns a vavr List; the keys it returns are the ones accepted by getUserProfileValue and
     * setUserProfileValue.
     */
    io.vavr.collection.List<String> getUserProfileKeys();
    String getUserProfileValue(final String username, final String key);
    void setUserProfileValue(final String username, final String key, final String value);
    /**
     * The picture is read from a path given by the caller; filename and metaData describe it.
     */
    void setUserProfilePicture(final String username, final String filename, final byte[] metaData, final Path pictureInTmpPath);
    /**
     * Two variants for two input types: embedded Users, or CrowdUserWrapper objects for Velocity
     * templates; both return a String-to-String map.
     */
    Map<String, String> getUsersProfilePicture(final List<User> users);
    Map<String, String> getUsersProfilePictureForVelocity(final List<CrowdUserWrapper> users);
    boolean supportsAvatars(final ApplicationProperties applicationProperties);

    boolean isJiraCrowdRequest(final HttpServletRequestFacade requestFacade);

    /**
     * Setters for configuration managers, so the implementation can read identity-provider and
     * resource-server settings after it is built.
     */
    void setIdpConfManager(final IdpConfManager idpConfManager);
    void setResourceServerConfManager(final ResourceServerConfManager resourceServerConfManager);

    InactiveUserCleaner getInactiveUserCleaner();
    /**
     * Cleanup state is kept as two parallel slots, one for user cleanup and one for Jsm cleanup,
     * each with a status and a last run id, read and written through these getters and setters.
     */
    InactiveUserCleaner.CleanupStatus getJsmCleanupExecuteStatus();
    InactiveUserCleaner.CleanupStatus getUserCleanupExecuteStatus();
    void setUserCleanupExecuteStatus(final InactiveUserCleaner.CleanupStatus executeStatus);
    void setJsmCleanupExecuteStatus(final InactiveUserCleaner.CleanupStatus executeStatus);
    /**
     * Combines the users read from the database with an external-id map keyed by name, and returns
     * a String-to-String map.
     */
    Map<String, String> mapNameToExternalId(final List<User> usersFromDB, final Map<String, String> externalIdByName);
    String getUserCleanupLastRunId();
    String getJsmCleanupLastRunId();
    void setUserCleanupLastRunId(final String lastRunId);
    void setJsmCleanupLastRunId(final String lastRunId);
    boolean isJsmUser(String user);

    Set<Group> getJSMGroups();
    String getLicenseEndpoint();
    boolean sendToDashboardAfterLogin();

    void hasUsedTraditionalLogin(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade);
    void notLoginRequest(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade);

    boolean isProductInReadOnlyMode();

    /**
     * Receives the SCIM configuration state together with the tenant configurations as a vavr
     * List.
     */
    void readUsersIntoCache(final ScimConfManager.ScimConfigState state, final io.vavr.collection.List<ScimTenantConfig> tenantConfigs);

    boolean isEditAccountGetRequest(HttpServletRequestFacade requestFacade);
    boolean isAdminEditAccountGetRequest(HttpServletRequestFacade requestFacade);
    boolean isEditAccountPostRequest(HttpServletRequestFacade requestFacade);
    boolean isAdminEditAccountPostRequest(HttpServletRequestFacade requestFacade);
    String getEditAccountName(HttpServletRequestFacade requestFacade);
    String getEditAccountEmail(HttpServletRequestFacade httpServletRequest);
    /**
     * Needs the caller's UserManager to resolve the UserProfile of the account being edited.
     */
    UserProfile getEditAccountUser(final UserManager userManager, HttpServletRequestFacade requestFacade);

    String getDatabaseUrl();

    boolean isLdapPasswordCaptureRequest(final HttpServletRequestFacade requestFacade);
    void storeLdapPassword(final HttpServletRequestFacade requestFacade);

    boolean isJsmLoginPage(final HttpServletRequestFacade request);
    /**
     * Returns an array of parameter names, unlike getTargetParameterName, which returns a single
     * name.
     */
    String[] getTargetUrlParameters();
    boolean shouldUseLegacyLoginExperience();
    boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion();

    /**
     * The platform is returned as an int, not as the string platform id that HostAppFactory
     * switches on.
     */
    int getCurrentPlatform();
    String getDefaultLicenseGroup();
    boolean shouldIncludeContextPathInWebResource();

    boolean shouldDoKerberosForURL(HttpServletRequestFacade requestFacade);

    boolean isDefaultRestEndpointForAuthentication(HttpServletRequestFacade requestFacade);

    boolean isRestPasswordLoginEndpoint(HttpServletRequestFacade requestFacade);

    boolean shouldAvoidKerberosDueToLogout(HttpServletRequestFacade requestFacade);

    boolean doesUserHaveApplicationLicense(final String username);

    String getTargetAfterRedirect(HttpServletRequestFacade request);

    void deleteIdpSessionDataCookie(final HttpServletRequestFacade requestFacade, final HttpServletResponseFacade responseFacade);

    boolean shouldCacheBodyRequest(final HttpServletRequestFacade requestFacade);

    boolean isUpgradeWarningPage(HttpServletRequestFacade requestFacade);
}
