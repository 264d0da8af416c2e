/*
 * Runs SSO re-authentication ("websudo") through a sequence of HTTP session attributes. A POST
 * starts the flow. It clears any earlier success flag and refuses if the feature is off. It takes
 * the username from the form or from a cookie, then redirects to the SAML login endpoint of the
 * IdP whose id is stored in the session, with a target that leads back to this servlet. A GET
 * either answers one small query for the page script or finishes the flow. Finishing reads and
 * removes the success flag, runs the startWebsudoSession hook and redirects to the stored target.
 * The flow only succeeds if setForcedAuthSessionId stored the IdP id before the POST and set the
 * success flag after it.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.utils.ValidationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class WebSudoServlet extends HttpServletFacade {

    /**
     * Session key for the IdP configuration id. Without it initiateWebsudo answers 400, and the
     * "hasUsedSso" query reports whether it is set.
     */
    public static final String FORCE_AUTH_SESSION_ID = "ForceAuthSessionId";
    /**
     * Session key for the success flag. finishWebsudo accepts only the value "true", and the flag
     * is removed both on initiate and on finish, so one success allows exactly one finish.
     */
    public static final String FORCE_AUTH_SUCCESSFUL = "ForceAuthSuccessful";

    /**
     * Same text as the literal key that initiateWebsudo uses when it stores the target, so the two
     * stay interchangeable.
     */
    protected static final String WEB_SUDO_TARGET = "webSudoTarget";

    /**
     * Appended after "no.obredor.saml/" in the return target built by initiateWebsudo; this class
     * never assigns it.
     */
    protected String WEB_SUDO_SERVLET_URL; // allow overriding

    private static final Logger log = LoggerFactory.getLogger(WebSudoServlet.class);

    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final UserManager userManager;
    private final HostApp hostApp;
    private final SafeRedirect safeRedirect;

    public WebSudoServlet(RequireAdminServletDependencyBucket deps, UserManager userManager) {
        this.kerbConfManager = deps.getKerbConfManager();
        this.idpConfManager = deps.getIdpConfManager();
        this.hostApp = deps.getHostApp();
        this.safeRedirect = new SafeRedirect(kerbConfManager);
        this.userManager = userManager;
    }

    /**
     * Every POST starts a new re-authentication.
     */
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        initiateWebsudo(req, resp);
    }

    /**
     * Only the presence of each query parameter matters, not its value. The first match in this
     * order wins, and a GET with none of them finishes the flow.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        log.debug("doGet in Websudo login. hasUsedSso: {}", req.getParameter("hasUsedSso"));
        if (req.getParameter("hasUsedSso") != null) {
            PrintWriter out = resp.getWriter();
            String idpId = (String) req.getSessionKsso().getAttribute(FORCE_AUTH_SESSION_ID);
            // Prints "true" or "false".
            out.print(idpId != null);
        } else if(req.getParameter("websudoSsoEnabled") != null) {
            PrintWriter out = resp.getWriter();
            out.print(kerbConfManager.isWebsudoSSO());
        } else if(req.getParameter("idpUsername") != null) {
            // Only this branch writes a cookie-derived value, so it is sent as plain text with
            // MIME sniffing off; a blank name gives an empty body.
            resp.setContentType("text/plain;charset=UTF-8");
            resp.setHeader("X-Content-Type-Options", "nosniff");
            PrintWriter out = resp.getWriter();
            String previousUser = CookieUtil.getPreviouslyUsedUsername(req).getOrNull();
            if (isNotBlank(previousUser)) {
                out.print(previousUser);
            }
        } else if(req.getParameter("websudoSendUsernameToSso") != null) {
            PrintWriter out = resp.getWriter();
            out.print(kerbConfManager.isWebsudoSendUsernameToSso());
        } else if(req.getParameter("requireUsernameInEmailFormat") != null) {
            PrintWriter out = resp.getWriter();
            out.print(isIdpRequiringEmailFormatUsername(req));
        } else {
            finishWebsudo(req, resp);
        }
    }

    /**
     * True only for the Azure AD and Azure AD B2C kinds; the IdP is looked up by the session's
     * stored id.
     */
    private boolean isIdpRequiringEmailFormatUsername(HttpServletRequestFacade req) {
        String idpId = (String) req.getSessionKsso().getAttribute(FORCE_AUTH_SESSION_ID);
        return idpConfManager.getIdentityProviderById(idpId).getKind() == IdpConfiguration.Kind.AZURE_AD ||
                idpConfManager.getIdentityProviderById(idpId).getKind() == IdpConfiguration.Kind.AZURE_AD_B2C;
    }

    protected void initiateWebsudo(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        HttpSessionFacade session = req.getSessionKsso();
        String context = req.getContextPath();

        // Drops any earlier success so that finishing needs a fresh call to setForcedAuthSessionId
        // after this redirect.
        session.removeAttribute(FORCE_AUTH_SUCCESSFUL);
        
        // A 403 has already been sent when this returns true.
        if (refuseIfWebsudoSsoDisabled(req, resp)) return;

        // First call from WebSudo view, we extract username from form
        String username = req.getParameter("idpUsername");
        if (isNotBlank(username)) {
            // The session copy is trimmed and HTML-escaped, while the local variable keeps the raw
            // form for the redirect parameters.
            SessionUtil.storeUsernameInSession(req, StringEscapeUtils.escapeHtml4(username.trim()));
        }

        // If no username present, get it from previous login
        boolean usernameNotGiven = isBlank(username);
        if (usernameNotGiven) {
            // The cookie fallback may also yield null, in which case no username is sent.
            username = CookieUtil.getPreviouslyUsedUsername(req).getOrNull();
        }

        String usernameParameter = "";

        // Valid email input short-circuits past the IdP lookup. For example, "alice" with an Azure
        // AD IdP sends no parameters, while a name that passes isValidEmail is sent to any IdP.
        if (kerbConfManager.isWebsudoSendUsernameToSso() && isNotBlank(username)
                && (ValidationUtils.isValidEmail(username) || !isIdpRequiringEmailFormatUsername(req))) {
            usernameParameter = usernameParameters(username);
        }

        String idpConfigurationId = (String) session.getAttribute(FORCE_AUTH_SESSION_ID);

        if (idpConfigurationId != null) {
            // The request's target may be null, in which case finishWebsudo falls back to a
            // default.
            session.setAttribute("webSudoTarget", req.getParameter("webSudoTarget"));
            session.setAttribute("ForceAuthInitiated", "true");
            // Example: context "/ctx" and IdP id "7" give
            // "/ctx/plugins/servlet/no.obredor.saml/sp/7/login?target=/ctx/plugins/servlet/no.obredor.saml/"
            // followed by the servlet URL, then the username parameters.
            String redirectAddress = String.format("%s/plugins/servlet/no.obredor.saml/sp/%s/login?target=%s/plugins/servlet/no.obredor.saml/%s%s",
                    context, idpConfigurationId, context, WEB_SUDO_SERVLET_URL, usernameParameter);
            log.debug("Initiating Websudo login. redirectAddress: {}", redirectAddress);
            resp.sendRedirect(redirectAddress);
        }else {
            log.error("Not able to initiate Websudo as idpConfigurationId is null. Username: {}", username);
            sendError(resp);
        }
    }

    /**
     * Example: "a b" encodes to "a+b", giving "&username=a+b&login_hint=a+b"; the leading "&" is
     * needed because it follows the target's query.
     */
    private static String usernameParameters(String username) {
        String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8);

        return "&username=" + encodedUsername + "&login_hint=" + encodedUsername;
    }

    private @Nullable String getLoggedInUser(HttpServletRequestFacade req) {
        // Null when no user is logged in; getRemoteUser is called twice.
        return userManager.getRemoteUser(req) != null ? userManager.getRemoteUser(req).getUsername() : null;
    }

    protected void finishWebsudo(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        HttpSessionFacade session = req.getSessionKsso();

        // Cleared before any check, so even a failed or refused finish ends the initiated state.
        session.removeAttribute("ForceAuthInitiated");

        Object forceAuthSuccessful = session.getAttribute(FORCE_AUTH_SUCCESSFUL);
        // Read once and removed, so reloading the finish URL gets a 400.
        session.removeAttribute(FORCE_AUTH_SUCCESSFUL);

        if (refuseIfWebsudoSsoDisabled(req, resp)) return;
        
        if (StringUtils.equals((String) forceAuthSuccessful, "true")) {
            String target = (String) req.getSessionKsso().getAttribute(WEB_SUDO_TARGET);

            log.debug("Finishing Websudo login. FORCE_AUTH_SESSION_ID: {}. Target: {}", session.getAttribute(FORCE_AUTH_SESSION_ID), target);

            // The hook runs before the redirect and only on success.
            startWebsudoSession(req, resp);

            if (target == null) {
                // Exact class comparison, so subclasses of BambooWebSudoServlet get "/".
                if (this.getClass().equals(BambooWebSudoServlet.class)) {
                    target = "/admin/administer.action";
                } else {
                    target = "/";
                }
            }

            // The target is a path relative to the context path, for example "/ctx" plus "/" gives
            // "/ctx/".
            safeRedirect.sendRedirect(req.getContextPath() + target, req, resp, hostApp);
        } else {
            log.error("Not able to finish Websudo login, FORCE_AUTH_SESSION_ID: {}. FORCE_AUTH_INITIATED: {}", session.getAttribute(FORCE_AUTH_SESSION_ID), session.getAttribute("ForceAuthInitiated"));
            sendError(resp);
        }
    }

    /**
     * Returns true only after sending a 403, so callers must return at once; when the feature is
     * on nothing is written.
     */
    private boolean refuseIfWebsudoSsoDisabled(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        if (kerbConfManager.isWebsudoSSO()) return false;

        // clean up "initiated" flags
        req.getSessionKsso().removeAttribute("ForceAuthInitiated");

        log.warn("Refusing Websudo via SSO for user {}: it is disabled", getLoggedInUser(req));
        resp.sendError(403, "Re-authentication via SSO is disabled.");
        return true;
    }

    private void sendError(HttpServletResponseFacade resp) throws IOException {
        resp.sendError(400, "Could not verify that you have performed a successful re-authentication via SSO. Please try again.");
    }

    /**
     * No-op hook for subclasses.
     */
    protected void startWebsudoSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        // Not always applicable.
    }

    /**
     * True from a successful initiate until the next finish or refusal removes the flag.
     */
    public static boolean isForceAuthInitiated(HttpServletRequestFacade request) {
        return request.getSessionKsso().getAttribute("ForceAuthInitiated") != null;
    }

    /**
     * Passing true marks the success that finishWebsudo consumes; false withdraws it while still
     * storing the IdP id.
     */
    public static void setForcedAuthSessionId(HttpServletRequestFacade request, String idpConfigurationId, boolean isForceAuthInitiated) {
        log.debug("Setting FORCE_AUTH_SESSION_ID: {}. Force auth initiated: {}", idpConfigurationId, isForceAuthInitiated);
        request.getSessionKsso().setAttribute(FORCE_AUTH_SESSION_ID, idpConfigurationId);
        if (isForceAuthInitiated) {
            request.getSessionKsso().setAttribute(FORCE_AUTH_SUCCESSFUL, "true");
        } else {
            request.getSessionKsso().removeAttribute(FORCE_AUTH_SUCCESSFUL);
        }
    }
    
    /**
     * Logging only; the session is not changed.
     */
    public static void logIfWebsudoSessionStarted(HttpServletRequestFacade req) {
        if (req.getSessionKsso().getAttribute("ForceAuthInitiated") != null) {
            log.debug("WebSudo login started with IdP id {}", req.getSessionKsso().getAttribute("ForceAuthSessionId"));
        }
    }
}
