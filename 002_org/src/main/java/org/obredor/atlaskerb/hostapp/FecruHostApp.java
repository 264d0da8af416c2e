/*
 * Adapts the generic host hooks of DefaultHostApp to FishEye/Crucible, using the services those
 * imports expose. The constructor registers the paths that trigger preemptive login and looks up
 * the mail, permission and group services once. Forwarded-request attributes decide whether a
 * request is the login page, a forced-login path or a manual-login case. A Kerberos login finishes
 * in authenticateWithProduct, which notifies the SAL listener and copies the "feuser" request
 * attribute into the session; isAppLoggedIn later reads that session attribute. Redirect targets
 * come from the origUrl parameter, or failing that from a session attribute named after the host's
 * login servlet.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crucible.spi.services.GlobalPermissionService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.spi.services.MailService;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.cenqua.fisheye.user.GroupMembershipManager;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FecruHostApp extends DefaultHostApp {
    private final MailService mailService;
    private final GlobalPermissionService globalPermissionService;
    private final GroupMembershipManager groupMembershipManager;
    private final Logger log = LoggerFactory.getLogger(getClass());

    public FecruHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, PluginAccessor pluginAccessor, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, SafeRedirect safeRedirect, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);

        // Crucible, projects and browse areas are listed both as an exact path and as a wildcard
        // subtree; isForceLoginRequestMapped checks the same prefixes by hand.
        preemptivePathMappings.add("/cru");
        preemptivePathMappings.add("/cru/*");
        preemptivePathMappings.add("/projects");
        preemptivePathMappings.add("/projects/*");
        preemptivePathMappings.add("/browse");
        preemptivePathMappings.add("/browse/*");

        // Only these three break the pairing: changelog and users match exactly, and user matches
        // only its subtree, as in isForceLoginRequestMapped.
        preemptivePathMappings.add("/changelog");
        preemptivePathMappings.add("/users");
        preemptivePathMappings.add("/user/*");
        // These services come from ComponentLocator rather than constructor parameters, and are
        // resolved once and held for the object's lifetime.
        mailService = ComponentLocator.getComponent(MailService.class);
        globalPermissionService = ComponentLocator.getComponent(GlobalPermissionService.class);
        groupMembershipManager = ComponentLocator.getComponent(GroupMembershipManager.class);
    }

    @Override
    public Try<Integer> getFailedLoginAttempts(Principal principal) {
        // Always succeeds with 0 and logs a warning on every call, so callers never see a nonzero
        // failure count.
        return Try.of(() -> 0).
                andThen(() -> log.warn("Not implemented for FeCru"));

    }

    @Override
    public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
        // The count is ignored; the Try succeeds once the warning is logged.
        return Try.run(() -> log.warn("Not implemented for FeCru"));
    }

    @Override
    public boolean addUserToGroup(Principal principal, String groupName) {
        // The manager's boolean is returned as is, so false reports its refusal rather than an
        // exception.
        return groupMembershipManager.tryAddUserToGroup(GroupName.create(groupName), principal.getName());

    }

    @Override
    public boolean removeUserFromGroup(Principal principal, String groupName) {
        // True only means no exception was thrown; any exception, including one from
        // GroupName.create, becomes false.
        try {
            groupMembershipManager.removeUserFromGroup(GroupName.create(groupName), principal.getName());
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req) {
        String requestUrl = HttpUrlUtils.getInternalPath(req);
        // Also counts a request already being served by the login JSP, not just the public login
        // path.
        return isMainLoginPage(req) || requestUrl.startsWith("/WEB-INF/jsp/login.jsp");
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequest request) {
        // This is a prefix test, so "/login" also matches paths such as "/loginAction" or
        // "/login/x".
        return HttpUrlUtils.getInternalPath(request).startsWith(getLoginPage());
    }

    @Override
    public String getLoginPage() {
        return "/login";
    }

    @Override
    public String getMainLogoutPage() {
        return "/logout";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5505;
    }

    @Override
    public boolean canLogin(Principal user, HttpServletRequest request) {
        String username = user.getName();
        // Either the Crucible or the FishEye user permission is enough; the request is not
        // consulted.
        return globalPermissionService.hasUserPermissions(username, GlobalPermissionType.CRUCIBLE_USER)
               || globalPermissionService.hasUserPermissions(username, GlobalPermissionType.FISHEYE_USER);
    }

    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive and null-safe: "FeCru" matches, and a null product gives false.
        return StringUtils.equalsIgnoreCase("fecru", product);
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/userAdd-default.do";
    }

    @Override
    public UserCleanupResult cleanupInactiveUsers(String currentUserName, DryRunAttributes dryRunAttributes, DateTime runTimestamp, String runId) {
        return null;
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        return null;
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String r) {
        // The servlet container sets this attribute on a RequestDispatcher forward to the original
        // URI, context path included. For a forward, the request is mapped if it now serves the
        // login JSP or came from the context root, e.g. "/fecru/" under context "/fecru".
        String forwardedUri = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (forwardedUri != null) {
            return req.getRequestURI().endsWith("/WEB-INF/jsp/login.jsp")
                   ||
                    forwardedUri.equals (req.getContextPath() +"/");
        } else {
            // A request that was not forwarded matches only when the caller's path is exactly the
            // root.
            return r.equals("/");

        }

    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequest req) {
        String f = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (f != null) {

            // The forwarded URI is assumed to start with the context path. Stripping it makes the
            // checks context-relative: "/fecru/cru/CR-1" under "/fecru" becomes "/cru/CR-1", which
            // passes startsWith("/cru/").
            f = f.substring(req.getContextPath().length());
            return super.isForceLoginRequestMapped(req)
                    || f.equals("/cru")
                    || f.startsWith("/cru/")
                    || f.equals("/projects")
                    || f.startsWith("/projects/")
                    || f.equals("/browse")
                    || f.startsWith("/browse/")
                    || f.equals("/changelog")
                    || f.equals("/users")
                    || f.startsWith("/user/");
        } else {
            // A request that was not forwarded is never forced here, and the base class is not
            // asked.
            return false;
        }
    }

    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
        final String returnUrl = getRedirectTarget(req);
        // Only a request without a query string gets a meta refresh to the login page carrying the
        // encoded return URL; any other request passes down the filter chain unchanged.
        if (req.getQueryString() == null) {
            metaRefresh(resp, req.getContextPath() + "/login?origUrl=" + HttpUrlUtils.urlEncode(returnUrl));
        } else {
            chain.doFilter(req, resp);
        }
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
        // The listener is notified before the session is updated. If the request has no "feuser"
        // attribute, storing null removes it from the session, so isAppLoggedIn stays false.
        authenticationListener.authenticationSuccess(new Authenticator.Result.Success(user), req, res);
        req.getSession().setAttribute("feuser", req.getAttribute("feuser"));
        return user;
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        // An exact match on the context path plus "/login", so "/login/" or any subpath does not
        // count.
        return (req.getContextPath() + "/login").equals(req.getRequestURI());
    }

    @Override
    public boolean isPasswordLoginRequest(HttpServletRequest req) {
        // A non-blank value in either field marks a password login; whitespace-only values do not.
        return StringUtils.isNotBlank(req.getParameter("password")) ||
                StringUtils.isNotBlank(req.getParameter("adminPassword"));
    }

    @Override
    public String getLoginRequestUsername(HttpServletRequest req) {
        return req.getParameter("username");
    }

    @Override
    public String getLoginRequestPassword(HttpServletRequest req) {
        return req.getParameter("password");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // A null request is handed to the base class, since the checks below need request
        // attributes.
        if (req == null) {
            return super.shouldLoginManually(null, res);
        }

        // Manual login applies only to a request forwarded from exactly the login path with no
        // redirect target. A request that was not forwarded never qualifies.
        String reqUrl = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (reqUrl == null) {
            return false;
        } else {
            return  (req.getContextPath() + "/login").equals(reqUrl)
                    &&
                    getRedirectTarget(req) == null;
        }

    }

    @Override
    protected boolean isAppLoggedIn(HttpSession session) {
        return session.getAttribute("feuser") != null;
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException {
        // Cache-prevention headers are set first, so they are in place before either redirect
        // commits the response.
        preventCaching(res);
        final String origUrl = req.getParameter("origUrl");
        // An explicit origUrl goes through SafeRedirect, while the fallback below redirects
        // directly.
        if (origUrl != null) {
            safeRedirect.sendRedirect(origUrl, req, res, this);
        } else {
            // The fallback prefers the original forwarded URI and appends the current query
            // string: "/fecru/browse/x" with "a=1" gives "/fecru/browse/x?a=1".
            String url = (String) req.getAttribute("javax.servlet.forward.request_uri");

            if (url == null) {
                url = req.getRequestURI();
            }

            if (url != null) {
                String queryString = req.getQueryString();
                if (queryString != null) {
                    url = url + "?" + queryString;
                }
                res.sendRedirect(url);

            } else {
                // Used only when neither a forwarded nor a request URI is available.
                res.sendRedirect(req.getContextPath() + "/");
            }

        }

    }

    @Override
    public String getRedirectTarget(HttpServletRequest req) {
        String returnUrl = req.getParameter("origUrl");
        // The request parameter wins over the session value. getSession() creates a session when
        // none exists, so this lookup may start one.
        if (returnUrl == null && req.getSession() != null) {
            returnUrl = (String) req.getSession().getAttribute("com.cenqua.fisheye.web.LoginServlet.ORIG_URL");
        }
        return returnUrl;
    }

    @Override
    public boolean isSMTPSupported() {
        return true;
    }

    @Override
    public boolean isSMTPEnabled() {
        // Support is always reported, but enabled follows whether the mail service is configured.
        return mailService.isConfigured();
    }

    @Override
    public void sendEmail(String recipient, String subject, String body) {
        // A single recipient with a plain-text body; nothing here checks whether the send
        // succeeded.
        MailMessageData message = new MailMessageData();
        message.addRecipient(recipient);
        message.setSubject(subject);
        message.setBodyText("text/plain", body);
        mailService.sendMessage(message);
    }

    @Override
    public boolean isRestApi(String internalPath) {
        // A null path gives false through Option, and any of the three REST prefixes counts.
        return Option.of(internalPath)
                .map(path -> path.startsWith("/rest-service-fecru/") || path.startsWith("/rest-service/") || path.startsWith("/rest/"))
                .getOrElse(false);
    }

    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
        // True only for a non-null request whose internal path passes isRestApi and contains
        // "applinks" anywhere, e.g. "/rest/applinks/1.0".
        return Option.of(request)
                .map(HttpUrlUtils::getInternalPath)
                .filter(this::isRestApi)
                .map(internalPath -> internalPath.contains("applinks"))
                .getOrElse(false);
    }

    @Override
    public String getLicenseEndpoint() {
        return null;
    }

    @Override
    public boolean shouldUseLegacyLoginExperience() {
        // Both legacy-login answers are fixed at true for this host.
        return true;
    }

    @Override
    public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
        return true;
    }


    @Override
    public String getForgotPasswordUrl() {
        return "";
    }

    @Override
    public String getDefaultLicenseGroup() {
        return "";
    }
}
