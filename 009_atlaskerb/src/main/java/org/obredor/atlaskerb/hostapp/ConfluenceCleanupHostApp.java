/*
 * Adapts the shared login and inactive-user-cleanup host logic to Confluence. The constructor
 * collects host services through ComponentLocator, and resolves some through reflection against
 * the parent or context class loader. The overrides then read those fields to decide which pages
 * are login or logout pages, who may log in, whether public access is on, a user's last login time
 * and the license limits. Most failed lookups are logged and replaced by a fallback: the
 * superclass answer, the current time, or unset license limits. A missing LicenseService class
 * instead makes construction throw. A successful login publishes a Confluence LoginEvent before
 * the superclass handling runs.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.event.events.security.LoginDetails;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.security.login.HistoricalLoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.LoginDetailsHelper;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.UnifiedLicenseInfo;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Generic in the cleanup result type U so that a subclass can bind a different result version.
 * eventPublisher and kerbConfManager, used below, are inherited from DefaultCleanupHostApp.
 */
@ConfluenceComponent
class ConfluenceCleanupHostApp<U extends UserCleanupResultV1> extends DefaultCleanupHostApp<U>  {

    /**
     * Stays null when the parent class loader is absent or the reflective lookup throws.
     */
    private final Method onSuccessfulLoginAttempt;
    private final LoginManager loginManager;

    private final ConfluenceAccessManager confluenceAccessManager;
    private final UserDetailsManager userDetailsManager;
    private final UserManager userManager;
    private final PermissionManager permissionManager;

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * These reflective handles stay null when lookup fails;
     * getLastLoginMillisFromUserWithAttributes checks both before use.
     */
    private Class<?> confluenceLoginManager = null;
    private Method getLoginInfo;
    private Method getLastSuccessfulLoginDate;

    /**
     * Fetched once in the constructor and read by getUserApplicationRoles; canLogin fetches its
     * own accessor instead.
     */
    UserAccessor userAccessor;

    private final AccessModeService accessModeService;
    /**
     * Held as Object because its class is only known by name at runtime through the parent class
     * loader.
     */
    private Object licenseService;
    private final UserChecker userChecker;

    public ConfluenceCleanupHostApp(
            @ComponentImport TransactionTemplate transactionTemplate,
            ApplicationProperties applicationProperties,
            @ComponentImport AuthenticationListener authenticationListener,
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport AuthenticationController authenticationController,
            @ComponentImport CrowdDirectoryService crowdDirectoryService,
            @ComponentImport CrowdService crowdService,
            KerbConfManager kerbConfManager,
            JsonWrapper jsonWrapper,
            @ComponentImport AccessModeService accessModeService) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager, jsonWrapper);
        this.accessModeService = accessModeService;
        // Built in a local so that the final field is assigned exactly once, even when the lookup
        // below throws.
        Method onSuccessfulLoginAttempt = null;
        try {
            // The lookup runs only when the plugin's class loader has a parent; otherwise the
            // method handle stays null.
            ClassLoader classLoader = getClass().getClassLoader().getParent();
            if (classLoader != null) {
                confluenceLoginManager = LoginManager.class;
                onSuccessfulLoginAttempt = confluenceLoginManager.getMethod("onSuccessfulLoginAttempt", String.class, HttpServletRequestFacade.class);
            }
        } catch (Exception e) {
            log.warn("Could not load Confluence LoginManager. Login count / time update disabled", e);
        }
        this.onSuccessfulLoginAttempt = onSuccessfulLoginAttempt;

        loginManager = (LoginManager) ComponentLocator.getComponent(LoginManager.class);
        try {
            // Looked up on the runtime class of the located LoginManager, so a method declared
            // only on the implementation is also found.
            getLoginInfo = loginManager.getClass().getMethod("getLoginInfo", String.class);
        } catch (NoSuchMethodException e) {
            log.error("Couldn't find method getLoginInfo for class loginManager");
        }
        try {
            getLastSuccessfulLoginDate = HistoricalLoginInfo.class.getMethod("getLastSuccessfulLoginDate");
        } catch (NoSuchMethodException e) {
            log.error("Couldn't find method getLastSuccessfulLoginDateMethod for class HistoricalLoginInfo");
        }
        // May be null; canLogin and isPublicAccessEnabled then fall back to other checks.
        this.confluenceAccessManager = tryToGetConfluenceAccessManager();
        this.permissionManager = (PermissionManager) ComponentLocator.getComponent(PermissionManager.class);
        this.userDetailsManager = (UserDetailsManager) ComponentLocator.getComponent(UserDetailsManager.class);
        this.userManager = (UserManager) ComponentLocator.getComponent(UserManager.class);
        this.userAccessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);

        // The LicenseService class is loaded by name through the parent loader;
        // ClassNotFoundException is rethrown unchecked, so the component fails to construct.
        try {
            ClassLoader ccl = this.getClass().getClassLoader().getParent();
            if (ccl != null) {
                Class<?> licenseServiceClass = ccl.loadClass("com.atlassian.confluence.license.LicenseService");
                this.licenseService = ComponentLocator.getComponent(licenseServiceClass);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Used to get the total number of billable users
        this.userChecker = (UserChecker) ComponentLocator.getComponent(UserChecker.class);
    }

    /**
     * The qualifier picks the V1 cleaner bean; the unchecked warning is suppressed because that
     * bean is typed only as InactiveUserCleaner<U>.
     */
    @Override
    @SuppressWarnings("unchecked")
    @Autowired
    @Qualifier("inactiveUserCleanerV1")
    public void setInactiveUserCleaner(InactiveUserCleaner<U> inactiveUserCleaner) {
        super.setInactiveUserCleaner(inactiveUserCleaner);
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade httpServletRequest, HttpServletResponseFacade httpServletResponse) {

        String remoteIP = httpServletRequest.getRemoteAddr();
        String remoteHost = httpServletRequest.getRemoteHost();
        // Read only for the debug log below; it does not change the login source.
        Boolean ssoLoginObj = (Boolean) httpServletRequest.getSessionKsso().getAttribute("com.atlassian.plugins.authentication.userLoggedInWithSso");
        // Any captchaId parameter, whatever its value, counts as a passed captcha; its absence
        // means the captcha was not shown.
        LoginDetails.CaptchaState captchaState = httpServletRequest.getParameterValues("captchaId") != null ? LoginDetails.CaptchaState.PASSED : LoginDetails.CaptchaState.NOT_SHOWN;
        LoginDetails loginDetails = new LoginDetails(LoginDetailsHelper.isDirectLogin(httpServletRequest)?LoginDetails.LoginSource.DIRECT:LoginDetails.LoginSource.SSO, captchaState);
        log.debug(String.format("Confluence LoginEvent: %s, isSso: %s", user.getName(), ssoLoginObj));
        // The Confluence LoginEvent is published before the superclass handling, using the session
        // id of the facade's session.
        eventPublisher.publish(new LoginEvent(this, user.getName(), httpServletRequest.getSessionKsso().getId(), remoteHost, remoteIP, loginDetails));
        super.publishUserAuthenticatedEvent(user, httpServletRequest, httpServletResponse);
    }

    /**
     * Uses the thread context class loader, unlike the constructor's parent-loader lookups, and
     * returns null when the class cannot be loaded.
     */
    private ConfluenceAccessManager tryToGetConfluenceAccessManager(){
        try {
            Class<?> camClass = Thread.currentThread().getContextClassLoader().loadClass("com.atlassian.confluence.security.access.ConfluenceAccessManager");
            return (ConfluenceAccessManager) ComponentLocator.getComponent(camClass);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean isProductMatch(String atlassianProduct) {
	    // Null-safe, case-insensitive comparison, so "Confluence" matches and null does not.
	    return StringUtils.equalsIgnoreCase("confluence", atlassianProduct);
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
        String requestUri = HttpUrlUtils.getInternalPath(req);
        String qs = req.getQueryString();

        // Covers the main and mobile login pages. A query string that points to a user-avatar
        // download is excluded unless SSO is enabled for avatars.
        return (isMainLoginPage(req) || requestUri.startsWith("/m/login/login.action")) &&
            avoidSSOForUserAvatar(qs);
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequestFacade request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.startsWith("/login.action");
    }

    private boolean avoidSSOForUserAvatar(String qs) {
        return kerbConfManager.isSSOEnabledForUserAvatar() || !isUserAvatar(qs);
    }

    private boolean isUserAvatar(String qs) {
        // Matches the raw, URL-encoded query string. For example,
        // "dest=%2Fdownload%2Fattachments%2F12%2Fuser-avatar" matches, but the same path with
        // literal slashes does not.
        return StringUtils.isNotBlank(qs) && qs.matches(".*%2Fdownload%2Fattachments%2F.*%2Fuser-avatar.*");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // Boolean.parseBoolean gives true only for "true" in any case; a missing parameter or any
        // other value yields false.
        Boolean logout = Option.of(req.getParameter("logout")).map(Boolean::parseBoolean).getOrElse(false);
        Boolean webdavRequestButDisabled = isWebdavRequest(req) && !kerbConfManager.isWebdavEnabled();

        return logout || webdavRequestButDisabled;
    }

    private boolean isWebdavRequest(HttpServletRequestFacade req) {
        // Strips the context path first. With context "/wiki", the URI
        // "/wiki/plugins/servlet/confluence/default" becomes "/plugins/servlet/confluence/default"
        // and counts as WebDAV.
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        return requestPath.startsWith("/plugins/servlet/confluence");
    }

    private void recordSuccessfulLoginEventWithLoginManager(Principal user, HttpServletRequestFacade req) {
        try {
            loginManager.onSuccessfulLoginAttempt(user.getName(), req);
        } catch (Exception e) {
            log.warn("Failing registering successful login in Confluence", e);
        }
    }

    @Override
    public boolean isPublicAccessEnabled() {
        if (confluenceAccessManager == null) {
            log.warn("No ConfluenceAccessManager available, unable to determine public access");
            return super.isPublicAccessEnabled();
        }
        // A null user asks for the anonymous access status; access counts as public if anonymous
        // or unlicensed authenticated access is allowed.
        AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(null);
        return userAccessStatus.hasAnonymousAccess() || userAccessStatus.hasUnlicensedAuthenticatedAccess();
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.confluence.user.ConfluenceAuthenticator";
    }

    @Override
    public boolean canLogin(Principal user, HttpServletRequestFacade request) {
        // The request is not used, which is why getUserApplicationRoles can pass null. The access
        // manager is preferred, then the application-level VIEW permission, and false when neither
        // is available.
        UserAccessor accessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        ConfluenceUser confluenceUser = accessor.getUserByName(user.getName());
        if (confluenceAccessManager != null) {
            AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(confluenceUser);
            return userAccessStatus.canUseConfluence();
        } else if (permissionManager != null) {
            return permissionManager.hasPermission(confluenceUser, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
        }
        return false;
    }

    @Override
    public UserWithAttributes getUserForCleanup(User user) {
        // The cleanup user carries no attributes; last-login data comes from the LoginManager
        // instead.
        return UserTemplateWithAttributes.toUserWithNoAttributes(user);
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Returns epoch milliseconds as a decimal string: a Date whose getTime() is 1500 yields
        // "1500". It returns null when no successful login is recorded.
        try {
            log.debug("Calling getLastSuccessfulLoginDate");

            if (getLoginInfo == null) {
                throw new RuntimeException("getLoginInfo method is null");
            }
            Object loginInfo = getLoginInfo.invoke(loginManager, user.getName());

            Date lastLogin;
            if (getLastSuccessfulLoginDate != null) {
                lastLogin = (Date) getLastSuccessfulLoginDate.invoke(loginInfo);
            } else {
                // If the handle from HistoricalLoginInfo could not be found, the method is looked
                // up on the runtime class of the login info and made accessible.
                Method getLastSuccessfulLoginDate = loginInfo.getClass().getMethod("getLastSuccessfulLoginDate");
                getLastSuccessfulLoginDate.setAccessible(true);

                lastLogin = (Date) getLastSuccessfulLoginDate.invoke(loginInfo);
            }
            log.debug("getLastSuccessfulLoginDate for user {} was {}", user.getName(), lastLogin);
            if (lastLogin == null) return null;
            return String.format("%d", lastLogin.getTime());

        } catch (Exception e) {
            log.error("Problems calling getLastSuccessfulLoginDate", e);
            // Any failure, including a null getLoginInfo handle, returns the current time, so the
            // user appears to have logged in just now.
            return String.format("%d", new Date().getTime());
        }
    }

    @Override
    public String getLastLoginParameter() {
        return "lastAuthenticated";
    }

    @Override
    public String getDefaultAdminGroupName() {
        // Exact, case-sensitive name match over all groups; returns null when no such group
        // exists.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("confluence-administrators"))) {
            return "confluence-administrators";
        }
        return null;
    }

    @Override
    public String getLoginPage() {
        return "/login.action";
    }

    @Override
    public String getLogoutPage() {
        return "/login.action?logout=true";
    }

    @Override
    public boolean isLogoutPage(HttpServletRequestFacade req) {
        // Compares the whole internal path with "/login.action?logout=true" ignoring case, so only
        // that exact string matches.
        return getLogoutPage().equalsIgnoreCase(HttpUrlUtils.getInternalPath(req));
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
        // An empty batch returns the map untouched; otherwise the passed map is filled in place
        // and returned.
        if (userBatch.size() == 0) return userData;
        // The class of the first user decides the cast for the whole batch, so every user in a
        // batch must share that type.
        if (!userBatch.get(0).getClass().equals(InternalUser.class)) {
            userBatch.forEach(user -> userData.put(user.getName(), ((TimestampedUser) user).getExternalId()));
        } else {
            userBatch.forEach(user -> userData.put(user.getName(), ((InternalUser) user).getExternalId()));
        }
        return userData;
    }

    @Override
    public UnifiedLicenseInfo getLicenseSize() {
        // Reads the license limits through reflection on the host application's classes.

        UnifiedLicenseInfo unifiedLicenseInfo = new UnifiedLicenseInfo();
        // Every license type is loaded by name through the parent class loader. Any failure leaves
        // both license limits unset but still fills in the user count.
        try {
            ClassLoader ccl = this.getClass().getClassLoader().getParent();
            if (ccl != null) {
                Class<?> licenseServiceClass = ccl.loadClass("com.atlassian.confluence.license.LicenseService");
                Class<?> productClass = ccl.loadClass("com.atlassian.extras.api.Product");
                Class<?> confluenceLicenseClass = ccl.loadClass("com.atlassian.extras.api.confluence.ConfluenceLicense");
                // Reads the static CONFLUENCE constant, hence the null receiver.
                Object confluenceProduct = productClass.getField("CONFLUENCE").get(null);
                Object licenseService = ComponentLocator.getComponent(licenseServiceClass);
                Method retrieveForProductMethod = licenseServiceClass.getMethod("retrieveForProduct", productClass);
                Optional<?> licenseOptional = (Optional<?>) retrieveForProductMethod.invoke(licenseService, confluenceProduct);
                if (licenseOptional.isPresent()) {
                    Object licenseObj = licenseOptional.get();
                    Method getMaxUsers = confluenceLicenseClass.getMethod("getMaximumNumberOfUsers");
                    Method isUnlimited = confluenceLicenseClass.getMethod("isUnlimitedNumberOfUsers");

                    // Both values are set only when retrieveForProduct returns a present Optional.
                    Integer maximumNumberOfUsers = (Integer) getMaxUsers.invoke(licenseObj);
                    Boolean unlimitedNumberOfUsers = (Boolean) isUnlimited.invoke(licenseObj);

                    unifiedLicenseInfo.setMaximumNumberOfUsers(maximumNumberOfUsers);
                    unifiedLicenseInfo.setUnlimitedNumberOfUsers(unlimitedNumberOfUsers);
                } else {
                    log.warn("No Confluence license present");
                }
            }

        } catch (Exception e) {
            // Not rethrown; the license limits are simply left unset.
            log.warn("Could not get LicenseService component", e);
        }
        // Filled in whether or not the license lookup above succeeded.
        int numberOfRegisteredUsers = userChecker.getNumberOfRegisteredUsers();
        unifiedLicenseInfo.setTotalBillableUsers(numberOfRegisteredUsers);
        return unifiedLicenseInfo;
    }

    @Override
    public Set<String> getUserApplicationRoles(Principal user) {
        com.atlassian.user.User confluenceUser = userAccessor.getUser(user.getName());

        // Unknown users get an empty, mutable set rather than null.
        if (confluenceUser == null) {
            return new HashSet<>();
        }
        Set<String> roles = new HashSet<>();

        // A user that can log in is treated as a normal Confluence user
        if (canLogin(user, null)) {
            // At most one role can be returned: "confluence-user", added when canLogin passes.
            roles.add("confluence-user");
        }

        return roles;
    }

    @Override
    public boolean isProductInReadOnlyMode() {
        // The answer comes directly from the injected AccessModeService, with no caching.
        return accessModeService.isReadOnlyAccessModeEnabled();
    }
}
