/*
 * Adapts the generic host-application behaviour inherited from DefaultHostApp to Jira and its JSM
 * customer portal. Request predicates sort paths into login, logout, JSM, REST-session, comment
 * and force-login pages, and dispatchToLogin and dispatchToJsmLogin use them to redirect, forward
 * or pass each request down the filter chain. A login is completed by authenticateWithProduct: it
 * resets the session, publishes a pre-authentication event, stores Seraph session attributes and
 * records the login in Jira's LoginStore through reflection handles built once in the constructor.
 * Other methods read and write Jira user data: failed-login counters, avatars, properties, licence
 * and role checks, and JSM users with no recent activity.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarServiceImpl;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.cluster.ClusterInfo;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.crowd.embedded.ofbiz.OfBizUser;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;
import com.obtetro.servlet.http.StatusPreservableHeaderAwareResponse;
import com.obtetro.servlet.http.UserdetailsInCommentRequestWrapper;
import com.opensymphony.module.propertyset.PropertySet;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state is the set of reflection handles and Jira components fetched in the constructor.
 * Calls into Jira services switch the thread's context class loader or Jira's thread-local state,
 * and restore it in finally blocks.
 */
public class JiraHostApp extends DefaultHostApp {

    /**
     * Used with String.matches, so the whole path must match and ".*" stands for the issue
     * segment. For example, "/rest/api/2/issue/ABC-1/comment" matches, but
     * "/rest/api/2/issue/ABC-1/comment/10" does not.
     */
    private static final String COMMENT_REST_URL = "/rest/api/2/issue/.*/comment";

    /**
     * Compared with startsWith, so any path that begins with this one counts as a comment post.
     */
    private static final String COMMENT_POST_URL = "/secure/AddComment.jspa";
    /**
     * The two prefixes work as a pair in setUserProperties. "jira.meta.<key>" holds the value, and
     * "jira.ksso.<key>" holds the name of that visible property, marking it as managed by this
     * code so it can be removed later.
     */
    private static final String JIRA_VISIBLE_PROPERTY_PREFIX = "jira.meta.";
    private static final String JIRA_KSSO_PROPERTY_PREFIX = "jira.ksso.";

    /**
     * DOTALL lets ".*" also span line breaks. The caller canonicalizes the path before matching.
     * For example, "/jira/rest/auth/1/session" and "/rest/auth/1/session/current" match, while
     * "/rest/auth/1/sessions" does not.
     */
    private static final Pattern SESSION_REST_ENDPOINT_PATTERN = Pattern.compile(
            // Pattern matching on a URL which is of the form: BASEURL/rest/auth/IGNORED/session/IGNORED
            "^.*/rest/auth/[^/]+/session(?:/.*)?$", Pattern.DOTALL);

    /**
     * Resolved once in the constructor. If the lookup fails, it stays null, and
     * registerSuccessfulLoginInLoginStore then records nothing.
     */
    private final Method recordLoginMethod;
    private final Object loginComponent;
    /**
     * Handle to the static ApplicationUsers.from(User). It is set only when recordLoginAttempt
     * takes an ApplicationUser, and it converts the principal before that call.
     */
    private final java.lang.reflect.Method fromUser;
    /**
     * Used by the avatar URL lookups, which call getAvatarUrlNoPermCheck and so skip the
     * permission check.
     */
    private final AvatarServiceImpl avatarServiceImpl;
    private final UserManager userManager;

    /**
     * Loaded by name from Jira's class loader in the constructor. It stays null if loading fails,
     * and publishBeforeUserAuthenticateEvent then only logs a warning.
     */
    private Class<?> beforeUserAuthenticateClass = null;
    private final AvatarManager avatarManager;
    private final AvatarService avatarService;

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * True when LoginStore.recordLoginAttempt takes an ApplicationUser, so the principal must
     * first pass through fromUser. False when it takes a crowd User directly.
     */
    private boolean useApplicationUser;

    /**
     * The superclass is built first. The three reflection handles are then resolved into locals
     * and assigned at the end, because final fields may be assigned only once and the lookup can
     * fail part way.
     */
    public JiraHostApp(TransactionTemplate transactionTemplate,
                       ApplicationProperties applicationProperties,
                       AuthenticationListener authenticationListener,
                       EventPublisher eventPublisher,
                       AuthenticationController authenticationController,
                       PluginAccessor pluginAccessor,
                       CrowdDirectoryService crowdDirectoryService,
                       CrowdService crowdService,
                       SafeRedirect safeRedirect,
                       KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        this.hasRestApi = true;

        Method recordLoginMethod = null;
        Object loginComponent = null;
        java.lang.reflect.Method fromUser = null;

        // The avatar and user components are fetched once here and reused for every later avatar
        // and user lookup.
        this.avatarManager = ComponentAccessor.getAvatarManager();
        this.avatarService = ComponentAccessor.getAvatarService();
        this.userManager = ComponentAccessor.getUserManager();
        this.avatarServiceImpl = ComponentAccessor.getComponent(AvatarServiceImpl.class);

        try {
            // The parent of the plugin's class loader is used to load Jira core classes by name.
            // If there is no parent, the whole reflective setup is skipped and login recording
            // stays disabled.
            ClassLoader ccl = getClass().getClassLoader().getParent();  // Jira classloader
            if (ccl != null) {
                Class<?> loginStoreClass = ccl.loadClass("com.atlassian.jira.security.login.LoginStore");
                Class<?> applicationUserClass = ccl.loadClass("com.atlassian.jira.user.ApplicationUser");
                Class<?> applicationUsersClass = ccl.loadClass("com.atlassian.jira.user.ApplicationUsers");
                Class<?> crowdEmbeddedUserClass = User.class;
                this.beforeUserAuthenticateClass = ccl.loadClass("com.atlassian.jira.event.user.BeforeUserAuthenticate");

                try {
                    // The ApplicationUser signature is tried first. If that method is missing, or
                    // if ApplicationUsers.from is missing, the catch below switches to the crowd
                    // User signature and leaves fromUser null.
                    recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", applicationUserClass, boolean.class);
                    this.useApplicationUser = true;
                    fromUser = applicationUsersClass.getMethod("from", User.class);
                } catch (NoSuchMethodException e) {
                    // LoginStore takes a crowd User instead of an ApplicationUser
                    recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", crowdEmbeddedUserClass, boolean.class);
                    this.useApplicationUser = false;
                }
                // If this lookup throws after recordLoginMethod was found, loginComponent stays
                // null. registerSuccessfulLoginInLoginStore checks both fields, so it then skips
                // recording.
                loginComponent = ComponentLocator.getComponent(loginStoreClass);
            }
        } catch (Exception e) {
            log.warn("Could not load JIRA LoginStore. Login count / time update disabled", e);
        }

        this.recordLoginMethod = recordLoginMethod;
        this.loginComponent = loginComponent;
        this.fromUser = fromUser;

        // These patterns end in wildcards. Most of the same paths appear as prefix checks in
        // isForceLoginRequestMapped; "/secure/MyJiraHome.jspa" appears only in this list.
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/issues/*");
        preemptivePathMappings.add("/browse/*");
        preemptivePathMappings.add("/projects/*");
        preemptivePathMappings.add("/secure/CreateIssue*");
        preemptivePathMappings.add("/secure/MyJiraHome.jspa");
        preemptivePathMappings.add("/secure/QuickSearch.jspa*");
        preemptivePathMappings.add("/secure/BrowseProjects.jspa*");
        preemptivePathMappings.add("/secure/BulkCreateSetupPage!default.jspa*");
        preemptivePathMappings.add("/secure/ConfigurePortalPages.jspa*");
        preemptivePathMappings.add("/secure/ManageFilters.jspa*");
        preemptivePathMappings.add("/sr/jira.issueviews:searchrequest-printable*");
        preemptivePathMappings.add("/secure/StructureBoard*");
        preemptivePathMappings.add("/plugins/servlet/jeditor_file_provider*");
        preemptivePathMappings.add("/secure/CommentAssignIssue*");
    }

    @Override
    public Try<Integer> getFailedLoginAttempts(Principal principal) {
        String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
        return Try.<Integer> of(() -> Integer.parseInt(Objects.requireNonNull(getCrowdService().getUserWithAttributes(principal.getName()).getValue("login.currentFailedCount"))))
                .onFailure(NullPointerException.class, e -> log.warn("Could not obtain failed login count for user " + usernameForLog, e))
                .onFailure(NumberFormatException.class, e -> log.debug("Failed to parse login attempts for user " + usernameForLog, e));
    }

    @Override
    public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
        String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
        return Try.run(() ->
                getCrowdService().setUserAttribute((User) principal, "login.currentFailedCount", String.valueOf(count)))
                .onFailure(OperationNotPermittedException.class, e -> log.warn("An exception occurred while setting currentFailedCount after for user " + usernameForLog, e));
    }

    /**
     * Exact comparison against the context path plus a slash. With context "/jira", the URI
     * "/jira/" is a root request, but "/jira" and "/jira/x" are not.
     */
    private boolean isRootRequest(HttpServletRequestFacade req) {
        return req.getRequestURI().equals(req.getContextPath() + "/");
    }

    @Override
    public boolean isProductMatch(String product) {
        return StringUtils.equalsIgnoreCase("jira", product);
    }

    @Override
    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequestFacade req) {
        // Issue-view exports under "/sr/jira.issueviews" are treated as additional built-in API
        // requests.
        return StringUtils.startsWith(HttpUrlUtils.getInternalPath(req), "/sr/jira.issueviews");
    }

    @Override
    public boolean isRequestMapped(HttpServletRequestFacade req, String path) {
        // The path argument is ignored. The answer depends only on isPageWithLoginForm.
        return isPageWithLoginForm(req);
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
        // With the legacy login experience, dashboard and root pages also count as pages with a login form
        String requestUri = HttpUrlUtils.getInternalPath(req);
        // The main login page always counts. Dashboard, home, "/secure/" and root count only under
        // the legacy login experience, and the comment endpoints count only when user details in
        // comments are also enabled. Only the "/secure/Dashboard.jspa" check ignores case; the
        // other paths must match exactly.
        return isMainLoginPage(req) ||
                (shouldUseLegacyLoginExperience() &&
                        (
                                requestUri.equalsIgnoreCase("/secure/Dashboard.jspa") ||
                                        requestUri.equals("/Dashboard.jspa") ||
                                        requestUri.equals("/secure/MyJiraHome.jspa") ||
                                        requestUri.equals("/secure/") ||
                                        isRootRequest(req) ||
                                        (kerbConfManager.isUserdetailsInCommentsEnabled() && (requestUri.matches(COMMENT_REST_URL) || requestUri.startsWith(COMMENT_POST_URL)))
                        ));
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequestFacade request) {
        // True for "/login.jsp" and for any JSM login path, such as
        // "/servicedesk/customer/portal/2/user/login".
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.equals("/login.jsp") || isJsmLoginPage(internalPath);
    }

    /**
     * The logout parameter must be exactly "true", so "TRUE" or "1" does not count. The second
     * case compares the whole internal path with the JSM logout endpoint, whatever the query
     * string.
     */
    @Override
    public boolean isJsmLogoutPage(HttpServletRequestFacade req) {
        /* Since a "logout" query parameter exists on the internal HTTP JSM login-
           page if a user logs out from the JSM portal, we must check for the value:
         */
        return (isJsmLoginPage(req) && StringUtils.equals(req.getParameter("logout"), "true")) ||

                /* Check for an external logout request to the JSM logout endpoint: */
                HttpUrlUtils.getInternalPath(req).equals("/servicedesk/customer/user/logout");
    }

    /**
     * The caller passes the request URI with the context path removed. The HTTP method is compared
     * case-sensitively, so only "POST" qualifies.
     */
    private boolean isGadgetLoginRequest(HttpServletRequestFacade req, String path) {
        // POST to a gadget REST login endpoint
        return path.startsWith("/rest/gadget/") &&
                path.endsWith("/login") &&
                "POST".equals(req.getMethod());
    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {
        // A forwarded request never forces login, whatever its path.
        if (isForwarded(req)) {
            return false;
        } else {
            String path = HttpUrlUtils.getInternalPath(req);
            // All checks except "/" are prefix matches, which also catch query-less variants. For
            // example, "/browse/ABC-1" qualifies, but "/browsex" does not.
            return super.isForceLoginRequestMapped(req)
                    || path.equals("/")
                    || path.startsWith("/issues/")
                    || path.startsWith("/browse/")
                    || path.startsWith("/projects/")
                    || path.startsWith("/secure/CreateIssue")
                    || path.startsWith("/secure/QuickSearch.jspa")
                    || path.startsWith("/secure/BrowseProjects.jspa")
                    || path.startsWith("/secure/BulkCreateSetupPage!default.jspa")
                    || path.startsWith("/secure/ConfigurePortalPages.jspa")
                    || path.startsWith("/secure/ManageFilters.jspa")
                    || path.startsWith("/sr/jira.issueviews:searchrequest-printable")

                    || path.startsWith("/secure/StructureBoard")
                    || path.startsWith("/plugins/servlet/jeditor_file_provider")
                    || path.startsWith("/secure/CommentAssignIssue")
                    ;
        }
    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        // Relative path of the admin page where anonymous access is configured through permission
        // schemes.
        return Option.of("/secure/admin/ViewPermissionSchemes.jspa");
    }

    /**
     * Public and static so other code can run the same test on a raw path. HttpUrlUtils
     * canonicalizes the path before the pattern is applied.
     */
    public static boolean matchesRestEndpointPatternForSession(String path) {
        path = HttpUrlUtils.canonicalizeRequestPath(path);
        return SESSION_REST_ENDPOINT_PATTERN.matcher(path).matches();
    }

    @Override
    public boolean isRestPasswordLoginEndpoint(HttpServletRequestFacade req) {
        // Adds Jira's "/rest/auth/<x>/session" endpoint, with any HTTP method, to the
        // password-login endpoints the base class already knows.
        return super.isRestPasswordLoginEndpoint(req) ||
                matchesRestEndpointPatternForSession(HttpUrlUtils.getInternalPath(req));
    }

    @Override
    public boolean shouldCacheBodyRequest(HttpServletRequestFacade req) {
        // Because && binds tighter than ||, this reads as (POST to the session endpoint) or the
        // base decision. A GET to the session endpoint is cached only if the base class says so.
        return "POST".equalsIgnoreCase(req.getMethod()) &&
                matchesRestEndpointPatternForSession(HttpUrlUtils.getInternalPath(req))
                || super.shouldCacheBodyRequest(req);
    }

    @Override
    public boolean isLoginRequest(HttpServletRequestFacade req) {
        // Forwarded requests are never treated as login requests, so a forward to login.jsp does
        // not start a second login.
        if (isForwarded(req)) {
            return false;
        }

        // Strips the context path by its length instead of using getInternalPath. With context
        // "/jira", the URI "/jira/login.jsp" gives "/login.jsp".
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Only a POST counts here. A GET of login.jsp just shows the form.
        if ("POST".equals(req.getMethod()) && ("/login.jsp".equals(requestPath) || isDefaultRestEndpointForAuthentication(req))) {
            return true;
        }
        // A POST to "/rest/gadget/<x>/login" is also a login request, whatever the segment in
        // between.
        if (isGadgetLoginRequest(req, requestPath)) {
            return true;
        }
        //If request is a POST to the JSM login page, it will be handled as normal login
        return isJsmLoginPage(requestPath) && "POST".equals(req.getMethod());
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // With a null request, the decision falls straight through to the base class.
        if (req != null) {
            String path = req.getRequestURI().substring(req.getContextPath().length());

            // Manual login wins on the JSM login page, whether reached directly or by a forward,
            // when the SSO login script asks to abort SSO. It also wins on any Jira or JSM logout
            // page.
            if (((isJsmLoginPage(path) || isForwardedServiceDesk(req)) && SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req))
                    || isLogoutPage(req) || isJsmLogoutPage(req)) {
                return true;
            }
        }

        return super.shouldLoginManually(req, res);

    }

    /**
     * Reads the original URI that the servlet container records on a forward. The forwarded URI is
     * assumed to start with the context path; for example, "/jira/servicedesk/customer/user/login"
     * with context "/jira" gives a JSM login page.
     */
    private boolean isForwardedServiceDesk(HttpServletRequestFacade req) {
        String forwardedUri = (String) req.getAttribute("jakarta.servlet.forward.request_uri");
        if (forwardedUri == null) {
            return false;
        } else {
            return isJsmLoginPage(forwardedUri.substring(req.getContextPath().length()));
        }
    }

    @Override
    public void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) {

        try {
            String requestPath = HttpUrlUtils.getInternalPath(req);
            String qs = req.getQueryString();
            // The query string is logged only through SanitizedLogStatement, never raw.
            SanitizedLogStatement.of(qs).andThenLog(sanitizedQuery -> log.debug("dispatchToLogin() requestPath: '{}', qs: '{}'", requestPath, sanitizedQuery));

            log.debug("isKeytabConfigured: {}, isPreemptiveAuthEnabled: {}, isSendToLoginEnabled: {}, isTraditionalLoginDisabled: {}, isAnyProviderForcingReLoginAfterLogoutForJsm: {}",
                    kerbConfManager.isKeytabConfigured(), kerbConfManager.isRequireLogin(), kerbConfManager.isForceLogin(), kerbConfManager.isTraditionalLoginPrevented(), idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm());


            // Comment endpoints are checked before everything else. dispatchToLogin returns right
            // after the user-details handling, whatever its result.
            if (requestPath.matches(COMMENT_REST_URL) || requestPath.startsWith(COMMENT_POST_URL)) {
                addUserdetailsInAnonymousJiraComment(chain, req, resp);
                return;
            } else if (isForwarded(req) && "/login.jsp".equals(requestPath)) {
                log.debug("isForwarded()");
                chain.doFilterKsso(req, resp);
                return;
            }


            // isJsm also looks at the referer, so a non-JSM path reached from a portal page goes
            // to the JSM handling.
            if (isJsm(req)) {
                dispatchToJsmLogin(req, resp, chain, requestPath, qs);
                return;
            } else if (!isForwarded(req) && requestPath.startsWith("/secure/") && !requestPath.startsWith("/secure/CreateIssue")) {
                log.debug("isDashboardOrJiraHome -> sendRedirect");
                resp.sendRedirect(req.getContextPath() + "/login.jsp" +
                        "?os_destination=" + HttpUrlUtils.urlEncode(requestPath) +
                        "%3F" + HttpUrlUtils.urlEncode(qs));
            } else if (requestPath.equals("/")) {
                log.debug("is call to path /");
                // The root path redirects to login only when both require-login and force-login
                // are set. Otherwise the request continues down the chain.
                if (kerbConfManager.isRequireLogin() && kerbConfManager.isForceLogin()) {
                    resp.sendRedirect(req.getContextPath() + "/login.jsp");
                } else {
                    chain.doFilterKsso(req, resp);
                }
            } else if (isRestApi(requestPath)) {
                log.debug("isRestApi()");
                // REST calls go on down the chain, wrapped in
                // StatusPreservableHeaderAwareResponse.
                chain.doFilterKsso(req, new StatusPreservableHeaderAwareResponse(resp));
            } else if (shouldDispatchToLoginPage(kerbConfManager)) {
                log.debug("shouldDispatchToLoginPage()");

                String encodedQuery = HttpUrlUtils.urlEncode(qs);
                // Redirects unless the request already targets login.jsp or carries a SAML logout
                // response. Unlike the /secure/ branch, the "%3F" part is added only when the
                // encoded query is not blank.
                if (!"/login.jsp".equals(requestPath)
                        // Paths containing "logout%3FSAMLResponse" are forwarded instead of redirected
                        && !(requestPath.contains("logout%3FSAMLResponse"))) {
                    String queryStringPart = StringUtils.isNotBlank(encodedQuery) ? "%3F" + encodedQuery : "";
                    log.debug("shouldDispatchToLoginPage() + login.jsp, encodedQuery: '{}'", encodedQuery);
                    resp.sendRedirect(req.getContextPath() + "/login.jsp?os_destination=" + HttpUrlUtils.urlEncode(requestPath) + queryStringPart);
                } else {
                    log.debug("shouldDispatchToLoginPage() + else, encodedQuery: '{}'", encodedQuery);
                    // Forwards inside the server to login.jsp, keeping the encoded original query,
                    // so the URL the browser shows does not change.
                    req.getRequestDispatcher("/login.jsp?" + encodedQuery).forward(req, resp);
                }
            } else {
                log.debug("dispatchToLogin default");

                // A login page request with "logout%3FSAMLResponse" in the query is forwarded with an empty destination
                if ("/login.jsp".equals(requestPath) && StringUtils.contains(qs, "logout%3FSAMLResponse")) {
                    log.debug("login.jsp?os_destination={} qs: {}", requestPath, qs);
                    req.getRequestDispatcher("/login.jsp?os_destination=").forward(req, resp);
                } else {
                    log.debug("else doFilter: {}, qs: {}: ", requestPath, qs);
                    chain.doFilterKsso(req, resp);
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Three cases. On the JSM login page, it either passes through or sends a meta-refresh back to
     * the same page with extra parameters. With a portal referer, it passes through. Otherwise it
     * redirects to the JSM login page with the original path as the destination.
     */
    private void dispatchToJsmLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain, String requestPath, String qs) throws IOException {
        if (isJsmLoginPage(requestPath)) {
            log.debug("isJSMServiceDesk");

            // A "nokerberos" query string means no second Kerberos / SAML attempt is made
            if (StringUtils.contains(qs, "nokerberos")) {
                log.debug("isJSM() and not federated SSO enabled or queryString contains nokerberos");
                chain.doFilterKsso(req, resp);
            } else {
                // A StringBuffer is used because addParameterToUrlQueryString appends to the URL
                // in place.
                StringBuffer url = new StringBuffer(req.getContextPath() + requestPath);
                if (isJsmLogoutPage(req)) {
                    log.debug("isServiceManagementLogout");
                    // On the JSM logout page, "noredirect" is added only when no identity provider
                    // forces re-login after logout.
                    if (!idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm()) {
                        HttpUrlUtils.addParameterToUrlQueryString(url, "noredirect", null);
                    }
                }
                String destination = req.getParameter("destination");
                if (destination != null) {
                    // The destination is encoded again before it is put back into the query, and
                    // "absolute=true" is kept, so postSuccessfulLoginWithKerberosAction and
                    // getRedirectTarget see the same parameters.
                    HttpUrlUtils.addParameterToUrlQueryString(url, "destination", HttpUrlUtils.urlEncode(destination));
                }
                if ("true".equals(req.getParameter("absolute"))) {
                    HttpUrlUtils.addParameterToUrlQueryString(url, "absolute", "true");
                }
                log.debug("isJSM() + metaRefresh, url: '{}'", url);
                // Add "nokerberos" to mark that this is not a federated SSO flow
                HttpUrlUtils.addParameterToUrlQueryString(url, "nokerberos", null);
                metaRefresh(resp, url.toString());
            }
        }
        else if (StringUtils.contains(req.getHeader("referer"), this.getJsmUrlPart())) {
            // The referer contains "/servicedesk/customer/"
            log.debug("call with referer " + this.getJsmUrlPart());
            chain.doFilterKsso(req, resp);
        } else {
            // If not JSM login page, we redirect to the JSM Login Page
            String destination = StringUtils.removeStart(requestPath, "/servicedesk/customer/");
            log.debug("isJSM() and not JSM login page");
            resp.sendRedirect(getJsmLoginPageUrl(req) + "?destination=" + HttpUrlUtils.urlEncode(destination) + "%3F" + HttpUrlUtils.urlEncode(qs));
        }
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException {
        // Are we requesting the JSM login page
        String internalRequestPath = HttpUrlUtils.getInternalPath(req);
        if (isJsmLoginPage(internalRequestPath)) {
            preventCaching(res);
            // os_destination is read before destination, following the order of
            // getTargetUrlParameters.
            String destination = readTargetParameterFromRequest(req);
            if (destination != null) {
                // redirect to the target specified in the request parameter
                String absolute = req.getParameter("absolute");
                String url = destination;
                // Unless "absolute" is exactly "true", the destination is relative to the portal.
                // For example, "portal/1" becomes "<context>/servicedesk/customer/portal/1".
                if (!"true".equals(absolute)) {
                    url = req.getContextPath() + "/servicedesk/customer/" + url;
                }
                // Goes through safeRedirect, unlike the plain sendRedirect to the portal home
                // below.
                safeRedirect.sendRedirect(url, req, res, this);
            }
            else {
                // redirect to JSM Home Page
                res.sendRedirect(req.getContextPath() + "/servicedesk/customer/");
            }
        }
        else if (isRestApi(internalRequestPath)) {
            preventCaching(res);
            chain.doFilterKsso(req, res);
        }
        else {
            // Normal full page request, redirect to the target specified in os_destination if available
            super.postSuccessfulLoginWithKerberosAction(user, req, res, chain);
        }
    }


    /*
     - Returns the target from the "os_destination" parameter or, if absent, the "destination" parameter
     */
    private String readTargetParameterFromRequest(HttpServletRequestFacade req) {
        // Returns the first parameter that is present. An empty value is returned as it is,
        // because only null skips to the next name.
        for (String parameter : this.getTargetUrlParameters()) {
            if (req.getParameter(parameter) != null) {
                return req.getParameter(parameter);
            }
        }
        return null;
    }

    @Override
    public boolean shouldRequireCanLogin(HttpServletRequestFacade req) {
        // We need this exclude ability to sign in as another user in the JSM portal.
        return !isJsmLoginPage(HttpUrlUtils.getInternalPath(req));
    }

    @Override
    public boolean isJsmLoginPage(HttpServletRequestFacade req) {
        return isJsmLoginPage(HttpUrlUtils.getInternalPath(req));
    }

    /**
     * Needs both the portal prefix and the "/user/login" suffix.
     * "/servicedesk/customer/user/login" and "/servicedesk/customer/portal/2/user/login" match,
     * but "/servicedesk/customer/user/login/" does not.
     */
    private static boolean isJsmLoginPage(String requestPath) {
        return requestPath.startsWith("/servicedesk/customer/") &&
                requestPath.endsWith("/user/login");
    }

    private String getJsmLoginPageUrl(HttpServletRequestFacade req) {
        return req.getContextPath() + "/servicedesk/customer/user/login";
    }

    private String getJsmUrlPart() {
        return "/servicedesk/customer/";
    }

    /**
     * Uses contains, not startsWith, so the portal segment may appear anywhere in the path or
     * referer. A missing referer counts as no match.
     */
    private boolean isJsm(HttpServletRequestFacade req) {
        return StringUtils.contains(HttpUrlUtils.getInternalPath(req), getJsmUrlPart()) ||
                StringUtils.contains(req.getHeader("referer"), getJsmUrlPart());
    }


    @Override
    public String getRedirectTarget(HttpServletRequestFacade req) {
        // Are we requesting the JSM login page
        if (isJsmLoginPage(req.getRequestURI().substring(req.getContextPath().length()))) {
            String destination = readTargetParameterFromRequest(req);
            // We have a destination set, carry this through as the intended target
            if (destination != null) {
                if (StringUtils.startsWith(destination, "/servicedesk/customer") || StringUtils.startsWith(destination, "/plugins/servlet/")) {
                    return req.getContextPath() + destination;  // destination is full location of the page without the context path
                } else {
                    return req.getContextPath() + "/servicedesk/customer/" + destination;
                }
            }
            // else we can not find a destination, continue...
        }
        // continue with default behaviour
        return super.getRedirectTarget(req);
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        if (CryptoUtils.secretIndicatesEncryptedValue(ldapPasswordParameter)) {
            String encryptorClassName = "com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor";
            String componentManagerClassName = "com.atlassian.jira.component.pico.ComponentManager";
            return decryptLdapPassword(ldapPasswordParameter, encryptorClassName, componentManagerClassName).getOrElse(ldapPasswordParameter);
        } else {
            return super.optionallyDecryptLdapPassword(ldapPasswordParameter);
        }
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
        //Call super method first to get the "real directory" from the directoryInstance
        RemoteDirectory authoritativeDirectory = super.getAuthorativeDirectory(directoryInstance);
        try {
            //Attributes are decrypted one at a time, and then the whole list is applied at the end.
            Method getKeysMethod = authoritativeDirectory.getClass().getMethod("getKeys");
            getKeysMethod.setAccessible(true);

            Method getValueMethod = authoritativeDirectory.getClass().getMethod("getValue", String.class);
            getValueMethod.setAccessible(true);

            /*
             * Create an updated list of attributes holding the decrypted ldap password value
             *  as the "ldap.password" attribute.
             */
            Map<String, String> updatedAttributes = new HashMap<>();

            //Retrieve all attributes from the real directory
            for (String key : authoritativeDirectory.getKeys()) {
                // Every attribute is copied, including those whose value is null, so setAttributes
                // keeps the full set of keys.
                String value = authoritativeDirectory.getValue(key);
                if ("ldap.password".equals(key)) {
                    value = optionallyDecryptLdapPassword(value);
                }
                updatedAttributes.put(key, value);
            }
            //After iterating over all attributes and decrypting if needed, we set these again
            authoritativeDirectory.setAttributes(updatedAttributes);
        } catch (NoSuchMethodException e) {
            log.warn("Problem getting 'ldap.password' from RemoteDirectory");
        } catch (Exception e) {
            log.warn("Problem decrypting 'ldap.password' from RemoteDirectory");
        }
        //Return the directory with updated (decrypted) ldap password attribute
        return authoritativeDirectory;
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
        seraphLikeInvalidateSession(req);

        publishBeforeUserAuthenticateEvent(user, req.getSessionKsso());

        // Seraph reads the logged-in user from this attribute. Clearing the logged-out marker
        // keeps an earlier logout from overriding this login.
        req.getSession().setAttribute("seraph_defaultauthenticator_user", user);
        req.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);

        registerSuccessfulLoginInLoginStore(user);

        return user;
    }

    @Override
    public void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
        // The base invalidation runs first. Seraph's authenticator logout and clearing Jira's
        // authentication context follow, and any failure there is only logged.
        super.invalidateSession(res, req);

        try {
            SecurityConfigFactory.getInstance().getAuthenticator().logout(req, res);

            JiraAuthenticationContext jiraAuthenticationContext = ComponentLocator.getComponent(JiraAuthenticationContext.class);
            jiraAuthenticationContext.clearLoggedInUser();
        } catch (Exception e) {
            // Just log the exception. We want a successful logout even if we fail
            log.warn("Failed to invalidate session", e);
        }
    }

    /**
     * Runs only on versions for which hasBeforeUserAuthenticateSupport is true. The event is built
     * with the first public constructor and the username as its only argument, so that constructor
     * must take a single String.
     */
    private void publishBeforeUserAuthenticateEvent(Principal user, HttpSessionFacade session) {
        if (this.hasBeforeUserAuthenticateSupport()) {
            try {
                if (beforeUserAuthenticateClass != null) {
                    Constructor<?>[] cons = this.beforeUserAuthenticateClass.getConstructors();
                    Object event = cons[0].newInstance(user.getName());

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
        // Needs both the method and the component. A failed invocation is logged with its message
        // only, without the stack trace, and never stops the login.
        if (recordLoginMethod != null && loginComponent != null) {
            try {
                Object applicationUser;

                if (this.useApplicationUser && fromUser != null) {
                    // Passes null as the target because ApplicationUsers.from is static. The crowd
                    // principal becomes the ApplicationUser that the newer LoginStore signature
                    // expects.
                    applicationUser = fromUser.invoke(null, user);
                } else {
                    applicationUser = user;
                }

                // The second argument, true, records the attempt as successful.
                recordLoginMethod.invoke(loginComponent, applicationUser, true);
            } catch (Exception e) {
                log.warn("Failed invoking JIRA LoginStore.recordLoginAttempt with the following exception {}",  e.getMessage());
            }
        }
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.jira.security.login.JiraSeraphAuthenticator";
    }

    @Override
    public String getUserManagerLink() {
        return "/secure/admin/user/UserBrowser.jspa";
    }

    @Override
    public String getLoginPage() {
        return "/login.jsp";
    }

    @Override
    public String getMainLogoutPage() {
        return "/secure/Logout!default.jspa";
    }

    @Override
    public String getForgotPasswordLinkHrefPattern() {
        return "/secure/ForgotLoginDetails.jspa";
    }

    /**
     * A new list on each call, with the main logout page first. shouldAvoidKerberosDueToLogout and
     * the base logout check use it.
     */
    @Override
    public List<String> getLogoutPages() {
        List<String> logoutPages = new ArrayList<>();
        logoutPages.add(getMainLogoutPage());
        logoutPages.add("/secure/Logout.jspa");
        logoutPages.add("/logout");
        return logoutPages;
    }

    @Override
    public boolean isLogoutPage(HttpServletRequestFacade req) {
        // Adds JSM logout pages, detected by the logout parameter or the portal logout endpoint,
        // to the base logout pages.
        return super.isLogoutPage(req) || isJsmLogoutPage(req);
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5501;
    }

    @Override
    public Optional<String> getClusterNodeId() {
        // findComponent may return null, for example when no such component is available. Then,
        // and also when the node id is null, the result is empty.
        ClusterInfo clusterInfo = findComponent(ClusterInfo.class);
        return clusterInfo == null ? Optional.empty() : Optional.ofNullable(clusterInfo.getNodeId());
    }

    @Override
    public boolean isJiraCrowdRequest(HttpServletRequestFacade req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        String authHeader = req.getHeader("Authorization");

        // HTTP Basic Auth header is supposed to be in the form of "Basic base64(username:password)".
        // A Basic header without a colon in it is treated as a Jira Crowd request.

        boolean isJiraCrowdAuth = StringUtils.startsWith(authHeader, "Basic ") && !StringUtils.contains(authHeader, ":");

        return isJiraCrowdAuth &&
                Option.of(internalPath).map(path -> path.startsWith("/rest/usermanagement/1/")).getOrElse(false);
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
        userBatch.forEach( user -> userData.put(user.getName(), ((OfBizUser) user).getExternalId()) );
        return userData;
    }

    @Override
    public void setRememberMeCookie(HttpServletRequestFacade request, HttpServletResponseFacade response, String username) {
        RemembermeUtils.setRememberMeCookie(request, response, username);
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Reads the crowd attribute in which Jira keeps the last login time. It is null when the
        // attribute is not set.
        return user.getValue("login.lastLoginMillis");
    }

    @Override
    public String getDefaultAdminGroupName() {
        // The group name must match exactly, including case. When no such group exists, null is
        // returned instead of a fallback name.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("jira-administrators"))) {
            return "jira-administrators";
        } else {
            return null;
        }
    }

    @Override
    public Set<String> getPrivilegedGroupNames() {
        Set<String> names = new HashSet<>(super.getPrivilegedGroupNames());
        Thread currentThread = Thread.currentThread();
        ClassLoader oldCcl = currentThread.getContextClassLoader();
        try {
            GlobalPermissionManager globalPermissionManager =
                    ComponentLocator.getComponent(GlobalPermissionManager.class);
            currentThread.setContextClassLoader(GlobalPermissionManager.class.getClassLoader());
            names.addAll(globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.ADMINISTER));
            names.addAll(globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.SYSTEM_ADMIN));
        } catch (RuntimeException e) {
            log.warn("Could not look up Jira administrator groups, using default names only", e);
            return names;
        } finally {
            currentThread.setContextClassLoader(oldCcl);
        }
        return names;
    }

    @Override
    public boolean shouldCheckUserAccess() {
        // Always true, so user access is checked for Jira.
        return true;
    }

    // BeforeUserAuthenticate events are published on Jira 8.22 and later
    public boolean hasBeforeUserAuthenticateSupport() {
        // The version is parsed again on each call. For example, 8.22 gives true because the major
        // is 8 and the minor is at least 22, and 9.0 gives true because the major is above 8.
        Version version = new Version(this.applicationProperties.getVersion());
        boolean isJiraVersion8 = version.getMajor() == 8;
        boolean isJiraHigherThan8 = version.getMajor() > 8;
        boolean isJiraMinor22OrHigher = version.getMinor() >= 22;
        return isJiraHigherThan8 || (isJiraVersion8 && isJiraMinor22OrHigher);
    }

    @Override
    public boolean isSyncDirCompatible() {
        // Traced case by case: any major below 8 or above 8 gives true, and within 8.x every minor
        // except 14 gives true. So 8.13 and 8.15 are compatible, and 8.14 is not.
        Version version = new Version(this.applicationProperties.getVersion());
        boolean isJiraVersionLowerThan8 = version.getMajor() < 8;
        boolean isJiraVersion8 = version.getMajor() == 8;
        boolean isJiraHigherThan8 = version.getMajor() > 8;
        boolean isJiraMinorLowerThan14 = version.getMinor() < 14;
        boolean isJiraMinor15OrHigher = version.getMinor() >= 15;
        return isJiraVersionLowerThan8 || (isJiraHigherThan8) || (isJiraVersion8 && isJiraMinorLowerThan14) || (isJiraVersion8 && isJiraMinor15OrHigher);
    }

    /**
     * Reads the anonymous commenter's username from a request attribute. If crowd knows the user,
     * the name becomes the wiki-style link "[Display Name|mailto:address]"; otherwise the raw name
     * is kept, and a missing attribute stays null. The lockout timestamp is cleared, and the
     * request goes on wrapped with the details. The flag tells the wrapper whether this is the
     * REST endpoint or the form post.
     */
    private boolean addUserdetailsInAnonymousJiraComment(FilterChainFacade chain, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
        // user details in comment
        if (kerbConfManager.isUserdetailsInCommentsEnabled()) {
            // Add user details info for kerberos JIRA anonymous comment:
            String userdetails = (String) req.getAttribute("usernameAnonymousUser");
            if (userdetails != null) {
                User user = this.crowdService.getUser(userdetails);
                if (user != null) {
                    userdetails = "[" + user.getDisplayName() + "|mailto:" + user.getEmailAddress()+ "]";
                }

                log.debug("Adding user details to anonymous comment: " + userdetails);
            }

            req.getSessionKsso().removeAttribute("lockout_timestamp");
            chain.doFilterKsso(new UserdetailsInCommentRequestWrapper(req.getHttpServletRequest(), userdetails, HttpUrlUtils.getInternalPath(req).matches(COMMENT_REST_URL)), new StatusPreservableHeaderAwareResponse(res));
            // True means the request was passed down the chain. With the feature off, nothing is
            // forwarded and false is returned.
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getUsersProfilePicture(List<User> users) {
        Map<String, String> usernameAvatarUriMap = new HashMap<>();
        for (User user : users) {
            ApplicationUser aUser = this.userManager.getUserByName(user.getName());
            String avatarUri = null;
            try {
                avatarUri = this.avatarServiceImpl.getAvatarUrlNoPermCheck(aUser, null).toString();
            } catch (AvatarsDisabledException e) {}
            usernameAvatarUriMap.put(user.getName(), avatarUri);
        }
        return usernameAvatarUriMap;
    }

    @Override
    public Map<String, String> getUsersProfilePictureForVelocity(List<CrowdUserWrapper> users) {
        Map<String, String> usernameAvatarUriMap = new HashMap<>();
        for (CrowdUserWrapper user : users) {
            ApplicationUser aUser = this.userManager.getUserByName(user.getName());
            String avatarUri = null;
            try {
                avatarUri = this.avatarServiceImpl.getAvatarUrlNoPermCheck(aUser, null).toString();
            } catch (AvatarsDisabledException e) {}
            usernameAvatarUriMap.put(user.getName(), avatarUri);
        }
        return usernameAvatarUriMap;
    }


    @Override
    public void setUserProfilePicture(String userName, String fileExtension, byte[] imageBytes, Path avatarDirPath) {
        String contentType = "image/" + fileExtension;
        String filename = userName.trim() + "." + fileExtension;
        IconType iconType = IconType.USER_ICON_TYPE;

        File outputFile = new File(Paths.get(avatarDirPath.toString(), filename).toString());
        ApplicationUser appUser = userManager.getUserByName(userName);

        if (appUser == null) {
            return;
        }

        try{
            IconOwningObjectId owner = new IconOwningObjectId(appUser.getKey());
            // If the bytes are in no format ImageIO can read, read returns null. The write below
            // then throws IllegalArgumentException, which is not in the catch list and propagates
            // as it is.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes));
            ImageIO.write(img, fileExtension, outputFile);
            Avatar avatar;
            // The avatar is created from the file just written, not from the original bytes, so it
            // stores the re-encoded image. The stream is closed by try-with-resources.
            try (BufferedInputStream iStream = new BufferedInputStream(Files.newInputStream(outputFile.toPath()))) {
                avatar = this.avatarManager.create(filename, contentType, iconType, owner, iStream, null);
            }

            // getDeclaredMethod looks only at the runtime class of the avatar service, and
            // setAccessible allows the call even when that method is not public.
            Method setAvatarMethod = this.avatarService.getClass().getDeclaredMethod("setConfiguredAvatarIdFor", ApplicationUser.class, Long.class);
            setAvatarMethod.setAccessible(true);
            setAvatarMethod.invoke(this.avatarService, appUser, avatar.getId());


        } catch (IOException | SecurityException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Every listed checked or reflective failure is rethrown wrapped in a
            // RuntimeException, so the avatar file may already exist when this happens.
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds a minimal ApplicationUser built from a username, plus two flags that stay false until
     * invoke() fills them with Jira's admin-permission and application-role checks.
     */
    public static class CanUseStatus {
        private final ApplicationUser user;
        private boolean hasGlobalAdminPermission;
        private boolean hasAnyRole;

        public CanUseStatus(String username) {
            user = createApplicationUser(username);
        }

        @NotNull
        private ApplicationUser createApplicationUser(String userName) {
            // The key, username and name are all the given string. The directory id is 0, the user
            // is always active, and the email, display name, directory user and id are null.
            // Checks that use this object therefore look the user up by a key equal to the
            // username.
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
                    return 0L;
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

        /**
         * Unlike getPrivilegedGroupNames, this method catches nothing, so a failing lookup
         * propagates to the caller. The context class loader is still restored in finally. It
         * returns this, so it can be chained after the constructor.
         */
        public CanUseStatus invoke() {
            Thread currentThread = Thread.currentThread();
            ClassLoader oldCcl = currentThread.getContextClassLoader();
            try {
                GlobalPermissionManager globalPermissionManager = (GlobalPermissionManager)
                        ComponentLocator.getComponent(GlobalPermissionManager.class);

                // The loader is switched after the component lookup and before the permission
                // calls.
                currentThread.setContextClassLoader(GlobalPermissionManager.class.getClassLoader());
                hasGlobalAdminPermission =
                        globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, this.user);
                ApplicationRoleManager applicationRoleManager =
                        (ApplicationRoleManager) ComponentLocator.getComponent(ApplicationRoleManager.class);
                hasAnyRole = applicationRoleManager.hasAnyRole(this.user);

            } finally {
                currentThread.setContextClassLoader(oldCcl);
            }
            return this;
        }
    }

    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequestFacade request) {
        // Adds Jira-internal REST areas, such as field, remote-link, remote-event and gadget
        // endpoints, to the base list by path prefix.
        return super.isRestPathInternalAtlassianFunctionality(request) ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/api/2/field") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-link-aggregation") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-event-consumer") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/gadgets");
    }

    @Override
    public boolean shouldEnableHardRedirect(HttpServletRequestFacade req)
    {
        // Without identity-provider configuration, the base decision applies unchanged.
        if (idpConfManager == null)
        {
            return super.shouldEnableHardRedirect(req);
        }
        else {

            /*
             * Determines whether the user is sent directly to the external single sign-on page, bypassing the
             * local login page. For JSM this requires an enabled provider whose JSM redirect policy is "HARD";
             * on the JSM logout page the provider must also allow SSO after logout.
             */

            HttpUrlUtils.getInternalPath(req);
            boolean anyJsmUsingInstant = false;
            // The flag is reassigned for each enabled provider, and the loop stops at the first
            // true. The result is therefore true if and only if at least one enabled provider
            // qualifies; disabled providers are never considered.
            for (IdpConfiguration idp : idpConfManager.getIdentityProviders()) {
                if (idp.isEnabled()) {
                    IdpConfiguration.RedirectPolicy redirectPolicy =
                            idp.getJsmRedirectProperties().getRedirectPolicy();

                    if (isJsmLogoutPage(req)) {
                        anyJsmUsingInstant = (redirectPolicy == IdpConfiguration.RedirectPolicy.HARD)
                                && idp.isSsoAfterLogout();
                    }
                    else {
                        anyJsmUsingInstant = redirectPolicy == IdpConfiguration.RedirectPolicy.HARD;
                    }
                    if (anyJsmUsingInstant) {
                        break;
                    }
                }
            }
            /*
             * Note that the instant redirect mode will take over and not allow the usual procedures, such as
             * enabling the username/password fields.
             */
            boolean shouldEnableRedirectForJsm = super.shouldEnableHardRedirect(req)
                    && idpConfManager.isLoginEnabledForJSM() && anyJsmUsingInstant;
            log.debug("shouldEnableInstantRedirectForJsm: {}", shouldEnableRedirectForJsm);

            // This JSM result is used only on the JSM login page; every other page gets the base
            // decision.
            if (isJsmLoginPage(req)) {
                // On the JSM login page only the JSM specific setting applies
                return shouldEnableRedirectForJsm;
            }
            else {
                return super.shouldEnableHardRedirect(req);
            }
        }
    }

    @Override
    public IdpConfiguration getInstantRedirectProvider(HttpServletRequestFacade req, HttpServletResponseFacade resp, SsoScriptLoginHookUrlReadingCondition loginScriptCondition) {
        // An instant redirect for JSM needs the login page, hard redirect enabled, and either no
        // manual-login condition or a provider that forces re-login after logout.
        if (isJsmLoginPage(req) && shouldEnableHardRedirect(req) &&
                (!shouldLoginManually(req, resp) || idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm())
                ) {
            List <IdpConfiguration> jsmHardRedirectIdps = idpConfManager.getProvidersByJsmRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD);
            // Exactly one provider with a HARD JSM policy is needed. With zero or several, the
            // choice falls back to the base class.
            if (jsmHardRedirectIdps.size() == 1) {
                return jsmHardRedirectIdps.get(0);
            }
        }
        return super.getInstantRedirectProvider(req, resp, loginScriptCondition);
    }

    @Override
    public boolean isLicensed(Principal user) {
        CanUseStatus canUseStatus = new CanUseStatus(user.getName()).invoke();
        return canUseStatus.hasAnyRole() || canUseStatus.hasGlobalAdminPermission();
    }

    @Override
    public boolean sendToDashboardAfterLogin() {
        // Taken directly from the configuration manager.
        return this.kerbConfManager.isSendToDashboardAfterLogin();
    }

    @Override
    public boolean isJsmUser(String username){
        // A user is a JSM user if the user may use the Service Desk application
        ApplicationUser user =  userManager.getUserByName(username);
        // A name Jira does not know is not a JSM user.
        if (user == null){
            return false;}
        ApplicationAuthorizationService authService = ComponentAccessor.getComponent(ApplicationAuthorizationService.class);

        return authService.canUseApplication(user, ApplicationKeys.SERVICE_DESK);

    }



    @Override
    public Set<Group> getJSMGroups() {
        // Get unfiltered set of JSM groups from the JSM application role,
        // independent of any group filter.
        ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponent(ApplicationRoleManager.class);
        return applicationRoleManager.getRoles().stream()
                .filter(role -> role.getKey().equals(ApplicationKeys.SERVICE_DESK))
                .map(ApplicationRole::getGroups)
                .findFirst()
                .orElse(new HashSet<>());
        }

    /**
     * Finds issues updated in the last N days, keeps those in service_desk projects, and collects
     * the authors of their comments and change histories as active users. The result is the JSM
     * group members, or the supplied users who are such members, that are not active. For example,
     * 30 days gives the JQL "updated >= -30d" and a cutoff date 30 days before now.
     */
    public List<ApplicationUser> getUsersToJSMClean(String currentUsername, int updatedDaysSince, List<ApplicationUser> unfilteredUsers) {
            ApplicationUser currentUser = userManager.getUserByName(currentUsername);

            SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
            JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
            ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
            CommentManager commentManager = ComponentAccessor.getCommentManager();
            // This local variable shadows the userManager field. Both come from
            // ComponentAccessor.getUserManager().
            com.atlassian.jira.user.util.UserManager userManager = ComponentAccessor.getUserManager();

            String issuesJqlQuery = String.format("updated >= -%dd", updatedDaysSince);


            final Calendar searchAfterCalendar = Calendar.getInstance();
            searchAfterCalendar.add(Calendar.DATE, -updatedDaysSince);
            final Date searchAfterDate = searchAfterCalendar.getTime();

            List<Issue> issues;
            // Set up Jira's thread local state for the search
            JiraThreadLocalUtils.preCall();
            try {
                // The search runs as the current user and without paging, so only issues that user
                // can see are considered.
                issues = searchService.search(currentUser, jqlQueryParser.parseQuery(issuesJqlQuery), PagerFilter.getUnlimitedFilter()).getResults();
            } catch (SearchException | JqlParseException e) {
                // Parse and search failures become a RuntimeException. The postCall in finally
                // still runs.
                throw new RuntimeException("Problem in getUsersToJSMClean", e);
            } finally {
                JiraThreadLocalUtils.postCall();
            }
            // A null result list gives null, not an empty list, so callers must check for null.
            if (issues == null) {
                return null;
            }

            issues = issues.stream()
                    .filter(issue -> issue.getProjectObject() != null && issue.getProjectObject().getProjectTypeKey().getKey().equals("service_desk"))
                    .collect(Collectors.toList());
            ArrayList<Comment> comments = new ArrayList<>();
            for(Issue issue: issues) {
                // Only comments that getCommentsForUserSince returns for the current user since
                // the cutoff date are collected.
                comments.addAll(commentManager.getCommentsForUserSince(issue, currentUser, searchAfterDate));
            }
            ArrayList<ChangeHistory> issueChanges = new ArrayList<>();
            for(Issue issue: issues){
                issueChanges.addAll(changeHistoryManager.getChangeHistoriesSince(issue, searchAfterDate));
            }

            Map<String, ApplicationUser> activeUsers = new HashMap<>();

            for(Comment comment: comments){
                ApplicationUser author = comment.getAuthorApplicationUser();
                // Comments without an author are skipped. Each author is then resolved again by
                // key, and the map keeps one entry per key.
                if (author == null) {
                    continue;
                }
                String key = author.getKey();
                activeUsers.put(key, userManager.getUserByKey(key));
            }

            for(ChangeHistory change: issueChanges){
                String key = change.getAuthorKey();
                activeUsers.put(key, userManager.getUserByKey(key));
            }

            Set<Group> jsmGroups = getJSMGroups();
            List<ApplicationUser> usersInactiveInJsm = new ArrayList<>();

            GroupManager groupManager = ComponentAccessor.getGroupManager();

            Map<String, ApplicationUser> jsmUserMap = new HashMap<>();

            // Users in several JSM groups are stored once, keyed by user key.
            for (Group group : jsmGroups) {
                Collection<ApplicationUser> jsmAppUsers = groupManager.getUsersInGroup(group);
                // Add to a map to ensure we do not receive duplicate users in result
                jsmAppUsers.forEach(jsmUser -> jsmUserMap.put(jsmUser.getKey(), jsmUser));
            }

            // With a supplied list, its order is kept and only JSM members who are not active
            // remain. The same user listed twice stays twice. Without a list, all inactive JSM
            // members are returned in no set order.
            if (unfilteredUsers != null) {
                for (ApplicationUser user : unfilteredUsers) {
                    if (jsmUserMap.containsKey(user.getKey()) && !activeUsers.containsKey(user.getKey())) {
                        usersInactiveInJsm.add(user);
                    }
                }
            } else {
                usersInactiveInJsm = jsmUserMap.values().stream()
                        .filter(u -> !activeUsers.containsKey(u.getKey()))
                        .collect(Collectors.toList());
            }

            return usersInactiveInJsm;
        }

    public ApplicationUser getApplicationUser(String username){
        // Plain lookup by username. It returns null for an unknown name.
        return this.userManager.getUserByName(username);
    }

    @Override
    public void readUsersIntoCache(ScimConfManager.ScimConfigState state, io.vavr.collection.List<ScimTenantConfig> tenantConfigs) {
        // The base cache load runs inside Jira's thread-local setup, which postCall always tears
        // down.
        JiraThreadLocalUtils.preCall();
        try {
            super.readUsersIntoCache(state, tenantConfigs);
        }
        finally {
            JiraThreadLocalUtils.postCall();
        }
    }

    @Override
    public boolean isEditAccountGetRequest(HttpServletRequestFacade req) {
        // Matches the end of the URI and a GET in any case, so the ViewProfile page under any
        // context path counts.
        return StringUtils.endsWith(req.getRequestURI(), "/secure/ViewProfile.jspa") && "GET".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isAdminEditAccountGetRequest(HttpServletRequestFacade req) {
        // Always false, so no admin edit-account GET is ever detected for Jira.
        return false;
    }

    @Override
    public boolean isEditAccountPostRequest(HttpServletRequestFacade req) {
        return StringUtils.endsWith(req.getRequestURI(), "/secure/EditProfile.jspa") && "POST".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public boolean isAdminEditAccountPostRequest(HttpServletRequestFacade req) {
        // Matches a POST to the admin edit-user action, whatever the context path.
        return StringUtils.endsWith(req.getRequestURI(), "/secure/admin/user/EditUser.jspa") && "POST".equalsIgnoreCase(req.getMethod());
    }

    @Override
    public String getEditAccountName(HttpServletRequestFacade req) {
        // "fullname" is preferred. "fullName" is used only when the first is absent.
        String name = req.getParameter("fullname");
        return name != null ? name : req.getParameter("fullName");
    }

    @Override
    public String getEditAccountEmail(HttpServletRequestFacade req) {
        return req.getParameter("email");
    }

    @Override
    public UserProfile getEditAccountUser(com.atlassian.sal.api.user.UserManager userManager, HttpServletRequestFacade req) {
        String username = req.getParameter("editName");
        // Without an "editName" parameter, no profile is looked up and null is returned.
        return username != null ? userManager.getUserProfile(username) : null;
    }

    @Override
    public String getDatabaseUrl() {
        try {
            java.lang.reflect.Method method = ComponentLocator.getComponent(SystemInfoUtils.class).getClass().getMethod("getDatabaseMetaData");
            SystemInfoUtils.DatabaseMetaData dbMetadata = (SystemInfoUtils.DatabaseMetaData) method.invoke(ComponentLocator.getComponent(SystemInfoUtils.class));
            return dbMetadata.getMaskedURL();
        } catch (Exception e) {
            log.warn("Could not get database URL", e);
            return null;
        }
    }

    @Override
    public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
        Version applicationVersion = Version.of(applicationProperties.getVersion());

        return applicationVersion.isLowerThan(Version.of("10.2"));
    }

    @Override
    public int getCurrentPlatform() {
        Version applicationVersion = Version.of(applicationProperties.getVersion());
        if (applicationVersion.isLowerThan(Version.of("10"))) return 6;
        if (applicationVersion.isLowerThan(Version.of("11"))) return 7;
        return 8;
    }

    @Override
    public String getForgotPasswordUrl() {
        return "/secure/ForgotLoginDetails.jspa";
    }

    @Override
    public String getDefaultLicenseGroup() {
        return "jira-software-users";
    }

    @Override
    public String[] getTargetUrlParameters() {
        // The order matters: readTargetParameterFromRequest returns the first of these names that
        // is present, so os_destination wins over destination.
        return new String[] { "os_destination", "destination" };
    }

    @Override
    public boolean shouldDoKerberosForURL(HttpServletRequestFacade req) {
        return !isJsmLoginPage(req) || (isJsmLoginPage(req) && !isJsmLogoutPage(req)
                && kerbConfManager.isKerberosJsmEnabled());
    }

    @Override
    public boolean shouldAvoidKerberosDueToLogout(HttpServletRequestFacade req) {
        String refererHeader = req.getHeader("referer");

        return StringUtils.isNotBlank(refererHeader) && !shouldUseLegacyLoginExperience() &&  getLogoutPages().stream().anyMatch(logoutPage ->
                StringUtils.containsIgnoreCase(refererHeader, logoutPage));
    }

    @Override
    public boolean doesUserHaveApplicationLicense(String username) {
        // No permission checking here, so any user's license can be looked up.
        ApplicationUser user =  userManager.getUserByName(username);
        if (user == null){
            return true;
        }
        ApplicationAuthorizationService authService = (ApplicationAuthorizationService) ComponentAccessor.getComponent(ApplicationAuthorizationService.class);

        io.vavr.collection.List<ApplicationKey> applicationKeys = io.vavr.collection.List.of(ApplicationKeys.SERVICE_DESK, ApplicationKeys.CORE, ApplicationKeys.SOFTWARE);
        for (ApplicationKey appKey : applicationKeys) {
            if (authService.canUseApplication(user, appKey)) {return true;}
        }
        return false;
    }

    @Override
    public void setUserProperties(User user, Map<String, String> properties, boolean isRemoveUnusedUserAttributes) {

        UserPropertyManager userPropertyManager = ComponentAccessor.getUserPropertyManager();
        ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByName(user.getName());
        if (applicationUser == null || properties == null) {
            return;
        }

        PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
        // Store each property under the visible prefix and record it under the ksso prefix as managed
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            propertySet.setString(JIRA_VISIBLE_PROPERTY_PREFIX + entry.getKey(), entry.getValue());
            propertySet.setString(JIRA_KSSO_PROPERTY_PREFIX + entry.getKey(), JIRA_VISIBLE_PROPERTY_PREFIX + entry.getKey());
        }
        /* Remove ksso managed meta user data that is no longer among the given properties */
        if (isRemoveUnusedUserAttributes) {
            for (Object element : propertySet.getKeys()) {
                String key = (String) element;
                // The managed key name is the property key without the ksso prefix, and the
                // visible key is built by swapping that prefix for the visible one. Properties
                // that were never marked as managed are never removed.
                if (key.startsWith(JIRA_KSSO_PROPERTY_PREFIX) && !properties.containsKey(key.replace(JIRA_KSSO_PROPERTY_PREFIX, ""))) {
                    propertySet.remove(key);
                    propertySet.remove(key.replace(JIRA_KSSO_PROPERTY_PREFIX, JIRA_VISIBLE_PROPERTY_PREFIX));
                }
            }
        }
    }

    @Override
    public String getTargetAfterRedirect(HttpServletRequestFacade request) {
        boolean isJsm = isJsmLoginPage(request);
        String target = super.getTargetAfterRedirect(request);

        // Ensure that redirects are routed to the JSM portal.
        if (isJsm && !StringUtils.contains(target, getJsmUrlPart())) {
            // Retrieving baseUrl including context path and ensure ending with "/" to prevent potential false replacements
            String baseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(request) + "/";
            target = HttpUrlUtils.turnConsecutiveSlashesIntoSingleSlash(StringUtils.replace(target, baseUrl, baseUrl + getJsmUrlPart()));
        }

        return target;
    }

    @Override
    public boolean isUpgradeWarningPage(HttpServletRequestFacade request) {
        // The query is soft-decoded first, so an encoded dismiss path is also recognized. A
        // request without a query string is never the upgrade warning page.
        return request.getQueryString() != null && StringUtils.contains(HttpUrlUtils.softUrlDecode(request.getQueryString()), "/secure/johnson/events/dismiss");
    }

}
