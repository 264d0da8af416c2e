/*
 * Base servlet for the plugin's admin pages, layered over the logged-in-user check in its
 * superclass. serviceKsso lets a request through only if a user is logged in and is a system
 * administrator. Unless the subclass expects a multipart form, the request must also pass the CSRF
 * check: the session token compared with the krb_token parameter, plus an optional Origin/Referer
 * authority check. The request then needs an active web sudo session before it is handed to the
 * superclass. newModel builds the shared template model, and doPostKsso runs any pending config
 * update. Services come from the dependency bucket in the constructor, but hostApp arrives later
 * through setter injection.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.update.KssoUpdateManagerCleanup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class RequireAdminServletCleanup extends RequireLoggedInUserServlet {

    private static final Logger log = LoggerFactory.getLogger(RequireAdminServletCleanup.class);
    public final UserManager userManager;
    public final TemplateRenderer templateRenderer;
    public final WebSudoManager webSudoManager;
    public final PluginLicenseManager pluginLicenseManager;

    /**
     * Not final and null until setHostApp runs after construction; newModel dereferences it, so
     * rendering any page before injection fails.
     */
    public CleanupHostApp<UserCleanupResultV2> hostApp;
    public final ApplicationProperties applicationProperties;

    public final PluginAccessor pluginAccessor;
    public final KerbConfManager kerbConfManager;
    /**
     * Source of the 32 random bytes behind each session CSRF token; one instance is shared by all
     * requests to this servlet.
     */
    private final SecureRandom random = new SecureRandom();
    public final KssoUpdateManagerCleanup kssoUpdateManager;

    /**
     * Setter injection rather than a bucket getter. The host app is therefore available only after
     * the container finishes wiring the bean, not inside the constructor.
     */
    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV2> cleanupHostApp) {
        this.hostApp = cleanupHostApp;
    }


    /**
     * Copies each service out of the bucket. The user manager and login URI provider also go to
     * the superclass, which uses them for its own logged-in check and login redirect.
     */
    public RequireAdminServletCleanup(RequireAdminServletDependencyBucketCleanup bucket) {
        super(bucket.getUserManager(), bucket.getLoginUriProvider());
        this.userManager = bucket.getUserManager();
        this.templateRenderer = bucket.getTemplateRenderer();
        this.webSudoManager = bucket.getWebSudoManager();
        this.pluginLicenseManager = bucket.getPluginLicenseManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.pluginAccessor = bucket.getPluginAccessor();
        this.kssoUpdateManager = bucket.getKssoUpdateManager();
    }

    /**
     * Runs a config update only when one is needed and no earlier update has failed. Otherwise it
     * records the current version if none is saved yet. Any exception is logged and swallowed, so
     * a caller such as a subclass POST handler still goes on to send its own response.
     */
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        try {
            if (kssoUpdateManager.isKssoConfigUpdateNeeded() && !kssoUpdateManager.hasUpdateFailures()) {
                kssoUpdateManager.doUpdate();
            } else if (kerbConfManager.getSavedKssoConfigVersion().isEmpty()) {
                kerbConfManager.updateKssoVersionInConfig();
            }
        } catch (Exception e) {
            log.error("Encountered an error during upgrade.", e);
        }
    }

    @Override
    protected void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");

        //Ensure valid user
        UserKey remoteUserKey = userManager.getRemoteUserKey(request);
        // A missing user key means an anonymous request; the redirect carries the current URI as
        // the return target.
        if (remoteUserKey == null) {
            redirectToLogin(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
            return;
        }

        //Ensure system admin
        if (!userManager.isSystemAdmin(remoteUserKey)) {
            response.setContentType("text/html");
            // A logged-in user without system admin rights gets a 401 error page, not a login
            // redirect.
            response.sendError(401, "Page requires system administrator access");
            return;
        }

        // Creates the token before any page renders, so the first GET already has a krb_token for
        // its forms. A POST arriving in a session with no token gets a fresh token here, which a
        // submitted value cannot match.
        ensureCsrfTokenInSession(request);
        try {
            //Check CSRF, unless the servlet expects a multipart form
            if (!expectsMultipart() && !checkCsrf(request)) {
                renderCsrfFailed(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
                return;
            }

            //Ensure websudo
            webSudoManager.willExecuteWebSudoRequest(request);
            super.serviceKsso(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
        } catch (CsrfException csrfE) {
            renderCsrfFailed(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response));
        } catch (Exception error) {
            // Any other failure from the checks or the page handler becomes a 500 response that
            // includes the exception message.
            log.error("Error in RequireAdminServlet", error);
            response.setContentType("text/html");
            response.sendError(500, "Error in RequireAdminServlet: " + error.getMessage());
        }

    }

    private boolean isPageThatShouldUpdateConfigAutomatically(HttpServletRequestFacade request) {
        var requestUri = request.getRequestURI();
        return !requestUri.equals(this.kerbConfManager.getPluginRootUri() + "/dark-features") &&
                !requestUri.equals(this.kerbConfManager.getPluginRootUri() + "/support") &&
                !requestUri.equals(this.kerbConfManager.getPluginRootUri() + "/debuginfo") &&
                !requestUri.equals(this.kerbConfManager.getPluginRootUri() + "/backup") &&
                !requestUri.equals(this.kerbConfManager.getPluginRootUri() + "/config-status") &&
                !requestUri.equals(this.kerbConfManager.getPluginRootUri() + "/dashboard");
    }

    /**
     * Sends status 400 with an explanatory page. The model comes from newModel, so it carries the
     * same menu values and token as normal admin pages.
     */
    private void renderCsrfFailed(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        //Render page informing the user why the request was rejected
        response.setContentType("text/html");
        response.setStatus(400);
        templateRenderer.render("templates/atlaskerb/csrf-failed-uc.vm", this.newModel(request), response.getWriter());
    }

    /**
     * GET, HEAD, OPTIONS and TRACE always pass. Other methods pass only if the session token
     * exists and equals the krb_token parameter exactly. When the origin check is enabled, the
     * request must also pass isSameOriginOrReferer.
     */
    private boolean checkCsrf(HttpServletRequestFacade request) {
        HttpSessionFacade httpSession = request.getSessionKsso();

        //Always allow safe HTTP methods
        if (isSafeHttpMethod(request)) {
            return true;
        }

        //Ensure session CSRF token exists
        ensureCsrfTokenInSession(request);

        //Compare session CSRF-token with user input
        String token_param = request.getParameter("krb_token");
        String token = (String) httpSession.getAttribute(RequireLoggedInUserServlet.KRB_CSRF_TOKEN_ATTR);
        // A null session token or a missing parameter both make the token invalid, because equals
        // is only called on a non-null token.
        boolean tokenIsValid = token != null && token.equals(token_param);

        //Compare Origin and Referer header hosts with base url if feature is enabled
        if (kerbConfManager.isCsrfOriginCheckEnabled()) {
            return tokenIsValid && isSameOriginOrReferer(request);
        }

        return tokenIsValid;
    }

    /**
     * Compares the authority of the base URL with that of the first non-null header, Origin first,
     * then Referer. Authorities are compared as strings, so a base URL on port 8443 does not match
     * an Origin without the port, and that mismatch returns false silently. If neither header is
     * present, peek on the empty list throws. If a header has no authority or does not parse, or
     * the base URL cannot be parsed, the Try fails too. In every such case a warning is logged and
     * the result is true.
     */
    private boolean isSameOriginOrReferer(HttpServletRequestFacade request) {
        Try<String> expectedOrigin = Try.of(() -> new URI(this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))).mapTry(URI::getAuthority);

        return Try.of(() -> List.of("Origin","Referer").map(request::getHeader).filter(Objects::nonNull).peek())
                .mapTry(requestOrigin -> new URI(requestOrigin).getAuthority().equals(expectedOrigin.get()))
                .onFailure(throwable -> log.warn("[KSSO CSRF] NOT OK | " +
                        String.format("Origin: %s | Referer: %s | Expected: %s | Application Base URL: %s",
                                request.getHeader("Origin"), request.getHeader("Referer"), expectedOrigin.getOrElse("Not able to parse."), this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))))
                .getOrElse(true);
    }

    private boolean isSafeHttpMethod(HttpServletRequestFacade request) {
        // The match is exact and case-sensitive, so a lowercase method name would not count as
        // safe.
        return List.of("GET", "HEAD", "OPTIONS", "TRACE").contains(request.getMethod());
    }

    /**
     * Writes a token only when the session has none, so one token stays fixed for the whole
     * session. Every form rendered during that session therefore submits the same value. The token
     * is the SHA-1 fingerprint of 32 random bytes.
     */
    private void ensureCsrfTokenInSession(HttpServletRequestFacade request) {
        if (request.getSessionKsso().getAttribute(RequireLoggedInUserServlet.KRB_CSRF_TOKEN_ATTR) == null) {
            byte[] passwordBytes = new byte[32];
            random.nextBytes(passwordBytes);
            String token = Fingerprint.sha1Fingerprint(passwordBytes);
            request.getSessionKsso().setAttribute(RequireLoggedInUserServlet.KRB_CSRF_TOKEN_ATTR, token);
        }
    }

    /**
     * Add pluginKey, contextPath and the values used by the admin pages to the model
     */
    @Override
    protected Map<String, Object> newModel(HttpServletRequestFacade req) {
        // Starts from the superclass model, which already holds krb_token, pluginKey,
        // pluginResource and contextPath. The puts below overwrite those keys with the same values
        // and add the admin menu data.
        Map<String, Object> model = super.newModel(req);

        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("pluginAdminPath", contextPath + this.kerbConfManager.getPluginRootUri());
        model.put("pluginKey", PluginKey.getPluginKey());
        model.put("pluginKeyBasePart", PluginKey.getPluginKeyBasepart());
        model.put("pluginResource", PluginKey.getPluginKey() + ":entrypoint-atlaskerb");

        // The path part of the absolute base URL: a base URL ending in /jira gives /jira, one with
        // no path gives an empty string, and an unparseable one also falls back to an empty
        // string.
        String basePath = Try.of(() -> new URL(this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))).mapTry(URL::getPath).getOrElse("");
        model.put("basePath", basePath);

        // The pluginLicense key is left out entirely when no license is installed, so templates
        // must handle its absence.
        Option<PluginLicense> maybeLicense = pluginLicenseManager.getLicense();
        if (maybeLicense.isDefined()) {
            model.put("pluginLicense", maybeLicense.get());
        }

        // INSTALLED PLUGIN VERSION
        String installedPluginVersion = io.vavr.control.Option
                .of(pluginAccessor)
                .map(pluginAccessor -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()))
                .map(Plugin::getPluginInformation)
                .map(PluginInformation::getVersion)
                .getOrElse("UNKNOWN");
        model.put("installedPluginVersion", installedPluginVersion);

        // Top Menu BEGIN
        String requestURI = req.getRequestURI();
        // Any URI containing /saml/ selects the SAML menu. Every other URI selects Kerberos and
        // also sets kerberosEnabled to false.
        if (requestURI.contains("/saml/")) {
            model.put("topMenu", "SAML");
        } else {
            model.put("topMenu", "Kerberos");
            model.put("kerberosEnabled", false);
        }
        // Top Menu END
        model.put("displayName", this.applicationProperties.getDisplayName());

        // The single logout entry is hidden only when the host product matches fecru.
        model.put("displaySingleLogout", !this.hostApp.isProductMatch("fecru"));

        // Values required for the menu
        model.put("applicationProperties", kerbConfManager.getApplicationProperties());
        model.put("isKerberosConfigured", false);
        model.put("isApiTokensEnabled", false);

        // Set menuItem to index file
        String page = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        if (!page.isEmpty()) {
            model.put("menuItem", page);
        }

        // Back-button for external integraiton
        model.put("backUrl", validateURLInput(req.getParameter("backUrl")));
        model.put("backLinkDescription", req.getParameter("backLinkDescription"));
        model.put("isJsdInstalled", this.kerbConfManager.isJsmInstalled());

        return model;
    }

    private String validateURLInput(String backUrl) {
        if (backUrl == null) {
            return null;
        }

        try {
            URI uri = new URI(backUrl);
            return (uri.getQuery() != null) ? uri.getPath() + "?" + uri.getQuery() : uri.getPath();
        } catch (URISyntaxException e) {
            log.error("Not valid backlink url", e);
            return null;
        }
    }


    protected TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    /**
     * Subclasses that receive multipart forms override this to return true, which skips the CSRF
     * check in serviceKsso.
     */
    protected boolean expectsMultipart() {
        return false;
    }

    /**
     * Trims the parameter and treats blank as absent: "  x " gives Some("x"), while "   " or a
     * missing parameter gives None.
     */
    protected io.vavr.control.Option<String> getSafeParameter(String parameter, HttpServletRequestFacade request) {
        return io.vavr.control.Option.of(request.getParameter(parameter)).map(StringUtils::trim).filter(StringUtils::isNotBlank);
    }

    private static class CsrfException extends SecurityException {
    }


}
