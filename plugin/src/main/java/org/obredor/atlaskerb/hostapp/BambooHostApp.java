/*
 * Adapts the shared host-application behaviour from DefaultHostApp to this host. It sets the login
 * and logout page paths, decides which request paths force a login and where users are redirected,
 * and handles the session and failed-login counters around an SSO login. Directory, user and group
 * changes inherited from the superclass are run inside the host's TransactionTemplate. While each
 * transaction runs, a flag is set in the per-request cache map, and checked Crowd exceptions are
 * carried across the callback boundary and rethrown. Several host classes are reached by
 * reflection through class loaders other than the plugin's own: the request cache, the login
 * information manager, the secret encryption service and the Struts multipart wrapper.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationDao;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;
import com.obtetro.servlet.http.StatusPreservableHeaderAwareResponse;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BambooHostApp extends DefaultHostApp {
    private static final Logger log = LoggerFactory.getLogger(BambooHostApp.class);
    /**
     * Entry put into the host's per-request cache map with the value true while runTxUnchecked or
     * runTx executes a transaction; the value that was there before, if any, is put back
     * afterwards.
     */
    private static final String HTTP_REQUEST_IS_MUTATIVE_KEY = "bamboo.http.request.isMutative";
    private final BambooUserManager bambooUserManager;
    /**
     * Reflected handle to a static no-argument method; getRequestCache() invokes it with a null
     * target to obtain the current thread's request cache map.
     */
    private final Method getRequestCache;
    /**
     * Read by getFailedLoginAttempts; the DAO below is used by setFailedLoginAttempts to load and
     * save the per-user login record.
     */
    private final LoginInformationManager loginInformationManager;
    private final LoginInformationDao loginInformationDao;

    public BambooHostApp(
            TransactionTemplate transactionTemplate,
            ApplicationProperties applicationProperties,
            AuthenticationListener authenticationListener,
            EventPublisher eventPublisher,
            AuthenticationController authenticationController,
            PluginAccessor pluginAccessor,
            CrowdDirectoryService crowdDirectoryService,
            CrowdService crowdService,
            SafeRedirect safeRedirect,
            KerbConfManager kerbConfManager,
            JsonWrapper jsonWrapper
    ) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        // These paths mirror the explicit checks in isForceLoginRequestMapped, so a path added or
        // removed in one place must change in the other too, or the two views of forced-login
        // pages drift apart.
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/browse/*");
        preemptivePathMappings.add("/allPlans.action");
        preemptivePathMappings.add("/currentActivity.action");
        preemptivePathMappings.add("/myBamboo.action");
        preemptivePathMappings.add("/reports/*");
        preemptivePathMappings.add("/authors/*");
        preemptivePathMappings.add("/deploy/viewAllDeploymentProjects.action");
        this.hasRestApi = true;

        bambooUserManager = ComponentLocator.getComponent(BambooUserManager.class);

        try {
            // The request cache class is resolved through the parent of this class's loader rather
            // than the loader itself. If the class or its method is missing, construction fails
            // with a RuntimeException, so no instance exists without a usable request cache.
            final ClassLoader classLoader = getClass().getClassLoader().getParent();
            Class<?> clz = classLoader.loadClass("com.atlassian.bamboo.util.RequestCacheThreadLocal");
            this.loginInformationManager = ComponentLocator.getComponent(LoginInformationManager.class);
            this.loginInformationDao = ComponentLocator.getComponent(LoginInformationDao.class);
            getRequestCache = clz.getMethod("getRequestCache");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new RuntimeException("Cannot RequestCacheThreadLocal", e);
        }
    }

    /**
     * Any exception, including one from a null principal, becomes a failed Try that is logged at
     * warn level instead of propagating to the caller.
     */
    @Override
    public Try<Integer> getFailedLoginAttempts(Principal principal) {
        return Try.of(() ->
                        loginInformationManager.getFailedLoginAttemptsCount(principal.getName()))
                .onFailure(e -> log.warn("An exception occurred while obtaining currentFailedCount after " +
                        "for user " + UserManagerUtils.nullsafeUsernameOrAnonymous(principal), e));
    }

    /**
     * Calls incrementAuthAttemptCount count times on the stored record and then saves it, so a
     * count of 0 or less still saves the record unchanged. When no record exists for the name,
     * only a warning is logged; exceptions end up as a failed Try.
     */
    @Override
    public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
        String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
        return Try.run(() -> Option.of(loginInformationDao.getLoginInformationByUserName(principal.getName()))
                .map(loginInformation -> {
                    for (int i = 0; i < count; i++) {
                        loginInformation.incrementAuthAttemptCount();
                    }
                    return loginInformation;
                })
                .peek(loginInformationDao::save)
                .onEmpty(() -> log.warn("Could not save captcha count for user " + usernameForLog)))
                .onFailure(e -> log.warn("An exception occurred while setting currentFailedCount after " +
                        "for user " + usernameForLog, e));
    }

    @Override
    public boolean isProductMatch(String product) {
        // The match ignores case, so "Bamboo" and "BAMBOO" match as well.
        return StringUtils.equalsIgnoreCase("bamboo", product);
    }

    @Override
    public boolean isModificationOnGetSupported() {
        return false;
    }

    /**
     * Ignores req and tests prefixes only; the old login path needs its own test because
     * "/userlogin!doDefault.action" does not start with "/userlogin.action".
     */
    @Override
    public boolean isRequestMapped(HttpServletRequestFacade req, String path) {
        return path.startsWith(getLoginPage()) || path.startsWith(getOldLoginPage());
    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {
        // Strips the context path and any ";jsessionid" suffix, e.g.
        // "/ctx/browse/PLAN-1;jsessionid=AB" with context "/ctx" becomes "/browse/PLAN-1".
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        int jsessionIdx = requestPath.indexOf(";jsessionid");
        if (jsessionIdx != -1) {
            requestPath = requestPath.substring(0, jsessionIdx);
        }

        // Prefix checks need the trailing slash, so "/browse" alone is not forced while
        // "/browse/X" is; the ".action" pages must match exactly, which works because
        // getRequestURI carries no query string.
        if (super.isForceLoginRequestMapped(req)
            || requestPath.equals("/")
            || requestPath.startsWith("/browse/")
            || requestPath.equals("/allPlans.action")
            || requestPath.equals("/currentActivity.action")
            || requestPath.equals("/myBamboo.action")
            || requestPath.startsWith("/reports/")
            || requestPath.startsWith("/authors/")
            || requestPath.startsWith("/deploy/viewAllDeploymentProjects.action")
            ) {
                return true;
            }

            // Forwarded requests (e.g. to error pages) keep the original URI in this attribute
            String forwardedRequestUri = (String) req.getAttribute("jakarta.servlet.forward.request_uri");
            // This URI still includes the context path, so it is cut off before the test; among
            // forwarded requests only browse pages force a login.
            if (forwardedRequestUri != null) {
                forwardedRequestUri = forwardedRequestUri.substring(req.getContextPath().length());
                return forwardedRequestUri.startsWith("/browse/");
            } else {
                return false;
            }

        }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
        return isMainLoginPage(req);
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequestFacade request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.startsWith(getLoginPage()) || internalPath.startsWith(getOldLoginPage());
    }

    /**
     * The branches are tried in order: a forced redirect to the login page, then passing the
     * request on untouched, then passing on login page requests that already carry a Kerberos
     * flag, and otherwise a meta refresh to the login page.
     */
    @Override
    public void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
        final String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        final String queryString = req.getQueryString();

        // The redirect always carries trykerberos, and os_destination carries the encoded path,
        // "%3F" and the encoded query, so both reach the login page as a single parameter value.
        if (isForceLoginRequestMapped(req) && shouldDispatchToLoginPage(kerbConfManager)) {
            // force redirect to login page
            resp.sendRedirect(
                    req.getContextPath() + getLoginPage()  + "?trykerberos" + "&os_destination="
                            + HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(req.getQueryString())
            );
        } else if (!isPageWithLoginForm(req) && !shouldDispatchToLoginPage(kerbConfManager)) {
            // general case, just continue
            chain.doFilterKsso(req, new StatusPreservableHeaderAwareResponse(resp.getHttpServletResponse()));
        } else if (requestPath.startsWith(getLoginPage())
                && (StringUtils.contains(queryString,"nokerberos")
                || StringUtils.contains(queryString, "trykerberos"))) {
            // special cases when we should continue
            chain.doFilterKsso(req, new StatusPreservableHeaderAwareResponse(resp.getHttpServletResponse()));
        } else {
            // dispatch the user to the login page
            String nokerberos = "nokerberos&";

            // When the incoming query already contains trykerberos, the login URL gets no
            // "nokerberos&" prefix. Otherwise it looks like
            // "/ctx/userlogin.action?nokerberos&os_destination=...".
            if (req.getQueryString() != null) {
                if (req.getQueryString().contains("trykerberos")) {
                    nokerberos = "";
                }
            }

            // Same encoding as the forced redirect above: encoded path, an encoded question mark,
            // then the encoded query.
            String targetUrl = HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(req.getQueryString());
            if (targetUrl.contains("logout%3FSAMLResponse")) {
                // No destination when coming back from a SAML logout response
                targetUrl = "";
            }

            metaRefresh(resp, req.getContextPath() + getLoginPage() + "?" + nokerberos + "os_destination=" +
                    targetUrl);
        }
    }

    /**
     * The existing session is replaced before the success callback and the session attribute are
     * set, so the authenticated principal is stored in a fresh session rather than the one that
     * existed before login. isAppLoggedIn later reads that same attribute.
     */
    @Override
    public Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
        invalidateSession(req);
        authenticationListener.authenticationSuccess(new Authenticator.Result.Success(user), req, res);
        req.getSessionKsso().setAttribute("seraph_defaultauthenticator_user", user);
        resetCaptchaOnSsoLogin(user);
        return user;
    }

    private void resetCaptchaOnSsoLogin(Principal user) {
        try {
            log.debug("Resetting captcha for user {} during SSO login.", user.getName());
            // The manager type is loaded through the class loader of the user manager's
            // implementation, and resetFailedLoginAttemptsCount is looked up on the component's
            // runtime class. Only the four reflective exceptions are caught, so a reset failure of
            // that kind is logged and does not stop the SSO login.
            final Object loginInformationManager = ComponentLocator.getComponent(bambooUserManager.getClass().getClassLoader()
                    .loadClass("com.atlassian.bamboo.user.LoginInformationManager"));
            final Method resetFailedLoginAttemptsCount = loginInformationManager.getClass()
                    .getMethod("resetFailedLoginAttemptsCount", String.class);
            resetFailedLoginAttemptsCount.invoke(loginInformationManager, user.getName());
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                InvocationTargetException e) {
            log.warn("Problem resetting capthca on SSO login", e);
        }
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // This and the directory and group overrides below run the inherited operation through
        // runTxUnchecked, runTx or runTx2, so each change happens inside the host transaction with
        // the mutative flag set.
        runTxUnchecked(() -> super.publishUserAuthenticatedEvent(user, req, res));
    }

    @Override
    public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean isNewlyCreatedUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        // runTx2 keeps InactiveAccountException declared and rethrows it unchanged, unlike runTx
        // below.
        runTx2(() -> super.optionallyUpdateUserFromRemoteDirectory(username, directory, isNewlyCreatedUser));
    }

    @Override
    public boolean createDelegatedUser(Directory directory, String username) {
        return runTxUnchecked(() -> super.createDelegatedUser(directory, username));
    }

    @Override
    public void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException {
        // Through runTx, an InactiveAccountException raised inside is rethrown as an unchecked
        // RuntimeException, because this method does not declare it.
        runTx(() -> super.addOrUpdateLdapUser(username, remote));
    }

    @Override
    public void optionallyUpdateDelegatedUser(Directory directory, User user) {
        runTxUnchecked(() -> super.optionallyUpdateDelegatedUser(directory, user));
    }

    @Override
    public void optionallyAddCrowdGroups(User user) {
        runTxUnchecked(() -> super.optionallyAddCrowdGroups(user));
    }

    @Override
    public boolean setDefaultGroups(Principal principal, Directory directory) {
        return runTxUnchecked(() -> super.setDefaultGroups(principal, directory));
    }

    @Override
    public GroupMembershipChangeResult addToGroupIfUserNotMember(Principal principal, String groupName) {
        return runTxUnchecked(() -> super.addToGroupIfUserNotMember(principal, groupName));
    }

    @Override
    public GroupMembershipChangeResult removeUserFromGroup(Principal principal, String groupName) {
        return runTxUnchecked(() -> super.removeUserFromGroup(principal, groupName));
    }

    @Override
    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive) throws UserAlreadyExistsException {
        // The Runnable passed to runTxUnchecked cannot throw checked exceptions, so a
        // duplicate-user failure is recorded in the flag and the callback returns normally.
        AtomicBoolean failed = new AtomicBoolean(false);
        runTxUnchecked(() -> {
            try {
                super.addUser(directory, username, fullName, email, groups, isActive);
            } catch (UserAlreadyExistsException e) {
                failed.set(true);
            }
        });
        // The exception is rebuilt from the directory id and username after the transaction call
        // has returned, so callers still see UserAlreadyExistsException.
        if (failed.get()) {
            throw new UserAlreadyExistsException(directory.getId(), username);
        }
    }

    @Override
    public void updateUser(Directory directory, String username, String fullName, String email, boolean isActive) {
        runTxUnchecked(() -> super.updateUser(directory, username, fullName, email, isActive));
    }

    @Override
    public UserCleanupResult cleanupInactiveUsers(final String currentUserName, final DryRunAttributes dryRunAttributes, final DateTime runTimestamp, final String runId) throws ConfigurationException {
        // Same pattern as addUser: the checked exception is stored from inside the callback, and
        // the callback returns null.
        final AtomicReference<ConfigurationException> configurationException = new AtomicReference<>();
        final UserCleanupResult userCleanupResult = runTxUnchecked(() -> {
            try {
                return super.cleanupInactiveUsers(currentUserName, dryRunAttributes, runTimestamp, runId);
            } catch (ConfigurationException e) {
                log.error("Encountered an error while trying to execute user cleanup.", e);
                configurationException.set(e);
                return null;
            }
        });
        // The exception is rethrown only when both the result is null and an exception was stored,
        // so a null result from the superclass with no exception is returned as it is.
        if (userCleanupResult == null && configurationException.get() != null) {
            throw configurationException.get();
        }
        return userCleanupResult;
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Reads the same attribute name that getLastLoginParameter returns; the two values must
        // stay equal.
        return user.getValue("lastAuthenticated");
    }

    @Override
    public String getLastLoginParameter() {
        return "lastAuthenticated";
    }

    @Override
    public String getDefaultAdminGroupName() {
        // Returns "bamboo-admin" only when a group with exactly that name exists, and null
        // otherwise, e.g. when only "Bamboo-Admin" exists.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("bamboo-admin"))) {
            return "bamboo-admin";
        } else {
            return null;
        }
    }

    /**
     * Calls the reflected static method with the thread context class loader switched to
     * ComponentLocator's loader; any failure, including one thrown by the invoked method, is
     * rethrown wrapped in a RuntimeException.
     */
    private Map<String, Object> getRequestCache() {
        try {
            return (Map<String, Object>) ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> {
                return (Map) getRequestCache.invoke(null);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing happens when there is no session yet; otherwise the old session is invalidated and a
     * new one is created at once through the plain getSession(true).
     */
    private void invalidateSession(HttpServletRequestFacade req) {
        HttpSessionFacade session = req.getSessionKsso(false);
        if (session != null) {
            session.invalidate();
            req.getSession(true);
        }
    }

    /**
     * Only POST counts: a POST to the login action under the context path, or to the inherited
     * default REST authentication endpoint. A GET of the login page is not a login request.
     */
    @Override
    public boolean isLoginRequest(HttpServletRequestFacade req) {
        return "POST".equals(req.getMethod()) && (
                req.getRequestURI().startsWith(req.getContextPath() + "/userlogin.action")
                        || isDefaultRestEndpointForAuthentication(req)
        );
    }

    @Override
    protected boolean isAppLoggedIn(HttpSessionFacade session) {
        // The attribute is the one authenticateWithProduct stores after an SSO login.
        return session.getAttribute("seraph_defaultauthenticator_user") != null;
    }

    /**
     * A null request goes to the superclass; any real request always gets false.
     */
    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        if (req == null) {
            return super.shouldLoginManually(null, res);
        } else {
            //no manual login for bamboo
            return false;
        }
    }

    /**
     * Redirect targets are tried in order: the original or forwarded URL for forced-login paths,
     * then the os_destination parameter, then the context root.
     */
    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException {
        preventCaching(res);
        if (isForceLoginRequestMapped(req)) {
            String url = getPossiblyForwardedRedirectURL(req);
            if (url != null) {
                res.sendRedirect(url);
                return;
            }
        }
        // os_destination is treated as a path under the context, is prefixed with it, and goes
        // through safeRedirect rather than straight to sendRedirect.
        String origUrl = req.getParameter("os_destination");
        if (origUrl != null) {
            safeRedirect.sendRedirect(req.getContextPath() + origUrl, req, res, this);
        } else {
            res.sendRedirect(req.getContextPath() + "/");
        }
    }

    /**
     * For a forwarded request, returns the original URI from the forward attribute, which includes
     * the context path, without a query string. Otherwise it returns the request URI plus "?query"
     * when a query exists, e.g. "/ctx/browse/X?a=1". It returns null only when neither URI is
     * available.
     */
    private String getPossiblyForwardedRedirectURL(HttpServletRequestFacade req) {
        String url = (String) req.getAttribute("jakarta.servlet.forward.request_uri");
        String queryString = null;

        if (url == null) {
            // not a forwarded request
            url = req.getRequestURI();
            queryString = req.getQueryString();
        }

        if (url != null) {
            // the query string is only set for requests that were not forwarded
            if (queryString != null) {
                url += "?" + queryString;
            }
            return url;
        }

        return null;
    }

    @Override
    public MultipartHttpRequest getMultipartRequest(HttpServletRequestFacade req, long maxSize) throws IOException {
        // Three candidate loaders are searched in order: the user manager implementation's, the
        // wrapped request class's and the thread context loader. When no Struts wrapper is found,
        // the superclass parses the body itself, limited by maxSize.
        StrutsMultipartRequest struts = StrutsMultipartRequest.find(req, bambooUserManager.getClass().getClassLoader(),
                req.getClassOfDelegate().getClassLoader(), Thread.currentThread().getContextClassLoader()).orElse(null);
        if (struts == null) {
            log.warn("No Struts MultiPartRequestWrapper found for {} (contentType={}); parsing the body directly instead.",
                    req.getRequestURI(), req.getContentType());
            return super.getMultipartRequest(req, maxSize);
        }
        // Parameters and files are read from the Struts wrapper, which has already consumed the
        // multipart body.
        return new MultipartHttpRequest(req) {
            @Override
            public String getParameter(String name) {
                return struts.getParameter(name);
            }

            @Override
            public byte[] getFile(String name) {
                return struts.getFile(name);
            }

            @Override
            public String getFilename(String name) {
                return struts.getFilename(name);
            }
        };
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.bamboo.user.authentication.BambooAuthenticator";
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/user/viewUsers.action";
    }

    @Override
    public String normalizeUsername(String username) {
        // toLowerCase() without an argument uses the JVM default locale, so results may differ
        // between locales for some letters.
        return username != null ? username.toLowerCase() : null;
    }

    @Override
    public String getLoginPage() {
        return "/userlogin.action";
    }

    private String getOldLoginPage() {
        return "/userlogin!doDefault.action";
    }

    @Override
    public String getMainLogoutPage() {
        return "/start.action";
    }

    @Override
    public String getForgotPasswordLinkHrefPattern() {
        return "/forgotPassword.action";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5504;
    }

    @Override
    public Optional<String> getClusterNodeId() {
        File clusterNodeProperties = new File(applicationProperties.getHomeDirectory(), "cluster-node.properties");
        // A missing home file yields an empty result; a read error is logged and also yields
        // empty, as does a file without a node.id property.
        if (!clusterNodeProperties.isFile()) return Optional.empty();

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(clusterNodeProperties)) {
            props.load(in);
        } catch (IOException e) {
            log.warn("Could not read cluster-node.properties", e);
            return Optional.empty();
        }

        return Optional.ofNullable(props.getProperty("node.id"));
    }

    /**
     * Lets a lambda throw the three checked directory exceptions; asCallable adapts it to a
     * callable that returns null so both shapes share runTx(UserDirectoryCallable).
     */
    @FunctionalInterface
    interface UserDirectoryRunnable {
        void run() throws UserNotFoundException, OperationFailedException, InactiveAccountException;

        default UserDirectoryCallable<Void> asCallable() {
            return () -> {
                run();
                return null;
            };
        }
    }

    @FunctionalInterface
    interface UserDirectoryCallable<T> {
        T call() throws UserNotFoundException, OperationFailedException, InactiveAccountException;
    }

    /**
     * Wraps a Struts MultiPartRequestWrapper that is reached only by reflection, so the plugin
     * needs no compile-time Struts dependency; the loader that loaded wrapperClass is also used
     * for related Struts classes.
     */
    private static final class StrutsMultipartRequest {
        private static final String STRUTS_MULTIPART_PACKAGE = "org.apache.struts2.dispatcher.multipart.";

        private final Object wrapper;
        private final Class<?> wrapperClass;

        private StrutsMultipartRequest(Object wrapper, Class<?> wrapperClass) {
            this.wrapper = wrapper;
            this.wrapperClass = wrapperClass;
        }

        /**
         * The first loader that can load the wrapper class and finds an instance of it in the
         * request wins. Null loaders are skipped, and loaders that cannot load the class, or that
         * fail with a LinkageError, are passed over.
         */
        static Optional<StrutsMultipartRequest> find(HttpServletRequestFacade request, ClassLoader... hostClassLoaders) {
            for (ClassLoader classLoader : hostClassLoaders) {
                if (classLoader == null) continue;
                try {
                    // Passing false as the second argument loads the class without running its
                    // static initializers.
                    Class<?> wrapperClass = Class.forName(STRUTS_MULTIPART_PACKAGE + "MultiPartRequestWrapper",
                            false, classLoader);
                    Object wrapper = HttpServletRequestFacade.unpackWrappedRequestType(request, wrapperClass);
                    if (wrapper == null) continue;
                    return Optional.of(new StrutsMultipartRequest(wrapper, wrapperClass));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not loadable from this class loader, try the next candidate
                }
            }

            return Optional.empty();
        }

        String getParameter(String name) {
            return (String) invoke(wrapperClass, wrapper, "getParameter", name);
        }

        /**
         * getFiles returns an array whose elements are either java.io.File or UploadedFile
         * instances. A File is read at once, while for UploadedFile the first element with
         * non-null content is returned; with no usable content the result is null.
         */
        byte[] getFile(String name) {
            Object[] files = (Object[]) invoke(wrapperClass, wrapper, "getFiles", name);
            if (files == null) return null;

            Class<?> uploadedFileClass = null;
            for (Object file : files) {
                if (file instanceof File) {
                    return readContent(file);
                } else {
                    if (uploadedFileClass == null) {
                        // UploadedFile is loaded lazily, at most once per call, and only when a
                        // non-File element appears.
                        uploadedFileClass = loadStrutsClass("UploadedFile");
                    }
                    Object content = invoke(uploadedFileClass, file, "getContent");
                    if (content != null) {
                        return readContent(content);
                    }
                }
            }

            return null;
        }

        String getFilename(String name) {
            String[] fileNames = (String[]) invoke(wrapperClass, wrapper, "getFileNames", name);

            // Only the first file name is used; a null or empty array gives null.
            if (fileNames == null || fileNames.length == 0) return null;

            return fileNames[0];
        }

        /**
         * Resolves a class from the same Struts package through the loader that loaded the
         * wrapper, so the types match the wrapper instance; a missing class becomes an
         * IllegalStateException.
         */
        private Class<?> loadStrutsClass(String simpleName) {
            try {
                return Class.forName(STRUTS_MULTIPART_PACKAGE + simpleName, false, wrapperClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Accepts File, Path, byte[] and InputStream content. A byte array is returned as is, a
         * stream is read fully and then closed, and any other type is an IllegalStateException.
         * IOException is rethrown wrapped in a RuntimeException.
         */
        private static byte[] readContent(Object content) {
            try {
                if (content instanceof File file) {
                    return FileUtils.readFileToByteArray(file);
                } else if (content instanceof Path) {
                    return Files.readAllBytes((Path) content);
                } else if (content instanceof byte[] bytes) {
                    return bytes;
                } else if (content instanceof InputStream in) {
                    try(in) {
                        return IOUtils.toByteArray(in);
                    }
                } else {
                    throw new IllegalStateException(
                            "Unsupported Struts UploadedFile content type: " + content.getClass().getName());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Every argument is typed as String when looking up the method, so invoke(t, w,
         * "getFiles", "upload") finds getFiles(String), and calling with no arguments finds a
         * no-argument method such as getContent().
         */
        private static Object invoke(Class<?> type, Object target, String methodName, String... args) {
            Class<?>[] parameterTypes = new Class[args.length];
            Arrays.fill(parameterTypes, String.class);
            try {
                return type.getMethod(methodName, parameterTypes).invoke(target, (Object[]) args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot call " + methodName + " on " + type.getName() + " reflectively", e);
            }
        }
    }

    /**
     * Unchecked carrier that lets the checked Crowd exceptions leave a TransactionCallback; runTx
     * unwraps it after the transaction call.
     */
    private static class WrappedCrowdException extends RuntimeException {
        public WrappedCrowdException(CrowdException e) {
            super(e);
        }
    }

    /**
     * Adapts a Runnable to a callback that returns null, so both overloads share the same flag
     * handling.
     */
    private void runTxUnchecked(Runnable runnable) {
        TransactionCallback<Void> cb = () -> {
            runnable.run();
            return null;
        };
        runTxUnchecked(cb);
    }

    private <T> T runTxUnchecked(TransactionCallback<T> callback) {
        // The flag is set before the transaction starts and handled in finally, so it is restored
        // whether the callback returns or throws.
        Map<String, Object> cache = getRequestCache();

        // put returns the previous value, or null when the key was absent. The finally block
        // writes the old value back only when it was non-null.
        final Object prev = cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, true);
        try {
            return transactionTemplate.execute(callback);
        } finally {
            if (prev != null)
            cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, prev);
        }
    }

    /**
     * This signature does not declare InactiveAccountException, so that exception is rethrown as a
     * RuntimeException with it as the cause; the other two pass through unchanged.
     */
    private void runTx(UserDirectoryRunnable runnable) throws UserNotFoundException, OperationFailedException {
        UserDirectoryCallable<Void> callable = runnable.asCallable();
        try {
            runTx(callable);
        } catch (InactiveAccountException e) {
            throw (RuntimeException) new RuntimeException("Unexpected checked exception").initCause(e);
        }
    }

    /**
     * Same as runTx above, but InactiveAccountException stays declared and is rethrown unchanged.
     */
    private void runTx2(UserDirectoryRunnable runnable) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
        UserDirectoryCallable<Void> callable = runnable.asCallable();
        runTx(callable);
    }

    /**
     * Combines the request-cache flag with the checked-exception tunnel: wrap converts the three
     * checked exceptions to WrappedCrowdException inside the transaction, and this method turns it
     * back into the original exception.
     */
    private <T> T runTx(UserDirectoryCallable<T> callable) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
        Map<String, Object> cache = getRequestCache();
        final Object prev = cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, true);
        try {
            TransactionCallback<T> cb = wrap(callable);
            return transactionTemplate.execute(cb);
        } catch (WrappedCrowdException e) {
            return unwrapException(e);
        } finally {
            if (prev != null)
                cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, prev);
        }
    }

    /**
     * Rethrows the cause with its original checked type. A WrappedCrowdException with any other
     * cause is rethrown as it is; wrap only ever creates it with one of these three causes.
     */
    private <T> T unwrapException(WrappedCrowdException e) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
        Throwable cause = e.getCause();
        if (cause instanceof UserNotFoundException) {
            throw ((UserNotFoundException) cause);
        } else if (cause instanceof OperationFailedException) {
            throw ((OperationFailedException) cause);
        } else if (cause instanceof InactiveAccountException) {
            throw ((InactiveAccountException) cause);
        }
        throw e;
    }

    /**
     * The cast to CrowdException relies on each of the three caught exception types being a
     * CrowdException subclass.
     */
    private <T> TransactionCallback<T> wrap(UserDirectoryCallable<T> callback) {
        return () -> {
            try {
                return callback.call();
            } catch (UserNotFoundException | OperationFailedException | InactiveAccountException e) {
                throw new WrappedCrowdException((CrowdException) e);
            }
        };
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        // Falls back to the parameter as given whenever decryption produced nothing, so callers
        // always get a value to use.
        return decryptLdapPassword(ldapPasswordParameter).getOrElse(ldapPasswordParameter);
    }

    /**
     * Loads the encryption service through the user manager implementation's class loader and
     * calls isEncrypted and decrypt by reflection. A value not reported as encrypted is returned
     * unchanged. Option.of turns a null result into none, and reflective or other exceptions are
     * logged and also give none.
     */
    protected Option<String> decryptLdapPassword(String encryptedLdapPassword) {
        try {
            final Object secretEncryptionServiceInternal = ComponentLocator.getComponent(bambooUserManager.getClass()
                    .getClassLoader().loadClass("com.atlassian.bamboo.crypto.instance.SecretEncryptionServiceInternal"));
            final Method isEncrypted = secretEncryptionServiceInternal.getClass().getMethod("isEncrypted", String.class);
            String ldapPassword = encryptedLdapPassword;
            final boolean isEncryptedResult = (Boolean) isEncrypted.invoke(secretEncryptionServiceInternal,
                    encryptedLdapPassword);
            if (isEncryptedResult) {
                final Method decrypt = secretEncryptionServiceInternal.getClass().getMethod("decrypt", String.class);
                ldapPassword = (String) decrypt.invoke(secretEncryptionServiceInternal, encryptedLdapPassword);
            }
            return Option.of(ldapPassword);
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException |
                NoSuchMethodException e) {
            log.warn("Could not load method in LDAP password fetch: ", e);
        } catch (Exception e) {
            log.warn("Failed to fetch LDAP password: ", e);
        }
        return Option.none();
    }

    @Override
    public void hasUsedTraditionalLogin(HttpServletRequestFacade request, HttpServletResponseFacade response) {
        log.debug("Setting traditional login cookie");
        // The cookie this sets is the one notLoginRequest below removes by name.
        CookieUtil.setTraditionalLoginCookie(request, response);
    }

    @Override
    public void notLoginRequest(HttpServletRequestFacade request, HttpServletResponseFacade response) {
        log.debug("Removing traditional login cookie");
        CookieUtil.removeCookie(request, response, "hasUsedTraditionalLogin");
    }

    @Override
    public boolean isSyncDirCompatible() {
        return false;
    }

    @Override
    public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
        // Versions reported below 10.1 return true, e.g. 9.6 gives true while 10.1 gives false.
        final Version applicationVersion = Version.of(applicationProperties.getVersion());
        return applicationVersion.isLowerThan(Version.of("10.1"));
    }

    @Override
    public int getCurrentPlatform() {
        final Version applicationVersion = Version.of(applicationProperties.getVersion());
        // The ranges are checked in order: below 10 gives 6, from 10 up to below 12 gives 7, and
        // anything else gives 8; e.g. 11.0 gives 7.
        if (applicationVersion.isLowerThan(Version.of("10"))) {
            return 6;
        } else if (applicationVersion.isLowerThan(Version.of("12"))) {
            return 7;
        }
        return 8;
    }

    @Override
    public boolean isLicensed(final Principal user) {
        // Looks up the host user by the principal's name and delegates the decision to the
        // inherited canLogin with a null second argument.
        final BambooUser applicationUser = bambooUserManager.getBambooUser(user.getName());
        return canLogin(applicationUser, null);
    }

    @Override
    public String getForgotPasswordUrl() {
        return "/forgotPassword.action";
    }

    @Override
    public String getDefaultLicenseGroup() {
        return "bamboo-users";
    }

    @Override
    public boolean shouldIncludeContextPathInWebResource() {
        return false;
    }

    @Override
    public File getLogDirectory() {
        // The local home directory is used when the host reports one; otherwise the shared home
        // directory is used, with "logs" appended in both cases.
        return new File(applicationProperties.getLocalHomeDirectory()
                .map(Path::toString).orElseGet(() -> getHomeDirectory().toString()), "logs");
    }
}
