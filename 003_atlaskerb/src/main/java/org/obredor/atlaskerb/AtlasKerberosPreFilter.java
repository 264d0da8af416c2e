/*
 * A servlet filter that runs ahead of the host application's own authentication and decides
 * whether each request may continue down the chain. Requests for a product not listed in the
 * filter's init parameters pass through untouched. SCIM requests pass with their Authorization
 * header hidden. Basic Auth is refused when it is switched off or the client IP is not allowed,
 * unless the request carries an API token or is a Jira Crowd request. Password login requests then
 * face the traditional-login rules built from user access, allowed directories and allow/deny
 * groups. init must run before doFilter, because it fills the product list that every request
 * reads.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.utils.AuthorizationUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasKerberosPreFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final KerbConfManager kerbConfManager;
    private final ApiTokenService apiTokenService;
    /**
     * Trimmed, lower-cased product names from the "products" init parameter; written once in init
     * and read by isProductMatch on every request.
     */
    private String[] products;
    private final UserLookupService userLookupService;
    /**
     * Obtained once from the factory at construction. It supplies every host-specific test used
     * below (product match, SCIM, Jira Crowd, password login) and the login page path.
     */
    private final HostApp hostApp;
    private final AuditLogFacade auditLogFacade;


    @Inject
    public AtlasKerberosPreFilter(KerbConfManager kerbConfManager, ApiTokenService apiTokenService, HostAppFactory hostAppFactory, UserLookupService userLookupService, AuditLogFacade auditLogFacade) {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.hostApp = hostAppFactory.getInstance();
        this.userLookupService = userLookupService;
        this.auditLogFacade = auditLogFacade;
    }

    /**
     * Checks run in a fixed order: product match, SCIM bypass, the Basic Auth block, then the
     * password-login rules. Each path either passes the request down the chain or writes a
     * response itself, never both.
     */
    @Override
    public void doFilter(ServletRequest filterRequest, ServletResponse filterResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) filterRequest;
        HttpServletResponse res = (HttpServletResponse) filterResponse;

        // Computed once so that the IP restriction check and the audit message use the same
        // address.
        String remoteIpAddress = kerbConfManager.getRemoteIpAddress(req);
        // The name comes from a Basic Auth header, falling back to "anonymous"; password logins
        // use the login name instead. It is used only in audit entries.
        String username = HttpUrlUtils.extractUsernameFromBasicAuthHeader(req).getOrElse("anonymous");

        // When the host does not match any configured product, none of the checks below apply.
        if (!isProductMatch()) {
            chain.doFilter(filterRequest, filterResponse);
            return;
        }
        // SCIM calls skip the login rules. The wrapper makes code further down the chain see no
        // Authorization header, while SCIM handling can still read the original value under the
        // name ScimAuthorization.
        if (hostApp.isScimRequest(req)) {
            chain.doFilter(wrapScimAuthHeader(req), res);
            log.debug("Request to SCIM server. Avoid normal login");
            return;
        }

        IpRestrictionFilter basicAuthIpRestrictionFilter = kerbConfManager.getIpRestrictionConfig().getBasicAuthFilter();
        // Blocks a request only if three things hold: Basic Auth is globally off or the IP filter
        // rejects the address, the request has no API token, and it is not a Jira Crowd request.
        // For example, with Basic Auth enabled, an address the filter rejects and no token, the
        // request gets a 403.
        if (AuthorizationUtil.isBasicAuth(req)
                && ((!kerbConfManager.isBasicAuthEnabled() || !basicAuthIpRestrictionFilter.isRemoteAddressEnabled(remoteIpAddress))
                && !apiTokenService.requestHasApiToken(req)
                && !hostApp.isJiraCrowdRequest(req))) {
            auditLogFacade.loginFailed(username, "Basic Auth", "Basic Auth disabled for user with IP " + remoteIpAddress);
            log.debug("Blocking BasicAuth authentication request for IP " + remoteIpAddress);
            log.debug("isBasicAuthBlocked -> {}", kerbConfManager.isBasicAuthEnabled());
            log.debug("isRemoteAddressEnabled -> {}", basicAuthIpRestrictionFilter.isRemoteAddressEnabled(remoteIpAddress));
            log.debug("requestHasApiToken -> {}", apiTokenService.requestHasApiToken(req));
            log.debug("isJiraCrowdRequest -> {}", hostApp.isJiraCrowdRequest(req));
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "HTTP Basic Auth has been disabled by the Administrator");
            return;
        }

        // Only password login requests are policed, and only while at least one of the two
        // prevention switches is on. Every other request passes unchanged.
        if (!(kerbConfManager.isTraditionalLoginPrevented() || kerbConfManager.isTraditionalLoginJsmPrevented())
                || !hostApp.isPasswordLoginRequest(req)) {
            chain.doFilter(filterRequest, filterResponse);
        } else {
            String loginName = hostApp.getLoginRequestUsername(req);
            if (StringUtils.isNotBlank(loginName)) {
                username = loginName;
            }
            // Evaluated once and reused by every branch below, including the JSM and
            // unlicensed-user decisions.
            boolean isUserHasAccess = userLookupService.hasUserAccess(req);
            log.debug("userLookupService.isUserHasAccess -> " + isUserHasAccess);

            if (kerbConfManager.isTraditionalLoginPrevented()) {
                // Look up the user directories that are allowed to use traditional login
                List<Directory> dirsAllowing = new ArrayList<>();
                log.debug("Searching for user directories for user access in traditional login");
                // A failed directory lookup is only logged. The empty list then stands, so the
                // decision falls to the group lists alone.
                try {
                    dirsAllowing = userLookupService.getDirectoriesAllowingTraditionalLogin();
                } catch (RuntimeException e) {
                    log.warn("Not able to search for directories: " + e.getMessage());
                }
                // With no directory exceptions and no allow or deny groups configured, nothing can
                // exempt the user. The outcome then depends only on whether this is a JSM Service
                // Desk login.
                if (dirsAllowing.size() <= 0
                        && kerbConfManager.getAllowTraditionalLoginGroups().size() <= 0
                        && kerbConfManager.getDisallowTraditionalLoginGroups().size() <= 0) {
                    // JSM logins by users with access are always refused here. Users without
                    // access are refused only when JSM password login is also prevented, and pass
                    // otherwise.
                    if (JiraHostApp.isJSMServiceDesk(req)) {
                        if (isUserHasAccess) {
                            auditLogFacade.loginFailed(username, "JSM Username/password login for licensed user",
                                    "Blocking request giving incorrect password because no rights to use passwords with roles");
                            log.debug("Blocking request giving incorrect password because no rights to use passwords with roles");
                            sendJsmErrorBody(res);
                        } else {
                            if (kerbConfManager.isTraditionalLoginJsmPrevented()) {
                                auditLogFacade.loginFailed(username, "JSM Username/password login unlicensed",
                                        "Blocking request JSM giving incorrect password");
                                log.debug("Blocking request to JSM giving incorrect password on unlicensed user");
                                sendJsmErrorBody(res);
                            } else {
                                chain.doFilter(filterRequest, filterResponse);
                            }
                        }
                    } else {
                        auditLogFacade.loginFailed(username, "Traditional Username/Password login",
                                "Traditional login disabled. Blocking passwords.");
                        log.debug("Blocking request containing traditional username/password parameter");
                        // Non-JSM password logins are refused outright with a 403 when no
                        // exceptions are configured.
                        res.sendError(HttpServletResponse.SC_FORBIDDEN, "Username and password authentication has been disabled.");
                    }
                } else {
                    // Checks the login name against the directory exceptions together with the
                    // allow and deny group lists.
                    boolean userInAllowedDirectoryOrGroup = userLookupService.isUserInAllowedDirectoryOrGroup(req, dirsAllowing,
                            hostApp, kerbConfManager.getAllowTraditionalLoginGroups(),
                            kerbConfManager.getDisallowTraditionalLoginGroups(), hostApp.getLoginRequestUsername(req));

                    // A user with access passes only if they also fall under an allowed directory
                    // or group.
                    if (kerbConfManager.isTraditionalLoginPrevented() && isUserHasAccess && userInAllowedDirectoryOrGroup) {
                        log.debug("Standard user directory or group exception to disabled traditional login for users with rights");
                        chain.doFilter(filterRequest, filterResponse);
                    } else {
                        // Remaining cases: a user with access who is not in an allowed directory
                        // or group is refused. A user without access is refused only when JSM
                        // prevention is on and they are not in an allowed directory or group. For
                        // example, a user without access, in an allowed group, with JSM prevention
                        // on, passes to the chain.
                        if ((kerbConfManager.isTraditionalLoginJsmPrevented() && !userInAllowedDirectoryOrGroup)
                                || isUserHasAccess) {
                            auditLogFacade.loginFailed(username, "Traditional Username/Password login",
                                    "No group or user directory for exception to disabled username/password login.");
                            log.debug("Blocking request to use username/password because group / user directory is not allowed.");
                            renderTraditionalLoginErrorPage(req, res);
                        } else {
                            log.debug("Allowing user with JSM user directory or group exception to disabled traditional login");
                            chain.doFilter(filterRequest, filterResponse);
                        }
                    }
                }
            } else {
                // Only JSM prevention is active on this path: users without access are refused and
                // users with access pass.
                if (kerbConfManager.isTraditionalLoginJsmPrevented() && !isUserHasAccess) {
                    auditLogFacade.loginFailed(username, "JSM Username/password login unlicensed user", "Blocking request JSM giving incorrect password");
                    log.debug("Blocking request to JSM giving incorrect password on unlicensed user");
                    sendJsmErrorBody(res);
                } else {
                    chain.doFilter(filterRequest, filterResponse);
                }
            }
        }
    }

    /**
     * Answers with a JSON login result whose flags are all false, including loginSucceeded, rather
     * than an error status. No status code is set here.
     */
    private void sendJsmErrorBody(HttpServletResponse res) throws IOException {
        res.setContentType("application/json");
        res.getWriter().print("{\"loginSucceeded\":false," +
                "\"loginError\":false," +
                "\"communicationError\":false," +
                "\"elevatedSecurityCheckShown\":false," +
                "\"captchaFailure\":false," +
                "\"loginFailedByPermissions\":false," +
                "\"passwordResetRequired\":false}");
    }

    /**
     * The configured message is printed as is, unless it contains "%s%s". In that case the context
     * path and login page are substituted in order: with context "/app" and login page
     * "/login.jsp", the link target becomes "/app/login.jsp".
     */
    private void renderTraditionalLoginErrorPage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String errorMessage = kerbConfManager.getTraditionalLoginDisabledMessage();

        if (StringUtils.contains(kerbConfManager.getTraditionalLoginDisabledMessage(), "%s%s")) {
            errorMessage = String.format(kerbConfManager.getTraditionalLoginDisabledMessage(), req.getContextPath(),
                hostApp.getLoginPage());
        }

        res.setContentType("text/html");
        res.getWriter().print(errorMessage);
    }

    /**
     * Produces the same HTML body and content type as renderTraditionalLoginErrorPage and sets no
     * status code.
     */
    private void renderTraditionalLoginErrorPageAndSendError(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String errorMessage = kerbConfManager.getTraditionalLoginDisabledMessage();

        if (StringUtils.contains(kerbConfManager.getTraditionalLoginDisabledMessage(), "%s%s")) {
            errorMessage = String.format(kerbConfManager.getTraditionalLoginDisabledMessage(), req.getContextPath(),
                    hostApp.getLoginPage());
        }

        res.setContentType("text/html");
        res.getWriter().print(errorMessage);
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns true at the first configured product the host application recognises. An empty list
     * gives false, so every request would pass unchecked.
     */
    private boolean isProductMatch() {
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the comma-separated parameter, then trims and lower-cases each entry: " Jira,
     * Confluence" becomes ["jira", "confluence"]. When the parameter is absent, products is not
     * assigned.
     */
    @Override
    public void init(FilterConfig filterConfig) {
        String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    /**
     * Returns a view of the request where Authorization is invisible under its own name but
     * readable as ScimAuthorization. All other headers are untouched.
     */
    private HttpServletRequest wrapScimAuthHeader(final HttpServletRequest request) {
        return new HttpServletRequestWrapper(request) {
            // Built lazily on the first getHeaderNames call and cached for this wrapper's
            // lifetime.
            private Set<String> headerNameSet;

            @Override
            public Enumeration<String> getHeaderNames() {
                if (headerNameSet == null) {
                    headerNameSet = new HashSet<>();
                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();
                        // The real header is listed as ScimAuthorization so that the names match
                        // what getHeader and getHeaders answer to.
                        if ("Authorization".equalsIgnoreCase(headerName)) {
                            headerNameSet.add("ScimAuthorization");
                        } else {
                            headerNameSet.add(headerName);
                        }
                    }
                }
                // Because this comes from a HashSet, names lose their request order and duplicates
                // collapse.
                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                // Any case of "Authorization" yields no values, while "ScimAuthorization" returns
                // the real Authorization values.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return Collections.emptyEnumeration();
                } else if ("ScimAuthorization".equalsIgnoreCase(name)) {
                    return super.getHeaders("Authorization");
                } else {
                    return super.getHeaders(name);
                }

            }

            @Override
            public String getHeader(String name) {
                // Mirrors getHeaders for single values: null for Authorization and the real value
                // for ScimAuthorization.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return null;
                } else if ("ScimAuthorization".equalsIgnoreCase(name)) {
                    return super.getHeader("Authorization");
                } else {
                    return super.getHeader(name);
                }
            }
        };
    }
}
