/*
 * Sends HTTP redirects while keeping the browser on this instance. sendRedirect classifies the
 * target with isLocal. A local path may be replaced by the host application's own target on the
 * main login page. It is then sent either as a relative redirect or, by default, as an absolute
 * URL through sendCompleteUrlRedirect. An absolute target is followed only when its server name
 * matches the request's base URL; otherwise the user lands on the root page. The legacy-relative
 * setting in KerbConfManager chooses relative or absolute output in both branches.
 */
package org.obredor.atlaskerb;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SafeRedirect {
    private final static Logger log = LoggerFactory.getLogger(SafeRedirect.class);
    private final KerbConfManager kerbConfManager;

    @Inject
    public SafeRedirect(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Prefixes the target with the request's base URL, then round-trips it through URI and URL.
     * Malformed syntax, or a URL the JDK cannot build, falls back to the base URL plus / instead
     * of raising an error.
     */
    public static void sendCompleteUrlRedirect(HttpServletRequestFacade req, HttpServletResponseFacade res,
                                               String targetUri) throws IOException {
        try {
            String redirectUrl = HttpUrlUtils.appendUriToRequestBaseUrl(req, targetUri);

            // Ensure a well formatted URL
            String validated = new URI(redirectUrl).toURL().toString();
            log.debug("Redirecting to complete url" + validated);
            res.sendRedirect(validated);
        } catch (URISyntaxException | MalformedURLException e) {
            SanitizedLogStatement.of(targetUri)
                    .andThenLog((s) -> log.debug("Url validation failed for '{}'; will send to rootpage. Msg: {}", s, e.getMessage()));
            String requestBaseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
            res.sendRedirect(requestBaseUrl + "/");
        }
    }

    /**
     * Request attribute key, set to TRUE before any target is chosen.
     */
    private static final String SEND_REDIRECT_ONGOING = "com.atlassian.web.servlet.plugin.request.RedirectInterceptingResponse.sendRedirect";

    /**
     * Send redirect to target, unless target is absolute and not this instance.
     *
     * @param targetUrl target
     * @param req       request
     * @param res       response
     * @param hostApp   host application
     * @throws IOException ioerror
     */
    public void sendRedirect(String targetUrl, HttpServletRequestFacade req, HttpServletResponseFacade res, HostApp hostApp) throws IOException {

        // path to rootpage from this instance
        String rootpageRedirectFallback = "/";

        // Mark that a redirect is being sent
        req.setAttribute(SEND_REDIRECT_ONGOING, Boolean.TRUE);

        if (this.isLocal(targetUrl)) {
            SanitizedLogStatement.of(targetUrl).andThenLog((t) -> log.debug("Local redirect to '{}'", t));

            try {
                // Parsed only to reject bad syntax; the URI object is discarded, and a failure
                // jumps to the root-page fallback below.
                new URI(targetUrl);
                // The host application may replace the requested target only on its main login
                // page.
                if (hostApp.isMainLoginPage(req)) {

                    String redirectTarget = hostApp.getRedirectTarget(req);
                    if (redirectTarget != null) {
                        // redirect target is locally set by host application; it must be local or
                        // name this server, else the user goes to the root page.
                        if (isLocal(redirectTarget)
                                || HttpUrlUtils.servernameEquals(redirectTarget, HttpUrlUtils.extractRequestBaseUrlWithContextPath(req))) {
                            targetUrl = redirectTarget;
                        } else {
                            SanitizedLogStatement.of(redirectTarget).andThenLog(t -> log.warn("Redirect target {} is not local to this instance, using fallback redirect to /", t));
                            targetUrl = rootpageRedirectFallback;
                        }
                    } else if (hostApp.sendToDashboardAfterLogin()) {
                        // get URL/root contextpath
                        targetUrl = "/";
                    }
                }

                // By default an absolute URL is built from the request base. With the legacy
                // setting, the relative target goes to the container unchanged.
                if (!kerbConfManager.isAllowLegacyRelativeSafeRedirect()) {
                    sendCompleteUrlRedirect(req, res, targetUrl);
                } else {
                    log.debug("Legacy redirect enabled. Running relative redirect...");
                    res.sendRedirect(targetUrl);
                }
            } catch (URISyntaxException e) {
                SanitizedLogStatement.of(targetUrl)
                        .andThenLog((t) -> log.debug("URISyntaxException for '{}'; will send to rootpage. Msg: {}", t, e.getMessage()));
                sendCompleteUrlRedirect(req, res, rootpageRedirectFallback);
            }
        } else {
            String requestBaseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
            // An absolute target is accepted only when its server name equals the one in the
            // request's base URL with context path.
            boolean targetServernameEqualsRequestServername = HttpUrlUtils.servernameEquals(targetUrl, requestBaseUrl);


            if (targetServernameEqualsRequestServername) {
                SanitizedLogStatement.of(targetUrl)
                        .andThenLog((t) -> log.debug("Non local redirect to '{}' (is sent to root page: {})", t, false));
                res.sendRedirect(targetUrl);
            } else {
                SanitizedLogStatement.of(targetUrl)
                        .andThenLog((t) -> log.warn("AbsoluteUrl {} is not the base URL {} for this instance, using fallback redirect to {}", t,
                                requestBaseUrl, rootpageRedirectFallback));
                // The fallback to / still follows the legacy setting, as the local branch does.
                if (kerbConfManager.isAllowLegacyRelativeSafeRedirect()) {
                    log.debug("Legacy redirect enabled. Running relative...");
                    res.sendRedirect(rootpageRedirectFallback);
                } else {
                    sendCompleteUrlRedirect(req, res, rootpageRedirectFallback);
                }
            }
        }
    }

    /**
     * Check if url is a local path, and not any absolute url.
     */
    public boolean isLocal(String uri) {

        // Blank or null input is never local, so it always takes the absolute-target branch of
        // sendRedirect.
        if (StringUtils.isBlank(uri)) {
            return false;
        }
        // Any control character anywhere in the string rejects it, for example a tab, CR, LF or
        // DEL.
        if (uri.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            return false;
        }

        String lower = uri.toLowerCase();
        // For example, /secure/Dashboard.jspa passes. //host/x, /%2Fhost/x (lower-cased before the
        // check) and /\host/x all fail.
        return lower.startsWith("/")                   // must start with '/'
                && !lower.startsWith("//")             // no protocol-relative
                && !lower.startsWith("/%2f")           // obfuscated protocol-relative
                && !lower.startsWith("/\\")            // bypass via Windows-style path
                && !lower.matches("^[a-z][a-z0-9+.-]*:.*"); // no scheme like http:, javascript:, etc.
    }
}
