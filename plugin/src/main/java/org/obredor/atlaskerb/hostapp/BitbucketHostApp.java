/*
 * Adapts the shared single sign-on host logic in DefaultHostApp to Bitbucket. It decides which
 * request paths get Kerberos or forced-login handling, and it recognises login, SCM, REST,
 * account-edit and LDAP-directory requests. A login is completed by notifying the SAL
 * authentication listener and placing a host user-state object in the session. Host-internal
 * classes such as SecurityContextHolder, CrowdControl and AuthenticatedUserState are reached by
 * reflection, either once in the constructor or on each login. The failed-login count lives in a
 * Crowd user attribute: it is read through CrowdService and written through CrowdControl. LDAP
 * passwords are held in the session on a directory save and stored encrypted on the troubleshoot
 * request that follows, so those two requests must come in that order.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;
import com.obtetro.servlet.http.StatusPreservableHeaderAwareResponse;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction1;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.AESCrypto;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BitbucketHostApp extends DefaultHostApp
{
    /**
     * Looked up from ComponentLocator in the constructor; backs isSMTPEnabled, sendEmail and
     * asJson.
     */
    private final MailService mailService;
    /**
     * Static, parameterless clearContext of Spring's SecurityContextHolder, so invalidateSession
     * invokes it with a null target.
     */
    private final Method clearSecurityContextHolderMethod;
    /**
     * Passed with every Success result in authenticateWithProduct; the key is fixed text and
     * getArguments returns null.
     */
    private final Message SUCCESS_MESSAGE;
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Host component found by the CrowdControl class from the parent loader; the receiver for
     * crowdControlSetUserAttributeMethod.
     */
    private final Object crowdControl;
    /**
     * Crowd user attribute read by getFailedLoginAttempts, written by setFailedLoginAttempts and
     * zeroed by resetCaptchaOnSsoLogin.
     */
    public static final String FAILED_AUTHENTICATION_ATTEMPT_COUNT = "failedAuthenticationAttemptCount";
    private final Method crowdControlSetUserAttributeMethod;
    private final LicenseService licenseService;
    private final UserService userService;

    public BitbucketHostApp(
            final TransactionTemplate transactionTemplate,
            final ApplicationProperties applicationProperties,
            final AuthenticationListener authenticationListener,
            final EventPublisher eventPublisher,
            final AuthenticationController authenticationController,
            final PluginAccessor pluginAccessor,
            final CrowdDirectoryService crowdDirectoryService,
            final CrowdService crowdService,
            final SafeRedirect safeRedirect,
            final KerbConfManager kerbConfManager,
            final JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        this.SUCCESS_MESSAGE = new Message() {
            public Serializable[] getArguments() {
                return null;
            }

            public String getKey() {
                return "Successful authentication";
            }
        };
        // These entries mirror the paths isForceLoginRequestMapped tests; the public-repos entry
        // carries its query string because that check compares the query too.
        this.preemptivePathMappings.add("/");
        this.preemptivePathMappings.add("/repos?visibility=public");
        this.preemptivePathMappings.add("/projects");
        this.preemptivePathMappings.add("/projects/*");
        // Services are fetched from ComponentLocator here, not passed in as constructor
        // parameters.
        this.mailService = ComponentLocator.getComponent(MailService.class);
        licenseService = (LicenseService) ComponentLocator.getComponent(LicenseService.class);
        userService = (UserService) ComponentLocator.getComponent(UserService.class);
        this.hasRestApi = true;
        // Locals collect the reflective lookups so each final field is assigned exactly once after
        // the try; a missing class or method aborts construction with a RuntimeException.
        Method clearSecurityContextHolderMethod;
        Object crowdControl = null;
        Method crowdControlSetUserAttributeMethod = null;
        try {
            // Host classes are loaded from the parent classloader.
            final ClassLoader loader = this.getClass().getClassLoader().getParent();
            final Class<?> clazz = loader.loadClass("org.springframework.security.core.context.SecurityContextHolder");
            // clearContext takes no parameters, hence the empty type array.
            clearSecurityContextHolderMethod = clazz.getMethod("clearContext", new Class[0]);
            final Class<?> crowdControlClass = loader.loadClass("com.atlassian.stash.internal.crowd.CrowdControl");
            crowdControl = ComponentLocator.getComponent(crowdControlClass);
            crowdControlClass.getDeclaredMethods();
            // The (User, String, Object) signature accepts a boxed Integer from
            // setFailedLoginAttempts and a Long from resetCaptchaOnSsoLogin.
            crowdControlSetUserAttributeMethod = crowdControlClass.getMethod("setUserAttribute", new Class[]{User.class, String.class, Object.class});
        } catch (final ClassNotFoundException | NoSuchMethodException e) {
            throw new RuntimeException("Could not load class", e);
        }
        this.clearSecurityContextHolderMethod = clearSecurityContextHolderMethod;
        this.crowdControl = crowdControl;
        this.crowdControlSetUserAttributeMethod = crowdControlSetUserAttributeMethod;
    }

    /**
     * Reads the attribute as a string and parses it with Integer.parseInt. A missing user, a null
     * value or non-numeric text all end as a Failure that is logged at warn and returned, not
     * thrown. The intersection casts make the lambdas Serializable.
     */
    @Override
    public Try<Integer> getFailedLoginAttempts(Principal principal) {
        final String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
        return Try.of((CheckedFunction0 & Serializable) () -> {
            final UserWithAttributes userWithAttributes = getCrowdService().getUserWithAttributes(principal.getName());
            return userWithAttributes.getValue(FAILED_AUTHENTICATION_ATTEMPT_COUNT);
        }).mapTry((CheckedFunction1 & Serializable) (value) -> {
            return Integer.parseInt((String) value);
        }).onFailure((e) -> {
            this.log.warn("An exception occurred while obtaining currentFailedCount after for user " + usernameForLog, e);
        });
    }

    /**
     * Loads the user with attributes, then calls CrowdControl.setUserAttribute reflectively, with
     * count boxed as an Integer. Any exception, including one thrown inside the host method and
     * wrapped as InvocationTargetException, becomes a logged Failure.
     */
    @Override
    public Try<Void> setFailedLoginAttempts(final Principal principal, final int count) {
        final String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
        return Try.run(() -> {
            final UserWithAttributes userWithAttributes = this.getCrowdService().getUserWithAttributes(principal.getName());

            // setAccessible is repeated on every call, before invoke.
            BitbucketHostApp.this.crowdControlSetUserAttributeMethod.setAccessible(true);
            BitbucketHostApp.this.crowdControlSetUserAttributeMethod.invoke(BitbucketHostApp.this.crowdControl, userWithAttributes,
                    BitbucketHostApp.FAILED_AUTHENTICATION_ATTEMPT_COUNT, count);

        }).onFailure((e) -> {
            this.log.warn("An exception occurred while setting currentFailedCount after for user " + usernameForLog, e);
        });
    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        return Option.of("https://confluence.atlassian.com/bitbucketserver/allowing-public-access-to-code-776639799.html");
    }

    /**
     * The path is taken with the context path stripped: URI /bb/projects/ABC with context /bb
     * gives /projects/ABC, which matches the /projects/ prefix. Because && binds tighter than ||,
     * the query test applies only to /repos, and the whole query must equal visibility=public;
     * visibility=public&page=2 does not match.
     */
    @Override
    public boolean isForceLoginRequestMapped(final HttpServletRequestFacade req) {
        final String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        return super.isForceLoginRequestMapped(req) || requestPath.equals("/projects") || requestPath.startsWith("/projects/") || requestPath.equals("/") || requestPath.equals("/repos") && "visibility=public".equals(req.getQueryString());
    }

    public boolean isProductMatch(final String product) {
        return StringUtils.equalsIgnoreCase("bitbucket", product);
    }

    public String getUserManagerLink() {
        return "/admin/users?create";
    }

    /**
     * Decides from the request alone. Login-form pages always match, /scm requests match only
     * while the Bitbucket SCM setting is on, and /kerberos-scm requests always match.
     */
    public boolean isRequestMapped(final HttpServletRequestFacade req, final String path) {
        return this.isPageWithLoginForm(req) || (this.isScmRequest(req) && this.kerbConfManager.isBitbucketScmUrlsEnabled()) || this.isKerberosScmRequest(req);
    }

    /**
     * The login form counts on either the /login or the /mvc/login internal path.
     */
    public boolean isPageWithLoginForm(final HttpServletRequestFacade req) {
        return this.isMainLoginPage(req) || HttpUrlUtils.getInternalPath(req).equals("/mvc/login");
    }

    public boolean isMainLoginPage(final HttpServletRequestFacade request) {
        final String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.equals("/login");
    }

    /**
     * Checks the session key that authenticateWithProduct writes, so a session set up there counts
     * as logged in.
     */
    protected boolean isAppLoggedIn(final HttpSessionFacade session) {
        return session.getAttribute("__bbs.security.ctx") != null;
    }

    /**
     * Branch order matters. A null request defers to the parent. An /scm request with the SCM
     * setting off always logs in manually. An SCM or /kerberos-scm request without a Basic header
     * returns false so Negotiate can proceed. Anything else is manual only on a bare /login with
     * neither next nor nextUrl; an /scm request carrying Basic auth reaches that last check and
     * yields false.
     */
    public boolean shouldLoginManually(final HttpServletRequestFacade req, final HttpServletResponseFacade res) {
        if (req == null) {
            return super.shouldLoginManually(null, res);
        } else if (this.isScmRequest(req) && !this.kerbConfManager.isBitbucketScmUrlsEnabled()) {
            return true;
        } else if ((this.isScmRequest(req) || this.isKerberosScmRequest(req)) && !this.hasBasicAuth(req)) {
            return false;
        } else {
            final String requestPath = req.getRequestURI().substring(req.getContextPath().length());
            return requestPath.equals("/login") && req.getParameter("next") == null && req.getParameter("nextUrl") == null;
        }
    }

    /**
     * Only POST counts, so a GET to /j_atl_security_check or /websudo is not a login request.
     */
    public boolean isLoginRequest(final HttpServletRequestFacade req) {
        final String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        return ("/j_atl_security_check".equals(requestPath) || this.isDefaultRestEndpointForAuthentication(req) || "/websudo".equals(requestPath)) && "POST".equals(req.getMethod());
    }

    public boolean legacyIsPasswordLoginRequest(final HttpServletRequestFacade req) {
        return StringUtils.isNotBlank(req.getParameter("j_password"));
    }

    /**
     * Parses the body as JSON and prefers password over j_password. A body with neither key, or
     * any read or parse error, returns null.
     */
    public String newGetLoginRequestPassword(final HttpServletRequestFacade req) {
        try {
            final JSONObject jsonObject = new JSONObject(this.readRequestBody(req));
            if (jsonObject.has("password")) {
                return jsonObject.getString("password");
            } else {
                return !jsonObject.has("j_password") ? null : jsonObject.getString("j_password");
            }
        } catch (final Exception e) {
            return null;
        }
    }

    public String legacyGetLoginRequestUsername(final HttpServletRequestFacade req) {
        return req.getParameter("j_username");
    }

    public String legacyGetLoginRequestPassword(final HttpServletRequestFacade req) {
        return req.getParameter("j_password");
    }

    public String getTargetParameterName() {
        return "next";
    }

    /**
     * Case-sensitive prefix that includes the trailing space.
     */
    private boolean hasBasicAuth(final HttpServletRequestFacade req) {
        final String authorization = req.getHeader("Authorization");
        return authorization != null && authorization.startsWith("Basic ");
    }

    /**
     * Servlet-path prefix; /kerberos-scm does not start with /scm, so this test and
     * isKerberosScmRequest never both match.
     */
    private boolean isScmRequest(final HttpServletRequestFacade req) {
        return req.getServletPath().startsWith("/scm");
    }

    private boolean isKerberosScmRequest(final HttpServletRequestFacade req) {
        return req.getServletPath().startsWith("/kerberos-scm");
    }

    /**
     * REST paths continue down the chain inside a status-preserving wrapper. Browser paths either
     * get a meta refresh for a SAML logout response, or a redirect to the login page, or continue
     * the chain when already under /login or when dispatching is off. SCM paths do not continue
     * the chain.
     */
    public void dispatchToLogin(final HttpServletRequestFacade req, final HttpServletResponseFacade resp, final FilterChainFacade chain) throws IOException {
        final String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        if (this.isRestApi(requestPath)) {
            chain.doFilterKsso(req, new StatusPreservableHeaderAwareResponse(resp));
        } else if (!this.isScmRequest(req) && !this.isKerberosScmRequest(req)) {
            if (req.getQueryString() != null && req.getQueryString().contains("logout?SAMLResponse")) {
                this.metaRefresh(resp, "login?next=");
            } else if (this.shouldDispatchToLoginPage(this.kerbConfManager) && !requestPath.startsWith("/login")) {
                final String qs = req.getQueryString() != null ? "?" + req.getQueryString() : "";
                // The path and query are URL-encoded into next: /bb/projects?x=1 with context /bb
                // redirects to /bb/login?next= followed by the encoded /projects?x=1.
                resp.sendRedirect(req.getContextPath() + "/login?next=" + HttpUrlUtils.urlEncode(requestPath + qs));
            } else {
                chain.doFilterKsso(req, resp);
            }
        } else {
            // setHeader then addHeader so both the Basic and the Negotiate challenge are sent.
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Atlassian Bitbucket\"");
            resp.addHeader("WWW-Authenticate", "Negotiate");
        }

    }

    /**
     * Clears the host's Spring security context before the parent invalidates the session; a
     * reflective failure is rethrown and skips the parent call.
     */
    public void invalidateSession(final HttpServletResponseFacade res, final HttpServletRequestFacade req) {
        try {
            this.clearSecurityContextHolderMethod.invoke(null);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke SecurityContextHolder.clearContext", e);
        }

        super.invalidateSession(res, req);
    }

    /**
     * Order: notify the listener, read the user id reflectively, then store an
     * AuthenticatedUserState built with an empty map under the session key isAppLoggedIn checks. A
     * failure while building it is rethrown, whereas a captcha-reset failure is only logged at
     * debug.
     */
    public Principal authenticateWithProduct(final HttpServletRequestFacade req, final HttpServletResponseFacade res, final Principal user) {
        this.authenticationListener.authenticationSuccess(new Authenticator.Result.Success(this.SUCCESS_MESSAGE, user), req, res);
        final Integer userId = this.getUserId(user);

        try {
            // The loader of a host API class is used to reach the host-internal class.
            final ClassLoader loader = CrowdDirectoryService.class.getClassLoader();
            final Class<?> ausClass = loader.loadClass("com.atlassian.stash.internal.spring.security.AuthenticatedUserState");
            // The constructor takes a primitive int, so the Integer id is unboxed by newInstance.
            final Object userState = ausClass.getConstructor(new Class[]{Integer.TYPE, Map.class}).newInstance(new Object[]{userId, Collections.emptyMap()});
            req.getSessionKsso().setAttribute("__bbs.security.ctx", userState);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

        try {
            this.resetCaptchaOnSsoLogin(user);
        } catch (Exception e) {
            log.debug("Unable to perform resetCaptchaOnSsoLogin", e);
        }
        return user;
    }

    /**
     * Looks CrowdControl up again and writes 0L to the same attribute getFailedLoginAttempts
     * reads. Reflective errors are logged at warn here, while other runtime exceptions reach the
     * catch in authenticateWithProduct.
     */
    private void resetCaptchaOnSsoLogin(final Principal user) {
        try {
            log.debug("Resetting captcha for user {} during SSO login.", user.getName());
            final ClassLoader cl = UserAdminService.class.getClassLoader();
            final Class<?> clazz = cl.loadClass("com.atlassian.stash.internal.crowd.CrowdControl");
            final Object crowdControl = ComponentLocator.getComponent(clazz);

            // The method is resolved on the component's runtime class rather than on the loaded
            // class.
            final Method setUserAttribute = crowdControl.getClass().getMethod("setUserAttribute", new Class[]{User.class, String.class, Object.class});
            setUserAttribute.invoke(crowdControl, this.crowdService.getUser(user.getName()), FAILED_AUTHENTICATION_ATTEMPT_COUNT, 0L);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.warn("Problem resetting capthca on SSO login", e);
        }
    }

    /**
     * Reads the private field id declared on the principal's direct superclass. A principal whose
     * superclass lacks that field throws a RuntimeException, which aborts authenticateWithProduct.
     */
    Integer getUserId(final Principal user) {
        try {
            final Field id = user.getClass().getSuperclass().getDeclaredField("id");
            id.setAccessible(true);
            return (Integer) id.get(user);
        } catch (final NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Browser requests are redirected to next, else nextUrl, else the current URI. Values starting
     * with http pass unchanged and others get the context path prefixed, so next=/dashboard under
     * context /bb goes to /bb/dashboard. SCM and REST requests instead continue the chain with an
     * AuthenticatedRequest, and JGit clients also get a Negotiate header.
     */
    public void postSuccessfulLoginWithKerberosAction(final Principal user, final HttpServletRequestFacade req, final HttpServletResponseFacade res, final FilterChainFacade chain) throws IOException {
        this.preventCaching(res);
        if (!this.isScmRequest(req) && !this.isKerberosScmRequest(req) && !this.isRestApi(req.getRequestURI().substring(req.getContextPath().length()))) {
            String next = req.getParameter("next");
            if (next == null) {
                next = req.getParameter("nextUrl");
            }

            if (next != null) {
                if (next.startsWith("http")) {
                    this.safeRedirect.sendRedirect(next, req, res, this);
                } else {
                    this.safeRedirect.sendRedirect(req.getContextPath() + next, req, res, this);
                }
            } else {
                this.safeRedirect.sendRedirect(req.getRequestURI(), req, res, this);
            }
        } else {
            final String userAgent = req.getHeader("User-Agent");
            if (userAgent != null && userAgent.contains("JGit")) {
                res.setHeader("WWW-Authenticate", "Negotiate");
            }
            chain.doFilterKsso(new AuthenticatedRequest(user, req), res);
        }
    }

    /**
     * Same target rule as postSuccessfulLoginWithKerberosAction, returned instead of sent.
     */
    public String getRedirectTarget(final HttpServletRequestFacade req) {
        String next = req.getParameter("next");
        if (next == null) {
            next = req.getParameter("nextUrl");
        }

        if (next != null) {
            return next.startsWith("http") ? next : req.getContextPath() + next;
        } else {
            return req.getRequestURI();
        }
    }

    public boolean isSMTPSupported() {
        return true;
    }

    /**
     * Mail counts as enabled only when the host's mail server is configured.
     */
    public boolean isSMTPEnabled() {
        return this.mailService.isHostConfigured();
    }

    public void sendEmail(final String recipient, final String subject, final String body) {
        // One recipient, plain-text body; delivery is left to MailService.submit.
        this.mailService.submit(new MailMessage.Builder().to(new String[]{recipient}).subject(subject).text(body).build());
    }

    public String getLastLoginMillisFromUserWithAttributes(final UserWithAttributes user) {
        // Returns the raw attribute string, using the same name that getLastLoginParameter
        // reports.
        return user.getValue("lastAuthenticationTimestamp");
    }

    public String getLastLoginParameter() {
        return "lastAuthenticationTimestamp";
    }

    /**
     * Prefers home/kerberos when it exists; otherwise returns home/shared/kerberos even if that
     * directory is absent.
     */
    public File getHomeDirectory() {
        File localHome = new File(this.applicationProperties.getHomeDirectory(), "kerberos");
        if (localHome.exists())
            return localHome;

        // Fall back to the shared home directory
        return new File(applicationProperties.getHomeDirectory() + "/shared/", "kerberos");
    }

    public String getLoginPage() {
        return "/login";
    }

    public String getMainLogoutPage() {
        return "/logout";
    }

    public String getForgotPasswordLinkHrefPattern() {
        return "/passwordreset";
    }

    public int getDefaultApiServerPort() {
        return 5503;
    }

    /**
     * Empty when ClusterService cannot be found or the node id is null.
     */
    public Optional<String> getClusterNodeId() {
        final ClusterService clusterService = this.findComponent(ClusterService.class);
        return clusterService == null ? Optional.empty() : Optional.ofNullable((clusterService).getNodeId());
    }

    public boolean isRestApiExcluded(final String path) {
        // Mirroring and SSH REST paths are excluded in addition to whatever the parent excludes.
        return path.startsWith("/rest/mirroring/") || path.startsWith("/rest/ssh/") || super.isRestApiExcluded(path);
    }

    public JSONObject asJson() {
        final JSONObject json = super.asJson();
        json.put("mailServiceIsHostConfigured", this.mailService.isHostConfigured());
        return json;
    }

    /**
     * Overrides only the two user accessors, so chain code after a Kerberos login sees this
     * principal and its name.
     */
    private class AuthenticatedRequest extends HttpServletRequestFacade {
        private final Principal user;

        public AuthenticatedRequest(final Principal user, final HttpServletRequestFacade request) {
            super(request);
            this.user = user;
        }

        public String getRemoteUser() {
            return this.user.getName();
        }

        public Principal getUserPrincipal() {
            return this.user;
        }
    }

    /**
     * The referer's query is cut off first, so a referer ending in /login?next=/x counts as ending
     * in /login. Kerberos for REST is then skipped when the referer is the login or logout page or
     * the path is one of the two listed endpoints; StringUtils treats a missing referer as
     * matching neither.
     */
    public boolean shouldTryKerberosForRest(final HttpServletRequestFacade req, final String path) {
        String referer = req.getHeader("referer");
        if (StringUtils.contains(referer, "?"))
            referer = StringUtils.substring(referer, 0, referer.indexOf("?"));
        return super.shouldTryKerberosForRest(req, path) &&
                !StringUtils.endsWith(referer, "/login") &&
                !StringUtils.endsWith(referer, "/logout") &&
                !StringUtils.endsWith(path, "/rest/analytics/1.0/publish/bulk") &&
                !StringUtils.endsWith(path, "/rest/qr/1.0/batching");
    }

    /**
     * Returns the group name only when a group with exactly that name exists; otherwise null.
     */
    public String getDefaultAdminGroupName() {
        if (this.getAllGroups().stream().anyMatch(group -> group.getName().equals("stash-administrators")))
            return "stash-administrators";

        return null;
    }

    static final String LDAP_CONFIGURE_PATH = "/plugins/servlet/embedded-crowd/configure/ldap";
    static final String LDAP_TROUBLESHOOT_PATH = "/plugins/servlet/embedded-crowd/directories/troubleshoot";

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter, String ldapPasswordSavedByKsso) {
        if (ldapPasswordParameter != null && ldapPasswordParameter.startsWith("{AES_CBC_PKCS5Padding}")) {
            try {
                return AESCrypto.decrypt(ldapPasswordSavedByKsso, kerbConfManager.getLdapPasswordEncryptionKey());
            } catch (Exception e) {
                log.debug("Failed to decrypt LDAP password", e);
                return ldapPasswordParameter;
            }
        } else {
            return ldapPasswordParameter;
        }
    }

    /**
     * The method comparison ignores case; the path must match exactly.
     */
    static boolean isLdapDirectorySave(String canonicalPath, String method) {
        return LDAP_CONFIGURE_PATH.equals(canonicalPath) && "POST".equalsIgnoreCase(method);
    }

    static boolean isLdapDirectoryTroubleshoot(String canonicalPath) {
        return LDAP_TROUBLESHOOT_PATH.equals(canonicalPath);
    }

    @Override
    public boolean isLdapPasswordCaptureRequest(HttpServletRequestFacade req) {
        String path = HttpUrlUtils.getCanonicalInternalPath(req);
        return isLdapDirectorySave(path, req.getMethod()) || isLdapDirectoryTroubleshoot(path);
    }

    /**
     * Two steps: a directory-save POST keeps the plain parameter in the session. A troubleshoot
     * request removes it from the session whether or not it is used, and only when both the
     * password and directoryId are present writes an encrypted copy as the ksso.ldapPassword
     * directory attribute. Failures are logged at warn without the exception.
     */
    @Override
    public void storeLdapPassword(HttpServletRequestFacade req) {
        String path = HttpUrlUtils.getCanonicalInternalPath(req);
        if (isLdapDirectorySave(path, req.getMethod())) {
            req.getSessionKsso().setAttribute("ldapPassword", req.getParameter("ldapPassword"));
        } else if (isLdapDirectoryTroubleshoot(path)) {

            try {
                String ldapPassword = (String) req.getSessionKsso().getAttribute("ldapPassword");
                req.getSessionKsso().removeAttribute("ldapPassword");
                String directoryId = req.getParameter("directoryId");
                if (StringUtils.isNotBlank(ldapPassword) && StringUtils.isNotBlank(directoryId)) {
                    Directory directory = getDirectoryManager().findDirectoryById(Long.parseLong(req.getParameter("directoryId")));

                    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                    // Copying into a new map keeps every existing attribute while adding the
                    // encrypted one.
                    HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                    attrs.put("ksso.ldapPassword", AESCrypto.encrypt(ldapPassword, kerbConfManager.getLdapPasswordEncryptionKey()));
                    builder.setAttributes(attrs);
                    getCrowdDirectoryService().updateDirectory(builder.toDirectory());
                }
            } catch (Exception e) {
                log.warn("Problem saving ldap password in K-SSO");
            }
        }
    }

    @Override
    public boolean isEditAccountGetRequest(HttpServletRequestFacade req) {
        // Matched by URI suffix and a case-insensitive method; the context path is not stripped.
        return StringUtils.endsWith(req.getRequestURI(), "/account") && "GET".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isAdminEditAccountGetRequest(HttpServletRequestFacade req) {
        return StringUtils.endsWith(req.getRequestURI(), "/admin/users/view") && "GET".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isEditAccountPostRequest(HttpServletRequestFacade req) {
        return StringUtils.endsWith(req.getRequestURI(), "/account") && "POST".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isAdminEditAccountPostRequest(HttpServletRequestFacade req) {
        // The admin edit is the REST PUT, not a form POST.
        return StringUtils.endsWith(req.getRequestURI(), "/rest/api/1.0/admin/users") && "PUT".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public String getEditAccountName(HttpServletRequestFacade req) {
        return req.getParameter("displayName");
    }

    @Override
    public String getEditAccountEmail(HttpServletRequestFacade req) {
        return req.getParameter("emailAddress");
    }

    /**
     * Uses the name parameter. For an admin REST PUT without one, it takes the text after the last
     * name= in the referer up to the next &: a referer ending view?name=dev1&tab=2 gives dev1. A
     * null referer gives null, and a referer without name= gives an empty name that is still
     * looked up.
     */
    @Override
    public UserProfile getEditAccountUser(UserManager userManager, HttpServletRequestFacade req) {
        String username = req.getParameter("name");
        if (username == null && isAdminEditAccountPostRequest(req)) {
            username =StringUtils.substringBefore(StringUtils.substringAfterLast(req.getHeader("referer"), "name="), "&");
        }
        return username != null ? userManager.getUserProfile(username) : null;
    }

    /**
     * Any exception, including a missing component, yields null.
     */
    public String getDatabaseUrl() {
        try {
            return ComponentLocator.getComponent(ApplicationPropertiesService.class).getJdbcUrl();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
        // True only for application versions below 9.2.
        Version applicationVersion = Version.of(applicationProperties.getVersion());
        return applicationVersion.isLowerThan(Version.of("9.2"));
    }

    /**
     * Versions below 9 give 6, versions from 9 up to but not including 10 give 7, and all later
     * versions give 8.
     */
    @Override
    public int getCurrentPlatform() {
        Version applicationVersion = Version.of(applicationProperties.getVersion());
        if (applicationVersion.isLowerThan(Version.of("9")))
            return 6;

        if (applicationVersion.isLowerThan(Version.of("10")))
            return 7;

        return 8;
    }

    /**
     * Resolves the Bitbucket user by name and defers to LicenseService.canLogin.
     */
    public boolean isLicensed(final Principal user) {
        final ApplicationUser applicationUser = userService.getUserByName(user.getName());
        return licenseService.canLogin(applicationUser);
    }

    public String getForgotPasswordUrl() {
        return "/passwordreset";
    }

    public String getDefaultLicenseGroup() {
        return "stash-users";
    }

    /**
     * Lists nextUrl before next, the reverse of the lookup order in getRedirectTarget.
     */
    public String[] getTargetUrlParameters() {
        return new String[]{"nextUrl", "next"};
    }
}
