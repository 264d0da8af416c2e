/*
 * Adapts the shared cleanup and login logic of DefaultCleanupHostApp to Jira. It recognizes Jira
 * and service desk login, logout and comment URLs, decrypts LDAP directory passwords with Jira's
 * own encryptor, records logins in Jira's LoginStore and reports license and application role
 * data. Jira internals are reached through reflection set up once in the constructor and kept in
 * final fields. The JSM cleanup path runs through jsmCleanup, getApplicationUsers and
 * getUsersToJSMClean, which finds users with no recent comments or changes on service desk issues;
 * each such user goes back to the injected cleaner before a result is saved.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleAdminService;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.crowd.embedded.ofbiz.OfBizUser;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.MultiProductLicenseDetails;
import com.atlassian.sal.api.license.ProductLicense;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.UnifiedLicenseInfo;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.CleanupRuleDTOV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.RunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserSummary;
import org.obredor.atlaskerb.usercleanup.BreakException;
import org.obredor.atlaskerb.usercleanup.CleanupStatus;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Registered as a Jira component, so Spring supplies the constructor arguments and calls the
 * autowired setters; applicationRoleManager, the license services and the cleaner stay null until
 * those setters have run.
 */
@JiraComponent
public class JiraCleanupHostApp<U extends UserCleanupResultV1> extends DefaultCleanupHostApp<U> {

    /**
     * Regular expression matched against the whole internal path, so
     * /rest/api/2/issue/ABC-1/comment matches but /rest/api/2/issue/ABC-1/comment/10 does not; the
     * .* spans any issue key or id.
     */
    private static final String COMMENT_REST_URL = "/rest/api/2/issue/.*/comment";
    /**
     * Compared by prefix, so a query string or anything else after AddComment.jspa still counts as
     * a comment post.
     */
    private static final String COMMENT_POST_URL = "/secure/AddComment.jspa";

    /**
     * Reflective handle to LoginStore.recordLoginAttempt, resolved in the constructor; null when
     * Jira's classes could not be loaded, which turns registerSuccessfulLoginInLoginStore into a
     * no-op.
     */
    private final Method recordLoginMethod;
    /**
     * LoginStore instance the reflective method is invoked on, fetched through ComponentLocator
     * once a signature was found.
     */
    private final Object loginComponent;
    /**
     * Static ApplicationUsers.from(User), used to convert a crowd user before recording a login;
     * only set when recordLoginAttempt takes an ApplicationUser.
     */
    private final Method fromUser;

    /**
     * Package-visible and filled by the parameterless autowired setter below;
     * hasJiraSoftwareAccess, hasJiraServiceDeskAccess and getUserApplicationRoles read it, so it
     * is null until Spring has called that setter.
     */
    ApplicationRoleManager applicationRoleManager;
    /**
     * Taken from ComponentAccessor in the constructor and used by most user lookups by name in
     * this class.
     */
    private final UserManager userManager;

    public UserManager getUserManager() {
        return userManager;
    }

    @Autowired
    public void setApplicationRoleManager() {
        this.applicationRoleManager = ComponentLocator.getComponent(ApplicationRoleManager.class);
    }

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * True when the loaded recordLoginAttempt takes an ApplicationUser, so the principal must
     * first be converted with fromUser; false for the signature that takes a crowd User directly.
     */
    private boolean useApplicationUser;

    @JiraImport
    private ApplicationRoleAdminService applicationRoleAdminService;

    @JiraImport
    LicenseCountService licenseCountService;

    @Autowired
    public void setLicenseCountService(LicenseCountService licenseCountService) {
        this.licenseCountService = licenseCountService;
    }

    @JiraImport
    private LicenseHandler licenseHandler;

    @Autowired
    public void setLicenseHandler(LicenseHandler licenseHandler) {
        this.licenseHandler = licenseHandler;
    }

    @Autowired
    public void setApplicationRoleAdminService(ApplicationRoleAdminService applicationRoleAdminService) {
        this.applicationRoleAdminService = applicationRoleAdminService;
    }

    /**
     * Jira's BeforeUserAuthenticate event class, loaded reflectively in the constructor; stays
     * null if an earlier class load fails or this class is absent.
     */
    private Class<?> beforeUserAuthenticateClass = null;

    /**
     * Passes the shared services to the parent, then resolves Jira's login store by reflection;
     * any failure is logged once and leaves the reflective fields null instead of failing
     * component creation.
     */
    public JiraCleanupHostApp(@ComponentImport TransactionTemplate transactionTemplate,
                              ApplicationProperties applicationProperties,
                              @ComponentImport AuthenticationListener authenticationListener,
                              @ComponentImport EventPublisher eventPublisher,
                              @ComponentImport AuthenticationController authenticationController,
                              @ComponentImport CrowdDirectoryService crowdDirectoryService,
                              @ComponentImport CrowdService crowdService,
                              KerbConfManager kerbConfManager,
                              JsonWrapper jsonWrapper
    ) {
        super(
            transactionTemplate,
            applicationProperties,
            authenticationListener,
            eventPublisher,
            authenticationController,
            crowdDirectoryService,
            crowdService,
            kerbConfManager,
            jsonWrapper
        );


        // Locals collect the reflective results so the final fields are assigned exactly once
        // after the try, whatever part of it succeeded.
        Method recordLoginMethod = null;
        Object loginComponent = null;

        Method fromUser = null;
        this.userManager = ComponentAccessor.getUserManager();

        try {
            // Jira's core classes are loaded through the parent of this class's loader; when that
            // parent is null the block is skipped and the reflective fields stay null without any
            // warning.
            ClassLoader ccl = getClass().getClassLoader().getParent();
            if (ccl != null) {
                Class<?> loginStoreClass = ccl.loadClass("com.atlassian.jira.security.login.LoginStore");
                Class<?> applicationUserClass = ccl.loadClass("com.atlassian.jira.user.ApplicationUser");
                Class<?> applicationUsersClass = ccl.loadClass("com.atlassian.jira.user.ApplicationUsers");
                Class<?> crowdEmbeddedUserClass = User.class;
                // Loaded before the recordLoginAttempt lookups, so it is kept even if a later
                // lookup throws; if this class is missing, the outer catch also disables login
                // recording.
                beforeUserAuthenticateClass = ccl.loadClass("com.atlassian.jira.event.user.BeforeUserAuthenticate");
                try {
                    // The ApplicationUser signature is tried first; a NoSuchMethodException falls
                    // through to the crowd User signature, and if that lookup also fails the outer
                    // catch handles it.
                    recordLoginMethod =
                            loginStoreClass.getMethod("recordLoginAttempt", applicationUserClass, boolean.class);
                    useApplicationUser = true;
                    // A NoSuchMethodException here is caught by the same inner catch, which then
                    // switches to the crowd User signature; that branch never sets fromUser, so it
                    // stays null there.
                    fromUser = applicationUsersClass.getMethod("from", User.class);
                } catch (NoSuchMethodException e) {
                    recordLoginMethod =
                            loginStoreClass.getMethod("recordLoginAttempt", crowdEmbeddedUserClass, boolean.class);
                    useApplicationUser = false;
                }
                // A null component keeps login recording disabled just like a missing method.
                loginComponent = ComponentLocator.getComponent(loginStoreClass);

            }
        } catch (Exception e) {
            // Only a warning: the component still starts, with login count and time tracking off.
            log.warn("Could not load JIRA LoginStore. Login count / time update disabled", e);
        }
        this.recordLoginMethod = recordLoginMethod;
        this.loginComponent = loginComponent;
        this.fromUser = fromUser;

    }

    /**
     * Matches only the bare context root with its trailing slash, e.g. /jira/ when the context
     * path is /jira; a request for /jira without the slash does not match.
     */
    private boolean isRootRequest(HttpServletRequestFacade req) {
        return req.getRequestURI().equals(req.getContextPath() + '/');
    }

    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive, so JIRA and jira both select this host app; a null product never
        // matches.
        return StringUtils.equalsIgnoreCase("jira", product);
    }

    @Override
    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequestFacade req) {
        // Issue view exports under /sr/jira.issueviews count as an extra built-in API path; the
        // prefix test tolerates a null path through StringUtils.
        return StringUtils.startsWith(HttpUrlUtils.getInternalPath(req), "/sr/jira.issueviews");
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
        // Any one condition suffices. The JSM login page counts only when Kerberos for JSM is
        // enabled and the request is not a service desk logout, so a logout on that page is never
        // treated as a login form; the comment endpoints count only when user details in comments
        // are enabled.
        String requestUri = HttpUrlUtils.getInternalPath(req);
        return (
                isMainLoginPage(req) ||
                        requestUri.equalsIgnoreCase(getDashboardLoginPage()) ||
                        requestUri.equals("/Dashboard.jspa") || // not sure if this is necessary, actually
                        requestUri.equals("/secure/MyJiraHome.jspa") || // not sure if this is necessary, actually
                        requestUri.equals("/secure/") ||
                        isRootRequest(req) ||
                        (kerbConfManager.isKerberosJsmEnabled() && isJSMLoginPage(req) && !isServiceDeskLogout(req)) ||
                        (kerbConfManager.isUserdetailsInCommentsEnabled() && (requestUri.matches(COMMENT_REST_URL) || requestUri.startsWith(COMMENT_POST_URL)))
        );
    }


    @Override
    public boolean isMainLoginPage(HttpServletRequestFacade request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        // Exact, case-sensitive comparison with /login.jsp, or any service desk customer login
        // path such as /servicedesk/customer/portal/2/user/login.
        return internalPath.equals(getLoginPage()) || isJSMLoginPage(internalPath);
    }


    @Override
    public boolean isServiceDeskLogout(HttpServletRequestFacade r) {
        // A service desk logout is either the customer login page with logout=true or the
        // dedicated logout path; logout=TRUE does not match because the parameter comparison is
        // case-sensitive.
        return (isJSMLoginPage(r) && StringUtils.equals(r.getParameter("logout"), "true")) ||
                HttpUrlUtils.getInternalPath(r).equals("/servicedesk/customer/user/logout");
    }

    private boolean isGadgetLoginRequest(HttpServletRequestFacade req, String r) {
        // All three must hold: a /rest/gadget/ prefix, a /login suffix and the POST method; a GET
        // to the same path returns false.
        return r.startsWith("/rest/gadget/") && r.endsWith("/login") && "POST".equals(req.getMethod());
    }

    private boolean isForwardedServiceDesk(HttpServletRequestFacade req) {
        // The servlet container sets this attribute only on a forwarded request, so a direct
        // request returns false here.
        String forwardedUri = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (forwardedUri == null) return false;

        // Strips the context path by its length from the original URI before the test, so the
        // forwarded URI is expected to begin with the context path.
        return isJSMLoginPage(forwardedUri.substring(req.getContextPath().length()));
    }

    public static boolean isJSMLoginPage(HttpServletRequestFacade req) {
        return isJSMLoginPage(HttpUrlUtils.getInternalPath(req));
    }

    public static boolean isJSMLoginPage(String requestPath) {
        // A path qualifies when it sits under /servicedesk/customer/ and ends in /user/login, e.g.
        // /servicedesk/customer/portal/3/user/login; a path ending in /user/logout does not.
        return (requestPath.startsWith("/servicedesk/customer/") &&
                requestPath.endsWith("/user/login"))
                || requestPath.equals("/servicedesk/customer/user/login");
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        // Only values marked as encrypted go through Jira's encryptor, loaded by class name; if
        // decryption yields no value the marked input comes back unchanged, and unmarked values
        // are left to the parent's handling.
        if (CryptoUtils.secretIndicatesEncryptedValue(ldapPasswordParameter)) {
            String encryptorClassName = "com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor";
            String componentManagerClassName = "com.atlassian.jira.component.pico.ComponentManager";
            return (String) decryptLdapPassword(ldapPasswordParameter, encryptorClassName, componentManagerClassName)
                    .getOrElse(ldapPasswordParameter);
        }
        return super.optionallyDecryptLdapPassword(ldapPasswordParameter);
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
        // Takes the directory the parent resolves and rewrites its attributes so that
        // ldap.password holds the decrypted value; all other attributes are copied unchanged.
        RemoteDirectory authoritativeDirectory = super.getAuthorativeDirectory(directoryInstance);
        try {
            // The lookups throw NoSuchMethodException when the runtime class lacks getKeys or
            // getValue(String); that case and any later failure are only logged, and the directory
            // is returned without the rewrite.
            Method getKeysMethod = authoritativeDirectory.getClass().getMethod("getKeys");
            getKeysMethod.setAccessible(true);
            Method getValueMethod = authoritativeDirectory.getClass().getMethod("getValue", String.class);
            getValueMethod.setAccessible(true);

            // Copy all attributes, replacing the LDAP password with its decrypted value
            Map<String, String> updatedAttributes = new HashMap<>();
            for (String key : authoritativeDirectory.getKeys()) {
                String value = authoritativeDirectory.getValue(key);
                if ("ldap.password".equals(key)) {
                    value = optionallyDecryptLdapPassword(value);
                }
                updatedAttributes.put(key, value);
            }
            // The full map is written back in one call, after every key has been read.
            authoritativeDirectory.setAttributes(updatedAttributes);
        } catch (NoSuchMethodException e) {
            log.warn("Problem getting 'ldap.password' from RemoteDirectory");
        } catch (Exception e) {
            log.warn("Problem decrypting 'ldap.password' from RemoteDirectory");
        }
        return authoritativeDirectory;
    }

    private void publishBeforeUserAuthenticateEvent(Principal user, HttpSession session) {
        // Publishing is gated on the Jira version first; before 8.22 the event is skipped without
        // any log entry.
        if (hasBeforeUserAuthenticateSupport()) {
            try {
                if (beforeUserAuthenticateClass != null) {
                    Constructor<?>[] constructors = beforeUserAuthenticateClass.getConstructors();
                    // Uses the first public constructor and passes only the user name, so the
                    // event class must expose a single-string constructor first; a mismatch throws
                    // and is logged as a warning.
                    Object event = constructors[0].newInstance(user.getName());
                    eventPublisher.publish(event);
                } else {
                    log.warn("Could not load beforeUserAuthenticateClass");
                }
            } catch (Exception e) {
                log.warn("Unable to publish BeforeUserAuthenticate event during Jira login", e);
            }
        }
    }

    private void registerSuccessfulLoginInLoginStore(Principal user) {
        // Both reflective pieces must exist; otherwise the login is silently not recorded.
        if (recordLoginMethod != null && loginComponent != null) {
            try {
                Object applicationUser;
                if (useApplicationUser && fromUser != null) {
                    // ApplicationUsers.from is static, so it is invoked with a null target; a
                    // principal that is not a crowd User makes the reflective call throw, which
                    // the catch below only logs.
                    applicationUser = fromUser.invoke(null, user);
                } else {
                    applicationUser = user;
                }
                // The true argument records the attempt as successful.
                recordLoginMethod.invoke(loginComponent, applicationUser, true);
            } catch (Exception e) {
                log.warn("Failed invoking JIRA LoginStore.recordLoginAttempt with the following exception {}",
                        e.getMessage());
            }
        }
    }


    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.jira.security.login.JiraSeraphAuthenticator";
    }


    @Override
    public String getLoginPage() {
        return "/login.jsp";
    }

    /**
     * Compared case-insensitively in isPageWithLoginForm, unlike the other fixed Jira paths there.
     */
    public static String getDashboardLoginPage() {
        return "/secure/Dashboard.jspa";
    }

    @Override
    public String getLogoutPage() {
        return "/secure/Logout!default.jspa";
    }

    @Override
    public boolean isLogoutPage(HttpServletRequestFacade req) {
        String requestPath = HttpUrlUtils.getInternalPath(req);
        // Both sides drop !default and the request also loses its query string, so
        // /secure/Logout.jspa, /secure/Logout!default.jspa and /secure/logout.jspa?atl_token=x all
        // match; service desk logouts count too.
        String requestPage = HttpUrlUtils.stripQueryStringFromInternalPath(requestPath).replaceAll("!default", "");
        return getLogoutPage().replaceAll("!default", "").equalsIgnoreCase(requestPage)
                || isServiceDeskLogout(req);
    }

    @Override
    public String getDefaultAdminGroupName() {
        // Returns the name only when a group with exactly that name exists; null otherwise, so
        // callers must handle a missing default.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("jira-administrators"))) {
            return "jira-administrators";
        }
        return null;
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
        // Every user in the batch must be an OfBizUser or the cast throws ClassCastException;
        // entries go into the caller's map, which is returned, and a later duplicate name
        // overwrites an earlier one.
        userBatch.forEach(user -> userData.put(user.getName(), ((OfBizUser) user).getExternalId()));
        return userData;
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Returns the raw millisecond timestamp Jira stores under login.lastLoginMillis as a
        // string; parsing is left to the caller.
        return user.getValue("login.lastLoginMillis");
    }


    @Override
    public U jsmCleanup(InactiveUserCleaner<UserCleanupResultV1> inactiveUserCleaner, String currentUserName, RunAttributes runAttributes, CleanupRuleDTOV1 cleanupRule, DateTime inactivityCutoffTimestamp, SearchRestriction searchRestriction, String dryRunString, String runId) throws ConfigurationException, UnsupportedOperationException {
        // Works on the cleaner injected through setInactiveUserCleaner: the rule is validated
        // first, then every user matching the restriction is loaded with no size limit (-1) before
        // filtering.
        this.inactiveUserCleaner.controlCleanupConfiguration(cleanupRule, runAttributes,false);
        Iterable<User> users = this.inactiveUserCleaner
                .searchUsersBasedOnRemoveGroup(false,null,searchRestriction,-1);
        List<String> directoryExclusionList = this.inactiveUserCleaner.getDirectoryExclusionList(cleanupRule);
        List<Long> cleanableDirectoryIds = this.inactiveUserCleaner
                .getCleanableDirectoryIds(cleanupRule, directoryExclusionList);
        // Whitelisted names are removed before the activity search, so they never reach
        // optionallyCleanupUser.
        List<ApplicationUser> userList = getApplicationUsers(this.inactiveUserCleaner,users, cleanupRule);
        ArrayList<UserSummary> affectedUsersList = new ArrayList<>();

        // All directories are loaded once and reused for the per-user directory lookup and
        // exclusion checks.
        List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();

        // The rule's inactivity threshold in days becomes the JQL window, and only service desk
        // role group members with no comment or change in that window come back.
        try {

            // find inactive users in JSM
            List<ApplicationUser> inactiveUsers = getUsersToJSMClean(currentUserName,
                    cleanupRule.getDaysInactiveThreshold(),
                    userList
            );

            for (ApplicationUser inactiveUser: inactiveUsers) {
                // The status is polled before each user, so a cancellation stops the run between
                // users; users already handled stay in affectedUsersList and are still saved
                // below.
                if (getJsmCleanupExecuteStatus() == CleanupStatus.NOT_RUN) {
                    throw new BreakException();
                }
                // get() throws NoSuchElementException when no loaded directory has the user's
                // directory id, which aborts the whole run.
                Directory inactiveUserDir = allDirectories
                        .stream()
                        .filter(directory -> directory.getId() == inactiveUser.getDirectoryId())
                        .findFirst()
                        .get();
                // Eligibility depends on the cleanable and excluded directory ids; the last
                // argument below tells the cleaner whether the user's directory is cleanable.
                if (this.inactiveUserCleaner.isUserEligibleForJSMCleanup(
                        inactiveUser.getDirectoryId(),
                        cleanableDirectoryIds,
                        this.inactiveUserCleaner.getExcludedDirectoryIds(allDirectories, directoryExclusionList)
                )) {
                    // The crowd user is read again by directory id and name, so the cleaner gets
                    // the directory-level record rather than the ApplicationUser.
                    this.inactiveUserCleaner.optionallyCleanupUser(dryRunString, runAttributes, cleanupRule, affectedUsersList,
                            getDirectoryManager().findUserByName(
                                    inactiveUserDir.getId(), inactiveUser.getName()), inactiveUserDir,
                            cleanableDirectoryIds.contains(inactiveUser.getDirectoryId()));
                }
            }
        } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
            // Crowd lookup failures are rethrown unchecked, so no result is saved for that run.
            throw new RuntimeException(e);
        } catch (BreakException e) {
            // Cancellation is not an error: it is logged with the count so far and falls through
            // to saving a partial result.
            log.warn(
                    "Jsm license cleanup: Cleanup process was cancelled mid run. " +
                    affectedUsersList.size() + " users were affected before cancel. " +
                    "You can find complete list of affected users in the jsm cleanup log directory"
            );
        }
        // The result is saved under CleanupMode.JSM; the cast to U is unchecked.
        return (U) this.inactiveUserCleaner.createAndSaveUserCleanupResult(runAttributes,
                affectedUsersList, inactivityCutoffTimestamp, runId, cleanupRule, CleanupMode.JSM);
    }

    public List<ApplicationUser> getApplicationUsers(InactiveUserCleaner<U> inactiveUserCleaner, Iterable<User> users, CleanupRuleDTOV1 cleanupRule){
        // Whitelist membership is by exact user name; each remaining name is resolved through
        // userManager, and the output keeps the order of the input iterable.
        Set<String> whitelistedUserNames = inactiveUserCleaner
                .getWhitelistedUserNames(cleanupRule);

        List<ApplicationUser> userList = new ArrayList<>();
        users.forEach(
                (user) -> {
                    if (!whitelistedUserNames.contains( user.getName())) {
                        ApplicationUser applicationUser = getApplicationUser(user.getName());
                        userList.add(applicationUser);
                    }
                }
        );
        return userList;
    }

    public boolean hasBeforeUserAuthenticateSupport() {
        // Example: 8.21 gives false, while 8.22 and 9.0 give true; an unreadable major part gives
        // false, and a major of 8 with an unreadable minor also gives false.
        Version version = new Version(applicationProperties.getVersion());
        boolean isJiraVersion8 = version.getMajor().map(m -> m == 8).getOrElse(false);
        boolean isJiraHigherThan8 = version.getMajor().map(m -> m > 8).getOrElse(false);
        boolean isJiraMinor22OrHigher = version.getMinor().map(m -> m >= 22).getOrElse(false);
        return isJiraHigherThan8 || (isJiraVersion8 && isJiraMinor22OrHigher);
    }

    @Override
    public UnifiedLicenseInfo getLicenseSize() {
        UnifiedLicenseInfo unifiedLicenseInfo = new UnifiedLicenseInfo();
        // The billable user count comes straight from Jira's license count service.
        int totalBillableUsers = licenseCountService.totalBillableUsers();
        unifiedLicenseInfo.setTotalBillableUsers(totalBillableUsers);

        Collection<MultiProductLicenseDetails> results = licenseHandler.getAllProductLicenses();
        // Each license overwrites this value, so the result comes from the last product license
        // iterated, with -1 meaning unlimited: licenses of 500 users and then an unlimited one
        // give -1, the reverse order gives 500, and no licenses leave 0.
        int maximumNumberOfUsers = 0;
        Iterator<MultiProductLicenseDetails> iterator = results.iterator();

        while (iterator.hasNext()) {
            MultiProductLicenseDetails details = iterator.next();
            Set<ProductLicense> productLicenses = details.getProductLicenses();
            for (ProductLicense license : productLicenses) {
                if (!license.isUnlimitedNumberOfUsers()) {
                    maximumNumberOfUsers = license.getNumberOfUsers();
                } else {
                    maximumNumberOfUsers = -1;
                }
            }

        }
        unifiedLicenseInfo.setMaximumNumberOfUsers(maximumNumberOfUsers);
        return unifiedLicenseInfo;
    }


    /**
     * A null principal or an unknown user name gives false before any role check; the role key is
     * built from its string name.
     */
    public boolean hasJiraSoftwareAccess(Principal user) {
        ApplicationUser applicationUser = toApplicationUser(user);
        if (applicationUser == null) return false;
        ApplicationKey jiraSoftwareKey = (ApplicationKey.valueOf("jira-software"));
        return applicationRoleManager.userHasRole(applicationUser, jiraSoftwareKey);
    }

    /**
     * Same checks as hasJiraSoftwareAccess, against the jira-servicedesk application key.
     */
    public boolean hasJiraServiceDeskAccess(Principal user) {
        ApplicationUser applicationUser = toApplicationUser(user);
        if (applicationUser == null) return false;
        ApplicationKey jiraServiceDeskKey = ApplicationKey.valueOf("jira-servicedesk");
        return applicationRoleManager.userHasRole(applicationUser, jiraServiceDeskKey);
    }

    private ApplicationUser toApplicationUser(Principal user) {
        // Null for a null principal; otherwise a lookup by name, which also yields null when no
        // such user exists.
        return user != null ? getUserManager().getUserByName(user.getName()) : null;
    }

    @Override
    public Set<String> getUserApplicationRoles(Principal user) {
        // Collects the names of the license roles the user occupies; equal names collapse into one
        // entry of the set.
        ApplicationUser applicationUser = toApplicationUser(user);
        return applicationRoleManager
                .getOccupiedLicenseRolesForUser(applicationUser)
                .stream()
                .map(ApplicationRole::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Tells whether a user name has global admin permission or any application role by wrapping
     * the bare name in a minimal ApplicationUser; call invoke() before reading the getters, since
     * both flags are false until then.
     */
    public static class CanUseStatus {
        private final ApplicationUser user;
        private boolean hasGlobalAdminPermission;
        private boolean hasAnyRole;

        public CanUseStatus(String username) {
            this.user = createApplicationUser(username);
        }

        private ApplicationUser createApplicationUser(String userName) {
            // Only key and name carry the user name; the directory id is 0, the user counts as
            // active, and email, display name, directory user and id are null, so checks that need
            // those fields see no real data.
            return new ApplicationUser() {
                @Override
                public String getKey() {
                    return userName;
                }

                public String getUsername() {
                    return userName;
                }

                @Override
                public String getName() {
                    return userName;
                }

                @Override
                public long getDirectoryId() {
                    return 0;
                }

                public boolean isActive() {
                    return true;
                }

                public String getEmailAddress() {
                    return null;
                }

                public String getDisplayName() {
                    return null;
                }

                public User getDirectoryUser() {
                    return null;
                }

                public Long getId() {
                    return null;
                }
            };
        }

        public boolean hasGlobalAdminPermission() {
            return hasGlobalAdminPermission;
        }

        public boolean hasAnyRole() {
            return hasAnyRole;
        }

        public CanUseStatus invoke() {

            // The thread's context class loader is swapped to Jira's for the checks and restored
            // in finally, even when a check throws.
            Thread ct = Thread.currentThread();
            ClassLoader oldCcl = ct.getContextClassLoader();
            try {
                GlobalPermissionManager globalPermissionManager =
                        (GlobalPermissionManager) ComponentLocator.getComponent(GlobalPermissionManager.class);

                // Run the permission checks with the class loader Jira itself uses
                ct.setContextClassLoader(GlobalPermissionManager.class.getClassLoader());
                hasGlobalAdminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
                ApplicationRoleManager applicationRoleManager =
                        (ApplicationRoleManager) ComponentLocator.getComponent(ApplicationRoleManager.class);
                // Checked even when the user is already an admin; both results stay on this
                // object, which invoke returns so the getters can be chained.
                hasAnyRole = applicationRoleManager.hasAnyRole(user);
            } finally {
                ct.setContextClassLoader(oldCcl);
            }
            return this;
        }
    }


    @Override
    public boolean isJSMUser(String username) {
        // Unknown names give false; otherwise the answer is Jira's canUseApplication for the
        // service desk application key.
        ApplicationUser user = userManager.getUserByName(username);
        if (user == null) return false;
        ApplicationAuthorizationService authService = (ApplicationAuthorizationService) ComponentAccessor.getComponent(ApplicationAuthorizationService.class);
        return authService.canUseApplication(user, ApplicationKeys.SERVICE_DESK);
    }

    @Override
    public Set<Group> getJSMGroups() {
        // Returns the groups of the first role whose key is the service desk key, or an empty
        // mutable set when no such role is defined.
        ApplicationRoleManager applicationRoleManager =
                (ApplicationRoleManager) ComponentAccessor.getComponent(ApplicationRoleManager.class);
        for (ApplicationRole role : applicationRoleManager.getRoles()) {
            if (ApplicationKeys.SERVICE_DESK.equals(role.getKey())) {
                   Set<Group> groups = role.getGroups();
                   return groups;
            }
        }
        return new HashSet<>();
    }


    /**
     * Gets Users that are eligible to be JSM cleaned according to the JSM cleanup
     *
     * @param currentUsername
     * @param updatedDaysSince
     * @param unfilteredUsers
     */
    public List<ApplicationUser> getUsersToJSMClean(String currentUsername, int updatedDaysSince, List<ApplicationUser> unfilteredUsers) {
        // Days-only window with the role filter on; delegates with zero hours.
        return getUsersToJSMClean(currentUsername, updatedDaysSince, 0, unfilteredUsers, true);
    }

    /**
     * Gets Users that are eligible to be JSM cleaned according to the JSM cleanup
     *
     * @param currentUsername
     * @param updatedDaysSince
     * @param updatedHoursSince
     * @param unfilteredUsers
     */
    public List<ApplicationUser> getUsersToJSMClean(String currentUsername, int updatedDaysSince, int updatedHoursSince, List<ApplicationUser> unfilteredUsers) {
        // Keeps the role filter on and passes the hour offset through.
        return getUsersToJSMClean(currentUsername, updatedDaysSince, updatedHoursSince, unfilteredUsers, true);
    }

    /**
     * Gets Users that are eligible to be JSM cleaned according to the JSM cleanup
     * @param currentUsername
     * @param updatedDaysSince
     * @param unfilteredUsers
     * @param filterForJsmRoles
     */
    public List<ApplicationUser> getUsersToJSMClean(String currentUsername, int updatedDaysSince, List<ApplicationUser> unfilteredUsers, boolean filterForJsmRoles) {
        // Days-only window, with the caller choosing whether to restrict results to service desk
        // role members.
        return getUsersToJSMClean(currentUsername, updatedDaysSince, 0, unfilteredUsers, filterForJsmRoles);
    }


    /**
     * Builds a JQL relative date: whole days stay in days, e.g. (30, 0) gives -30d, but any hours
     * switch the whole span to hours, e.g. (1, 6) gives -30h.
     */
    private static String jqlRelativeDuration(int days, int hours) {
        if (hours == 0) {
            return String.format("-%dd", days);
        } else {
            return String.format("-%dh", days * 24 + hours);
        }
    }

    /**
     * The same window as an absolute instant counted back from now, used to limit comments and
     * change histories to the period the JQL covers.
     */
    private static Date searchAfterDate(int days, int hours) {
        return new DateTime().minusDays(days).minusHours(hours).toDate();
    }


    /**
     * Gets Users that are eligible to be JSM cleaned according to the JSM cleanup
     *
     * @param currentUsername
     * @param updatedDaysSince
     * @param updatedHoursSince
     * @param unfilteredUsers
     * @param filterForJsmRoles
     * @return the inactive users, or null if the issue search gave no result
     */
    public List<ApplicationUser> getUsersToJSMClean(String currentUsername, int updatedDaysSince, int updatedHoursSince, List<ApplicationUser> unfilteredUsers, boolean filterForJsmRoles) {
        // Searches run as currentUser, so only issues, comments and histories visible to that user
        // count as activity.
        ApplicationUser currentUser = this.userManager.getUserByName(currentUsername);
        SearchService searchService = (SearchService) ComponentAccessor.getComponent(SearchService.class);
        JqlQueryParser jqlQueryParser = (JqlQueryParser) ComponentAccessor.getComponent(JqlQueryParser.class);
        ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
        CommentManager commentManager = ComponentAccessor.getCommentManager();
        UserManager userManager = ComponentAccessor.getUserManager();

        // The issue search covers every project; the service desk filter is applied to the results
        // afterwards.
        String issuesJqlQuery = "updated >= " + jqlRelativeDuration(updatedDaysSince, updatedHoursSince);
        Date searchAfterDate = searchAfterDate(updatedDaysSince, updatedHoursSince);

        List<Issue> issues;

        // preCall and postCall bracket the search so Jira's thread-local state is set up and
        // cleared even when parsing or searching throws.
        JiraThreadLocalUtils.preCall();
        try {
            // The unlimited pager filter loads every matching issue into one list.
            issues = searchService.search(currentUser, jqlQueryParser.parseQuery(issuesJqlQuery), PagerFilter.getUnlimitedFilter()).getResults();
        } catch (SearchException | JqlParseException e) {
            // let it fail instead of dismissing the exception
            throw new RuntimeException("Problem in getUsersToJSMClean", e);
        } finally {
            JiraThreadLocalUtils.postCall();
        }

        if (issues == null) {
            // A null search result is passed on as null rather than as an empty list.
            return null;
        }
        // Keeps only issues whose project type key is service_desk; issues without a project are
        // dropped.
        issues = issues.stream().filter(issue -> issue.getProjectObject() != null &&
                issue.getProjectObject().getProjectTypeKey().getKey().equals("service_desk")).collect(Collectors.toList());

        ArrayList<Comment> comments = new ArrayList<>();
        for(Issue i : issues) {
            // Comments since the cutoff on each kept issue count as activity of their author.
            comments.addAll(commentManager.getCommentsForUserSince(i, currentUser, searchAfterDate));
        }

        ArrayList<ChangeHistory> issueChanges = new ArrayList<>();
        for (Issue i : issues) {
            // Change histories since the cutoff count as activity of their author key too.
            issueChanges.addAll(changeHistoryManager.getChangeHistoriesSince(i, searchAfterDate));
        }

        // Keyed by user key, so an author with many comments or changes appears once.
        Map<String, ApplicationUser> activeUsers = new HashMap<>();

        for(Comment c : comments) {
            if (c.getAuthorApplicationUser() == null) {
                // Comments without an application user author are skipped.
                continue;
            }
            String key = c.getAuthorApplicationUser().getKey();
            activeUsers.put(key, userManager.getUserByKey(key));
        }

        for (ChangeHistory c: issueChanges) {
            String key = c.getAuthorKey();
            activeUsers.put(key, userManager.getUserByKey(key));
        }

        // Role groups are loaded only when the role filter is on; otherwise the set stays empty.
        Set<Group> jsmGroups = new HashSet<>();
        if (filterForJsmRoles) {
            jsmGroups = getJSMGroups();
        }

        List<ApplicationUser> usersInactiveInJsm = new ArrayList<>();

        if (filterForJsmRoles) {
            GroupManager groupManager = ComponentAccessor.getGroupManager();
            // Members of all service desk role groups, keyed by user key so a user in several
            // groups is kept once.
            Map<String, ApplicationUser> jsmUserMap = new HashMap<>();
            for (Group group: jsmGroups) {
                Collection<ApplicationUser> jsmAppUsers = groupManager
                        .getUsersInGroup(group);
                jsmAppUsers.forEach(user -> jsmUserMap.put(user.getKey(), user));
            }

            if (unfilteredUsers != null) {
                for (ApplicationUser user: unfilteredUsers) {
                    // With a candidate list, a user is inactive only when both a role group member
                    // and absent from the active keys; a member who commented once in the window
                    // is left out.
                    if (jsmUserMap.containsKey(user.getKey()) && !activeUsers.containsKey(user.getKey())) {
                        usersInactiveInJsm.add(user);
                    }
                }
            } else {
                // Without a candidate list, every role group member lacking activity is returned.
                usersInactiveInJsm = jsmUserMap
                        .values()
                        .stream()
                        .filter(u -> !activeUsers.containsKey(u.getKey()))
                        .collect(Collectors.toList());
            }
        } else {
            // Without the role filter, a null candidate list gives an empty result.
            if (unfilteredUsers != null) {
                for (ApplicationUser user: unfilteredUsers) {
                    if (!activeUsers.containsKey(user.getKey())) {
                        usersInactiveInJsm.add(user);
                    }
                }
            }
        }
        return usersInactiveInJsm;
    }

    /**
     * Days-only form of the batched search below.
     */
    public Iterable<User> getUsersToJSMCleanNoRoles(String currentUsername, int updatedDaysSince, Iterable<User> unfilteredUsers,
                                                   CleanupMode jsmCleanupMode) {
        return getUsersToJSMCleanNoRoles(currentUsername, updatedDaysSince, 0, unfilteredUsers, jsmCleanupMode);
    }

    public Iterable<User> getUsersToJSMCleanNoRoles(String currentUsername, int updatedDaysSince, int updatedHoursSince,
                                                    Iterable<User> unfilteredUsers, CleanupMode jsmCleanupMode) {
        // Unlike getUsersToJSMClean, activity is searched only on issues the candidates reported
        // through the selected request channels, and the input iterable is walked twice, so it
        // must be re-iterable.
        ApplicationUser currentUser = userManager.getUserByName(currentUsername);
        SearchService searchService = (SearchService) ComponentAccessor.getComponent(SearchService.class);
        JqlQueryParser jqlQueryParser = (JqlQueryParser) ComponentAccessor.getComponent(JqlQueryParser.class);
        ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
        CommentManager commentManager = ComponentAccessor.getCommentManager();
        List<String> userNamesWindow = new ArrayList<>();
        Set<String> activeUserKeys = new HashSet<>();
        Iterator<User> iterator = unfilteredUsers.iterator();
        // Names go into JQL in windows of ten, e.g. 25 users give windows of 10, 10 and 5 and so
        // three searches; activeUserKeys collects across all windows.
        int PROCESS_JQL_REPORTER_BATCH_SIZE = 10;
        while (iterator.hasNext()) {
            userNamesWindow.clear();
            for (int i = 0; i < PROCESS_JQL_REPORTER_BATCH_SIZE && iterator.hasNext(); i++) {
                User user = iterator.next();
                userNamesWindow.add(user.getName());
            }
            // Example of the quoting below: the name a"b becomes "a\"b", so names with spaces or
            // quotes stay a single JQL value.
            if (!userNamesWindow.isEmpty()) {
                // quote each name, escaping backslashes and quotes for JQL
                String jqlUserClause = userNamesWindow.stream()
                    .map(name -> "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                    .collect(Collectors.joining(","));
                String requestChannelFilter = "";
                // JSMEMAIL limits matches to email requests; every other mode accepts both email
                // and portal requests.
                switch (jsmCleanupMode) {
                    case JSMEMAIL:
                        requestChannelFilter = "AND request-channel-type = email";
                        break;
                    default:
                        requestChannelFilter = "AND request-channel-type in (email,portal)";
                }
                // reporter was in also matches issues whose reporter was one of the names at any
                // earlier time, combined with the update window and the channel filter.
                String issuesJqlQuery = String.format("updated >= %s " + requestChannelFilter +
                    " AND reporter was in (%s)", jqlRelativeDuration(updatedDaysSince, updatedHoursSince), jqlUserClause);
                Date searchAfterDate = searchAfterDate(updatedDaysSince, updatedHoursSince);
                List<Issue> issues;
                JiraThreadLocalUtils.preCall();
                try {
                    issues = searchService.search(currentUser, jqlQueryParser.parseQuery(issuesJqlQuery),
                        PagerFilter.getUnlimitedFilter()).getResults();
                } catch (SearchException | JqlParseException e) {
                    // let it fail instead of dismissing the exception
                    throw new RuntimeException("Problem in getUsersToJSMClean", e);
                } finally {
                    JiraThreadLocalUtils.postCall();
                }
                if (issues == null) {
                    // A null search result ends the whole scan and returns the unfiltered input,
                    // so every candidate is then treated as inactive.
                    return unfilteredUsers;
                }
                for(Issue i : issues) {
                    // Any comment or change author on these issues counts as active, including
                    // authors outside the current window of names.
                    for (Comment c : commentManager.getCommentsForUserSince(i, currentUser, searchAfterDate)) {
                        if (c.getAuthorApplicationUser() == null) {
                            continue;
                        }
                        activeUserKeys.add(c.getAuthorApplicationUser().getKey());
                    }
                }
                for (Issue i : issues) {
                    for (ChangeHistory c : changeHistoryManager.getChangeHistoriesSince(i, searchAfterDate)) {
                        activeUserKeys.add(c.getAuthorKey());
                    }

                }
            }
        }
        // Activity is gathered as user keys, so each candidate name is mapped to its key before
        // the comparison.
        UserKeyService userKeyService = ComponentAccessor.getUserKeyService();
        List<User> inactiveUsers = new ArrayList<>();
        for (User user: unfilteredUsers) {
            if (!activeUserKeys.contains(userKeyService.getKeyForUsername(user.getName()))) {
                inactiveUsers.add(user);
            }
        }
        return inactiveUsers;
    }

    public ApplicationUser getApplicationUser(String username) {
        // Returns null when no user has that name.
        return userManager.getUserByName(username);
    }

    @Override
    @Autowired
    @Qualifier("inactiveUserCleanerV1")
    public void setInactiveUserCleaner(InactiveUserCleaner<U> inactiveUserCleaner) {
        // The qualifier selects the inactiveUserCleanerV1 bean; the parent stores it as the
        // inactiveUserCleaner that jsmCleanup uses.
        super.setInactiveUserCleaner(inactiveUserCleaner);
    }
}
