/*
 * Adapts the shared host-application behaviour of DefaultHostApp to Confluence. It decides which
 * request paths get single sign-on or a forced login, and sends unauthenticated browsers to the
 * Confluence login page with the original path as destination. Once a user is authenticated, it
 * writes the Seraph session attributes, records the login with the login manager and publishes
 * Confluence login and user-creation events. Confluence services are looked up through
 * ComponentLocator in the constructor and kept in fields, and several version-dependent calls go
 * through reflection. The rest of the plugin reads login statistics, profile values, avatars, the
 * cluster node id and read-only mode through these cached services.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.event.events.security.LoginDetails;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.user.UserCreateEvent;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.security.login.HistoricalLoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.LoginDetailsHelper;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.StatusPreservableHeaderAwareResponse;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.obredor.atlaskerb.wrapper.user.ConfluenceUserWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated Confluence and Crowd types are used throughout, so deprecation warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
class ConfluenceHostApp extends DefaultHostApp {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Looked up once in the constructor and never replaced. It serves failed-login counts, the
     * recording of successful logins and, through reflection, last-login dates.
     */
    private final LoginManager loginManager;
    /**
     * Null when the access manager class cannot be loaded through the context class loader.
     * canLogin, isLicensed and isPublicAccessEnabled each check for that case before using it.
     */
    private ConfluenceAccessManager confluenceAccessManager;
    private UserDetailsManager userDetailsManager;
    private UserManager userManager;
    private Class<?> confluenceLoginManagerClass = null;
    /**
     * Reflective handles resolved in the constructor. Either stays null when its lookup fails, and
     * getLastLoginMillisFromUserWithAttributes then falls back to the directory attribute or to a
     * per-call lookup.
     */
    private Method getLoginInfoMethod;
    private Method getLastSuccessfulLoginDateMethod;
    /**
     * Resolved by class name at construction and used only by isProductInReadOnlyMode.
     */
    private final AccessModeService accessModeService;
    UserAccessor userAccessor;

    public ConfluenceHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties,
                             AuthenticationListener authenticationListener, EventPublisher eventPublisher,
                             AuthenticationController authenticationController, PluginAccessor pluginAccessor,
                             CrowdDirectoryService crowdDirectoryService, CrowdService crowdService,
                             SafeRedirect safeRedirect, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        // The base class keeps the shared services, such as transactionTemplate,
        // applicationProperties, eventPublisher and kerbConfManager, that the overrides below read
        // as inherited fields.
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
                authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        // Flags to the base class that this product exposes a REST API.
        hasRestApi = true;
        accessModeService = tryToGetConfluenceAccessModeService();

        Method onSuccessfulLoginAttemptMethod = null;
        try {
            ClassLoader classLoader = getClass().getClassLoader().getParent();
            if (classLoader != null) {
                confluenceLoginManagerClass = LoginManager.class;
                onSuccessfulLoginAttemptMethod = confluenceLoginManagerClass.getMethod("onSuccessfulLoginAttempt", String.class, HttpServletRequestFacade.getHttpServletRequestClass());
            }
        } catch (Exception e) {
            log.warn("Could not load Confluence LoginManager. Login count / time update disabled", e);
        }

        // The lookup result is stored without a null check, but
        // getLastLoginMillisFromUserWithAttributes still tests loginManager for null before using
        // it.
        loginManager = ComponentLocator.getComponent(LoginManager.class);

        // getLoginInfo is looked up on the runtime class of the component, not on the interface. A
        // missing method only logs an error and leaves the field null.
        try {
            getLoginInfoMethod = loginManager.getClass().getMethod("getLoginInfo", String.class);
        } catch (NoSuchMethodException e) {
            log.error("Couldn't find method getLoginInfo for class loginManager");
        }

        try {
            getLastSuccessfulLoginDateMethod = HistoricalLoginInfo.class.getMethod("getLastSuccessfulLoginDate");
        } catch (NoSuchMethodException e) {
            log.error("Couldn't find method getLastSuccessfulLoginDateMethod for class HistoricalLoginInfo");
        }

        // The same fourteen Confluence pages are checked by prefix in isForceLoginRequestMapped,
        // so both lists have to be changed together.
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/index.action*");
        preemptivePathMappings.add("/dashboard*");
        preemptivePathMappings.add("/display/*");
        preemptivePathMappings.add("/dosearchsite.action*");
        preemptivePathMappings.add("/labels/*");
        preemptivePathMappings.add("/mail/archive/viewmailarchive.action*");
        preemptivePathMappings.add("/pages/*");
        preemptivePathMappings.add("/spaces/*");
        preemptivePathMappings.add("/spacedirectory/*");
        preemptivePathMappings.add("/users/*");
        preemptivePathMappings.add("/viewpage.action*");
        preemptivePathMappings.add("/plugins/inlinetasks/mytasks.action*");
        preemptivePathMappings.add("/plugins/servlet/sitemapservlet*");

        // These components are fetched after the path mappings. Only the access manager lookup is
        // guarded against a missing class.
        confluenceAccessManager = tryToGetConfluenceAccessManager();
        userDetailsManager = ComponentLocator.getComponent(UserDetailsManager.class);
        userManager = ComponentLocator.getComponent(UserManager.class);
        userAccessor = ComponentLocator.getComponent(UserAccessor.class);
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        String remoteIP = req.getRemoteAddr();
        String remoteHost = req.getRemoteHost();
        // The session flag is cast to Boolean and is null when absent. It only feeds the debug log
        // line and does not affect the event.
        Boolean ssoLoginObj = (Boolean) req.getSession().getAttribute("com.atlassian.plugins.authentication.userLoggedInWithSso");
        // The captcha counts as passed whenever the request carries any captchaId parameter,
        // whatever its value. Otherwise it was not shown. The login source is DIRECT or SSO
        // depending on LoginDetailsHelper.isDirectLogin.
        LoginDetails.CaptchaState captchaState = req.getParameterValues("captchaId") != null ? LoginDetails.CaptchaState.PASSED : LoginDetails.CaptchaState.NOT_SHOWN;
        LoginDetails loginDetails = new LoginDetails(
                LoginDetailsHelper.isDirectLogin(req) ? LoginDetails.LoginSource.DIRECT : LoginDetails.LoginSource.SSO,
                captchaState
        );

        log.debug(String.format("Confluence LoginEvent: %s, isSso: %s", user.getName(), ssoLoginObj));
        // The Confluence LoginEvent carries the session id, remote host and remote IP. It is
        // published before delegating, so the base class's own handling runs after it.
        eventPublisher.publish(new LoginEvent(this, user.getName(), req.getSessionKsso().getId(), remoteHost, remoteIP, loginDetails));

        super.publishUserAuthenticatedEvent(user, req, resp);

    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {

        // Strips the context path from the URI. For example, context "/wiki" and URI
        // "/wiki/display/DOC" give "/display/DOC".
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());


        // True when the base class maps the request, when the path is exactly "/", or when it
        // starts with one of the listed prefixes. Prefixes without a trailing slash also match
        // longer names, so "/dashboard.action" matches "/dashboard", while "/display" alone does
        // not match "/display/".
        return super.isForceLoginRequestMapped(req) ||
                requestPath.equals("/") ||
                requestPath.startsWith("/index.action") ||
                requestPath.startsWith("/dashboard") ||
                requestPath.startsWith("/display/") ||
                requestPath.startsWith("/labels/") ||
                requestPath.startsWith("/mail/archive/viewmailarchive.action") ||
                requestPath.startsWith("/pages/") ||
                requestPath.startsWith("/spaces/") ||
                requestPath.startsWith("/spacedirectory/") ||
                requestPath.startsWith("/users/") ||
                requestPath.startsWith("/viewpage.action") ||
                requestPath.startsWith("/plugins/inlinetasks/mytasks.action") ||
                requestPath.startsWith("/plugins/servlet/sitemapservlet") ||
                requestPath.startsWith("/dosearchsite.action");
    }

    @Override
    public Try<Integer> getFailedLoginAttempts(Principal principal) {
        // Any exception, including one thrown because no login info exists, is logged and returned
        // as a failed Try instead of being thrown.
        return Try.of(() -> loginManager.getLoginInfo(principal.getName()).getCurrentFailedLoginCount())
                .onFailure(e -> log.warn("An exception occurred while retrieving the currentFailedLoginCount for user " + UserManagerUtils.nullsafeUsernameOrAnonymous(principal), e));
    }

    @Override
    public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
        // Runs inside a transaction. Errors caught in the body are logged and the body returns
        // null, so the outer Try reports success even when the count was not stored.
        return Try.run(() -> transactionTemplate.execute(() -> {
            final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            final UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
            final ConfluenceUser confluenceUser = userAccessor.getUserByName(
                    principal.getName());
            Class<?> daoClass;
            Object dao;
            Object loginInfo;
            try {
                // The DAO class is chosen by platform. Platform 8 (Confluence 10 and later, as
                // mapped in getCurrentPlatform) uses the impl.security.login.dao package with a
                // ConfluenceUser parameter, and older platforms use security.persistence.dao with
                // a User parameter. For example, version "10.0" gives platform 8 and the first
                // branch.
                if (getCurrentPlatform() >= 8) {
                    // Loaded by name through the thread context class loader so that only the
                    // class present in the running release is referenced.
                    daoClass = tccl.loadClass("com.atlassian.confluence.impl.security.login.dao.UserLoginInfoDao");
                    dao = ComponentLocator.getComponent(daoClass);
                    loginInfo = daoClass.getMethod("findOrCreateUserLoginInfoForUser", ConfluenceUser.class).invoke(dao, confluenceUser);
                } else {
                    daoClass = tccl.loadClass("com.atlassian.confluence.security.persistence.dao.UserLoginInfoDao");
                    dao = ComponentLocator.getComponent(daoClass);
                    loginInfo = daoClass.getMethod("findOrCreateUserLoginInfoForUser", User.class).invoke(dao, confluenceUser);
                }
            } catch (Exception e) {
                log.warn("Problems finding user login dao class", e);
                return null;
            }
            try {
                // Sets the new count on the login info, then resolves saveOrUpdate with the login
                // info's runtime class as parameter type and invokes it on the DAO to store the
                // change.
                loginInfo.getClass().getMethod("setCurrentFailedLoginCount", int.class).invoke(loginInfo, count);
                daoClass.getMethod("saveOrUpdate", loginInfo.getClass())
                        .invoke(dao, loginInfo);
                return null;
            } catch (Exception e) {
                log.warn("Problems saving user loginInfo", e);
                return null;
            }
        }));
    }

    @Override
    public boolean shouldEnableHardRedirect(HttpServletRequestFacade req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());

        // The remote page view always gets a hard redirect
        if(requestPath.startsWith("/plugins/servlet/remotepageview")){
            return true;
        }

        // Every other path defers to the base class decision.
        return super.shouldEnableHardRedirect(req);
    }

    /**
     * Resolves the class by name through the context class loader and returns null when it is
     * absent, which is why every caller of confluenceAccessManager checks for null.
     */
    private ConfluenceAccessManager tryToGetConfluenceAccessManager() {
        try {
            final Class<?> camClass = Thread.currentThread().getContextClassLoader().
                    loadClass("com.atlassian.confluence.security.access.ConfluenceAccessManager");

            return (ConfluenceAccessManager) ComponentLocator.getComponent(camClass);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Object tryToGetConfluenceDaoHibernate() {
        try {
            final Class<?> hibernateUserLoginInfoClass = Thread.currentThread().getContextClassLoader().
                    loadClass("com.atlassian.confluence.security.persistence.dao.hibernate.HibernateUserLoginInfoDao");

            return ComponentLocator.getComponent(hibernateUserLoginInfoClass);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Same by-name lookup for the access mode service; a missing class yields null.
     */
    private AccessModeService tryToGetConfluenceAccessModeService() {
        try {
            final Class<?> accessModeServiceClass = Thread.currentThread().getContextClassLoader().
                    loadClass("com.atlassian.confluence.api.service.accessmode.AccessModeService");

            return (AccessModeService) ComponentLocator.getComponent(accessModeServiceClass);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive, so "Confluence" and "CONFLUENCE" both match. A null product gives
        // false.
        return StringUtils.equalsIgnoreCase("confluence", product);
    }

    @Override
    public boolean isRequestMapped(HttpServletRequestFacade req, String requestPath) {
        // Since && binds tighter than ||, there are three alternatives. The first is a login form
        // page. The second is a WebDAV request with a keytab configured and Kerberos and WebDAV
        // both enabled. The third is a remote page view with the Kerberos knowledge base enabled.
        return isPageWithLoginForm(req) ||
                isWebdavRequest(req) && kerbConfManager.isKeytabConfigured() && kerbConfManager.isKerberosEnabled() && kerbConfManager.isWebdavEnabled()
                || kerbConfManager.isKerberosKnowledgeBaseEnabled() && requestPath.startsWith("/plugins/servlet/remotepageview");
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
        final String requestUri = HttpUrlUtils.getInternalPath(req);
        final String qs = req.getQueryString();

        // Covers the main and the mobile login pages. Such a page is skipped when its query points
        // at a user avatar download and SSO for avatars is disabled.
        return (isMainLoginPage(req) || requestUri.startsWith("/m/login/login.action")) && avoidSSOForUserAvatar(qs);
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequestFacade request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.startsWith("/login.action");
    }

    private boolean avoidSSOForUserAvatar(String qs) {
        // True when SSO for avatars is enabled or the query is not an avatar download, so only
        // avatar requests can be excluded.
        return kerbConfManager.isSSOEnabledForUserAvatar() || !isUserAvatar(qs);
    }

    private boolean isUserAvatar(String qs) {
        // Matches the URL-encoded form in the query. For example,
        // "os_destination=%2Fdownload%2Fattachments%2F123%2Fuser-avatar.png" matches. A blank or
        // null query is never treated as an avatar.
        return StringUtils.isNotBlank(qs) && qs.matches(".*%2Fdownload%2Fattachments%2F.*%2Fuser-avatar.*");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // Only a null request defers to the base class. For any real request the decision is made
        // here alone.
        if (req == null) return super.shouldLoginManually(null, res);
        // Boolean.parseBoolean accepts only "true", ignoring case, so "logout=1" or "logout=yes"
        // counts as false. A missing parameter also gives false.
        Boolean logout = Option.of(req.getParameter("logout"))
                .map(Boolean::parseBoolean)
                .getOrElse(false);

        // WebDAV requests are handled as manual logins whenever WebDAV SSO is switched off in the
        // configuration.
        Boolean webdavRequestButDisabled = isWebdavRequest(req) && !kerbConfManager.isWebdavEnabled();

        return logout || webdavRequestButDisabled;
    }

    private boolean isWebdavRequest(HttpServletRequestFacade req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Every path under this servlet prefix is treated as WebDAV, both here and in
        // isRequestMapped and dispatchToLogin.
        return requestPath.startsWith("/plugins/servlet/confluence");
    }

    @Override
    public boolean isLoginRequest(HttpServletRequestFacade req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Only POSTs count as login requests: either to /dologin.action or to the base class's
        // REST authentication endpoint. A GET to /dologin.action is not one.
        return ("/dologin.action".equals(requestPath) || isDefaultRestEndpointForAuthentication(req)) && "POST".equals(req.getMethod());
    }

    @Override
    public void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Defaults to an empty string so that the contains check and the redirect URLs below never
        // see a null query.
        String qs = Optional.ofNullable(req.getQueryString()).orElse("");


        log.debug("Dispatching to login");

        // The branches are tried in order and the first match wins, so the remote page view and
        // WebDAV checks take precedence over the REST and login page checks.
        if(requestPath.startsWith("/plugins/servlet/remotepageview")) {
            // should match in isRequestMapped
            chain.doFilterKsso(req, resp);
        }
        else if (isWebdavRequest(req)) {
            // For WebDAV nothing is sent and the filter chain is not continued.
            log.debug("Doing nothing on Webdav request");
        }
        else if (isRestApi(requestPath)) {
            // REST calls continue down the chain with the response wrapped, rather than being
            // redirected to the HTML login page.
            chain.doFilterKsso(req, new StatusPreservableHeaderAwareResponse(resp));
        } else if (requestPath.startsWith("/login.action") || requestPath.startsWith("/m/login/login.action")) {
            log.debug("Avoid returning to login page after login");
            // A query containing the encoded "logout?SAMLResponse" sends the user to the login
            // page with an empty destination. Any other login page request continues, which avoids
            // redirecting the login page to itself.
            if (qs.contains("logout%3FSAMLResponse")) {
                resp.sendRedirect(req.getContextPath() + "/login.action?os_destination=");
            } else {
                chain.doFilterKsso(req, resp);
            }
        } else if (shouldDispatchToLoginPage(kerbConfManager)) {
            log.debug("Dispatching to login page");

            // The destination keeps path and query. For example, path "/display/DOC/Home" with
            // query "a=1" gives "/display/DOC/Home?a=1", which is URL-encoded into os_destination.
            String returnUrl = requestPath;

            returnUrl += StringUtils.isNotBlank(qs) ? "?" + qs : "";

            // When SSO is aborted, the original query is carried onto the login URL ahead of
            // os_destination. With context "/wiki" and query "a=1" this gives
            // "/wiki/login.action?a=1&os_destination=" followed by the encoded return URL.
            if(SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req)) {
                resp.sendRedirect(req.getContextPath() + "/login.action?" + qs + "&os_destination=" + HttpUrlUtils.urlEncode(returnUrl));
            }
            else {
                resp.sendRedirect(req.getContextPath() + "/login.action?os_destination=" + HttpUrlUtils.urlEncode(returnUrl));
            }
        } else {
            // Requests that need no login page continue unchanged.
            chain.doFilterKsso(req, resp);
        }
    }


    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        // A path relative to the application context, pointing at the global permissions page.
        return Option.of("/admin/permissions/globalpermissions.action");
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
        // Resets the session the way Seraph does, then stores the principal wrapped as
        // ConfluenceUserPrincipal and clears the logged-out marker. The attributes are written
        // after the reset so the reset cannot remove them. The principal passed in is returned
        // unchanged.
        seraphLikeInvalidateSession(req);
        req.getSession().setAttribute("seraph_defaultauthenticator_user", ConfluenceUserPrincipal.of(user));
        req.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);

        recordSuccessfulLoginEventWithLoginManager(user, req);
        return user;
    }

    private void recordSuccessfulLoginEventWithLoginManager(Principal user, HttpServletRequestFacade req) {
        try {
            // Any exception from the login manager is logged and swallowed, so a failure to record
            // the login does not undo the authentication.
            loginManager.onSuccessfulLoginAttempt(user.getName(), req);

        } catch (Exception e) {
            log.warn("Failing registering successful login in Confluence", e);
        }
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());

        if(isWebdavRequest(req) || isRestApi(requestPath)) {
            // Webdav and REST requests: set the authenticated user directly and continue the chain
            UserAccessor accessor = ComponentLocator.getComponent(UserAccessor.class);
            // The user is resolved by name and put in AuthenticatedUserThreadLocal before the
            // chain continues, so Confluence code further down sees an authenticated user without
            // a session login.
            final ConfluenceUser confluenceUser = accessor.getUserByName(user.getName());

            AuthenticatedUserThreadLocal.set(confluenceUser);
            chain.doFilterKsso(req, res);
        }
        else {
            // Page requests go through the base class's post-login handling.
            super.postSuccessfulLoginWithKerberosAction(user, req, res, chain);
        }
    }

    @Override
    public boolean isPublicAccessEnabled() {
        // Without an access manager, the base class answer is used and a warning is logged.
        if (confluenceAccessManager == null) {
            log.warn("No ConfluenceAccessManager available, unable to determine public access");
            return super.isPublicAccessEnabled();
        }

        // The status is requested with a null user. Public access is reported when that status
        // allows anonymous access or unlicensed authenticated access.
        final AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(null);
        return userAccessStatus.hasAnonymousAccess() || userAccessStatus.hasUnlicensedAuthenticatedAccess();
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        // Returned as a class name string, not a loaded class.
        return "com.atlassian.confluence.user.ConfluenceAuthenticator";
    }

    @Override
    public boolean canLogin(Principal user, HttpServletRequestFacade request) {
        // The request is not consulted. The user is looked up by name and allowed only when the
        // access manager says they can use Confluence. Without an access manager the answer is
        // always false.
        UserAccessor accessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        ConfluenceUser confluenceUser = accessor.getUserByName(user.getName());

        if (confluenceAccessManager != null) {
            final AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(confluenceUser);
            return userAccessStatus.canUseConfluence();
        }

        return false;
    }

    @Override
    public boolean isLicensed(Principal user) {
        // Applies the same canUseConfluence check as canLogin, so the two methods return the same
        // result for a given user.
        UserAccessor accessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        ConfluenceUser confluenceUser = accessor.getUserByName(user.getName());

        if (confluenceAccessManager != null) {
            final AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(confluenceUser);
            return userAccessStatus.canUseConfluence();
        }

        return false;
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/users/browseusers.action";
    }

    @Override
    public boolean supportsRemoveAllRememberMeTokens() {
        // Paired with removeAllRememberMeTokens, which deletes every remember-me token through
        // Confluence's token DAO.
        return true;
    }

    @Override
    public void removeAllRememberMeTokens() {
        ConfluenceRememberMeTokenDao component = ComponentLocator.getComponent(ConfluenceRememberMeTokenDao.class);
        component.removeAll();
    }

    @Override
    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive) throws UserAlreadyExistsException {
        // The base class creates the user first. If it throws UserAlreadyExistsException no event
        // is published; otherwise a UserCreateEvent for a wrapper built from the same fields
        // follows.
        super.addUser(directory, username, fullName, email, groups, isActive);

        final ConfluenceUserWrapper confluenceUserWrapper = new ConfluenceUserWrapper(username, fullName, email, isActive);
        UserCreateEvent event = new UserCreateEvent(this, confluenceUserWrapper.getUser());
        eventPublisher.publish(event);

    }

    @Override
    public UserWithAttributes getUserForCleanup(com.atlassian.crowd.embedded.api.User user) {
        // Converts the Crowd user to a UserWithAttributes that carries no attributes.
        return UserTemplateWithAttributes.toUserWithNoAttributes(user);
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {

        // Prefers the login manager's last successful login date and returns it as epoch
        // milliseconds in a string, for example "1700000000000". The "lastAuthenticated" directory
        // attribute is used instead when a reflective method or the manager is missing, when login
        // info or the date is null, or on any exception. A null user or name gives null.
        if (user != null && user.getName() != null) {

            if (getLoginInfoMethod == null) {
                log.warn("getLoginInfoMethod is null, returning lastAuthenticated value from cwd_user_attribute");
                return getLastAuthenticatedFromUserAttributes(user.getDirectoryId(), user.getName());
            }

            if (loginManager == null) {
                log.warn("loginManager is null, returning lastAuthenticated value from cwd_user_attribute");
                return getLastAuthenticatedFromUserAttributes(user.getDirectoryId(), user.getName());
            }

            try {
                // Invoked reflectively through the handle found in the constructor on the
                // manager's runtime class.
                Object loginInfo = getLoginInfoMethod.invoke(loginManager, user.getName());


                if (loginInfo == null) {
                    log.warn("loginInfo is null for user {}, returning lastAuthenticated value from cwd_user_attribute", user.getName());
                    return getLastAuthenticatedFromUserAttributes(user.getDirectoryId(), user.getName());
                }

                Date lastLogin = null;
                if (getLastSuccessfulLoginDateMethod != null) {
                    lastLogin = (Date) getLastSuccessfulLoginDateMethod.invoke(loginInfo);
                } else {
                    // Fall back to looking the method up on the login info's own class
                    Method getLastSuccessfulLoginDate = loginInfo.getClass().getMethod("getLastSuccessfulLoginDate");
                    // Allows the call through reflection even when the runtime class of the login
                    // info is not public.
                    getLastSuccessfulLoginDate.setAccessible(true);
                    lastLogin = (Date) getLastSuccessfulLoginDate.invoke(loginInfo);
                }

                log.debug("getLastSuccessfulLoginDate for user {} was {}", user.getName(), lastLogin);

                return  lastLogin != null ? String.valueOf(lastLogin.getTime()) : getLastAuthenticatedFromUserAttributes(user.getDirectoryId(), user.getName());

            } catch (Exception e) {
                log.warn("Problems calling getLastSuccessfulLoginDate, returning lastAuthenticated value from cwd_user_attribute", e);
                return getLastAuthenticatedFromUserAttributes(user.getDirectoryId(),  user.getName());
            }
        }
        log.error("User or username is null");
        return null;
    }

    private String getLastAuthenticatedFromUserAttributes(long directoryId, String  username) {
        try {
            // Reads the attribute named by getLastLoginParameter from the directory user. Only the
            // three caught exceptions turn into a null result; any other exception propagates.
            com.atlassian.crowd.model.user.UserWithAttributes userWithAttributes = getDirectoryManager().findUserWithAttributesByName(directoryId, username);
            return userWithAttributes.getValue(getLastLoginParameter());
        } catch (DirectoryNotFoundException | UserNotFoundException | OperationFailedException  e) {
            log.warn("The user " +  username + " was not found by DirectoryManager in directory "+ directoryId + ": " + e.getMessage());
            log.debug("Returning null for lastAuthenticated for user "+  username + " in directory "+ directoryId);
        }
        return null;
    }

    @Override
    public String getLastLoginParameter() {
        // Attribute name shared by getLastAuthenticatedFromUserAttributes and the base class.
        return "lastAuthenticated";
    }

    @Override
    public String getDefaultAdminGroupName() {
        // The group name is returned only if a group with exactly that name exists; otherwise the
        // result is null.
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
    public String getMainLogoutPage() {
        return "/login.action?logout=true";
    }

    @Override
    public String getForgotPasswordLinkHrefPattern() {
        return "/forgotuserpassword.action";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5502;
    }

    @Override
    public Optional<String> getClusterNodeId() {
        try {
            // Each step is reflective: the cluster manager component, then this node's
            // information, then its anonymized identifier. A missing class, a null at any step or
            // any exception yields an empty Optional.
            Class<?> clusterManagerClass = Class.forName("com.atlassian.confluence.cluster.ClusterManager");
            Object clusterManager = findComponent(clusterManagerClass);

            if (clusterManager == null) {
                return Optional.empty();
            }

            Object nodeInformation = clusterManagerClass.getMethod("getThisNodeInformation").invoke(clusterManager);
            if (nodeInformation == null) {
                return Optional.empty();
            }

            Object nodeId = nodeInformation.getClass().getMethod("getAnonymizedNodeIdentifier").invoke(nodeInformation);
            return Optional.ofNullable((String) nodeId);
        } catch (Exception e) {
            log.warn("Could not determine Confluence cluster node ID", e);
            return Optional.empty();
        }
    }

    @Override
    public void setRememberMeCookie(HttpServletRequestFacade request, HttpServletResponseFacade response, String username) {
        RemembermeUtils.setRememberMeCookie(request, response, username);
    }

    @Override
    public List<String> getUserProfileKeys() {
        // Flattens the keys of every profile group into one list in group order. For example,
        // group A with keys x and y and group B with key z give [x, y, z].
        return List.ofAll(userDetailsManager.getProfileGroups()).map(userDetailsManager::getProfileKeys).flatMap(List::ofAll);
    }

    @Override
    public void setUserProfileValue(String username, String key, String value) {
        try {
            // Errors other than a missing saveUser method are logged and not rethrown, so callers
            // cannot tell whether the value was stored.
            User user = userManager.getUser(username);
            userDetailsManager.setStringProperty(user, key, value);

            // Save the user explicitly where the user manager provides saveUser
            try {
                Method method = UserManager.class.getMethod("saveUser", User.class);
                // Called reflectively only when UserManager declares saveUser(User). Otherwise the
                // NoSuchMethodException is ignored and the property write stands alone.
                method.invoke(userManager, user);
            } catch (NoSuchMethodException ignored) {
                // No saveUser method available
            }
        } catch (Exception e) {
            log.warn("Failed to set user profile value for user: " + username, e);
        }
    }

    @Override
    public String getUserProfileValue(String username, String key) {
        // Only failures, such as an unknown user or a thrown EntityException, map to the empty
        // string. A lookup that succeeds with a null property value yields null.
        return Try.of(()-> username)
                .mapTry(userManager::getUser)
                .mapTry(user -> userDetailsManager.getStringProperty(user, key))
                .getOrElse("");
    }

    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequestFacade request) {
        // Adds Confluence content, prototype search and mywork REST paths to those the base class
        // treats as internal.
        return super.isRestPathInternalAtlassianFunctionality(request) ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/api/content") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/prototype/1/search.json") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/mywork");
    }

    @Override
    public Map<String, String> mapNameToExternalId(java.util.List<com.atlassian.crowd.embedded.api.User> userBatch, Map<String, String> userData) {
        // An empty batch returns the map untouched.
        if (userBatch.size() == 0) return userData;

        // The type is decided from the first element only, by exact class equality. If it is
        // InternalUser, every user is cast to InternalUser; otherwise every user is cast to
        // TimestampedUser. The passed map is filled in place, overwriting existing names.
        if (!userBatch.get(0).getClass().equals(InternalUser.class)) {
            userBatch.forEach(user -> userData.put(user.getName(), ((TimestampedUser) user).getExternalId()));
        } else {
            userBatch.forEach(user -> userData.put(user.getName(), ((InternalUser) user).getExternalId()));
        }

        return userData;
    }

    @Override
    public Map<String, String> getUsersProfilePicture(java.util.List<com.atlassian.crowd.embedded.api.User> users) {
        // Every user gets an entry. It starts as the default avatar under the relative base URL.
        Map<String, String> usernameAvatarUriMap = new HashMap<>();

        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);

        for (com.atlassian.crowd.embedded.api.User user : users) {

            String uri = applicationProperties.getBaseUrl(UrlMode.RELATIVE) + "/images/icons/profilepics/default.svg";

            try {
                User atlassianUser = userManager.getUser(user.getName());
                uri = userAccessor.getUserProfilePicture(atlassianUser).getUriReference();

                usernameAvatarUriMap.put(user.getName(), uri);
            } catch (EntityException e) {
                // the default profile picture is kept
            } finally {
                // Runs on success and on EntityException alike, so a failed lookup stores the
                // default URL. Exceptions other than EntityException still propagate after this
                // entry is written.
                usernameAvatarUriMap.put(user.getName(), uri);
            }
        }
        return usernameAvatarUriMap;
    }

    @Override
    public boolean isProductInReadOnlyMode() {
        // Delegates to the access mode service resolved in the constructor.
        return accessModeService.isReadOnlyAccessModeEnabled();
    }

    @Override
    public boolean isEditAccountGetRequest(HttpServletRequestFacade req) {
        // These request checks match the raw URI by suffix, so they work under any context path,
        // and compare the HTTP method ignoring case.
        return StringUtils.endsWith(req.getRequestURI(), "/users/editmyprofile.action") &&
                "GET".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isAdminEditAccountGetRequest(HttpServletRequestFacade req) {
        return StringUtils.endsWith(req.getRequestURI(), "/admin/users/edituser.action") &&
                "GET".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isEditAccountPostRequest(HttpServletRequestFacade req) {
        return StringUtils.endsWith(req.getRequestURI(), "/users/doeditmyprofile.action") &&
                "POST".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isAdminEditAccountPostRequest(HttpServletRequestFacade req) {
        return StringUtils.endsWith(req.getRequestURI(), "/admin/users/doedituser.action") &&
                "POST".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public String getEditAccountName(HttpServletRequestFacade req) {
        // Reads the form field names used by the Confluence profile edit pages; absent fields give
        // null.
        return req.getParameter("fullName");
    }

    @Override
    public String getEditAccountEmail(HttpServletRequestFacade req) {
        return req.getParameter("email");
    }

    @Override
    public UserProfile getEditAccountUser(com.atlassian.sal.api.user.UserManager userManager, HttpServletRequestFacade req) {
        final String userKey = req.getParameter("userKey");
        final String username = req.getParameter("username");
        // A userKey parameter takes precedence over username. When neither is present the result
        // is null.
        return userKey != null ? userManager.getUserProfile(new UserKey(userKey)) : username != null ? userManager.getUserProfile(username) : null;
    }

    @Override
    public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
        // Versions below 9.1 default to the legacy login page. For example, "9.0.3" gives true and
        // "9.1.0" gives false.
        final Version applicationVersion = Version.of(this.applicationProperties.getVersion());
        return applicationVersion.isLowerThan(Version.of("9.1"));
    }

    @Override
    public int getCurrentPlatform() {
        // Maps the Confluence version to a platform number: below 9 gives 6, 9.x gives 7, and 10
        // or later gives 8. setFailedLoginAttempts relies on 8 to pick the newer DAO package.
        final Version applicationVersion = Version.of(applicationProperties.getVersion());
        if (applicationVersion.isLowerThan(Version.of("9"))) {
            return 6;
        }

        if (applicationVersion.isLowerThan(Version.of("10"))) {
            return 7;
        }

        return 8;
    }

    @Override
    public String getForgotPasswordUrl() {
        // Same path as getForgotPasswordLinkHrefPattern.
        return "/forgotuserpassword.action";
    }

    @Override
    public String getDefaultLicenseGroup() {
        return "confluence-users";
    }

    @Override
    public File getLogDirectory() {
        // Uses the local home directory when the application reports one and the general home
        // directory otherwise, then appends "logs".
        return new File(
            applicationProperties.getLocalHomeDirectory()
                .map(Path::toString)
                .orElseGet(() -> this.getHomeDirectory().toString()),
            "logs");
    }

}
