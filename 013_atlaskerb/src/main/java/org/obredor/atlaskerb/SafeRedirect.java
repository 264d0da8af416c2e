/*
 * Sends a browser redirect after checking the target, and falls back to the site root when the
 * target is foreign or malformed. sendRedirect splits targets into local paths, as judged by
 * isLocal, and absolute URLs, which pass only when their server name matches the request's base
 * URL. On the host's main login page, a local target can be replaced by the host's own stored
 * redirect target, or by "/" when the host sends users to the dashboard. A KerbConfManager flag
 * decides whether paths are sent as given or expanded into full URLs by sendCompleteUrlRedirect.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * In order to avoid open redirect vulnerabilities, we should check that redirects either are local,
 * or only allowed to our apparent hostname.
 */
@Component
public class SafeRedirect {
    private static final Logger log = LoggerFactory.getLogger(SafeRedirect.class);
    private final KerbConfManager kerbConfManager;
    private static final String SEND_REDIRECT_ONGOING =
            "com.atlassian.web.servlet.plugin.request.RedirectInterceptingResponse.sendRedirect";

    @Inject
    public SafeRedirect(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Prefixes targetUri with the request base URL, then turns it into a URI and then a URL, so a
     * malformed result throws before anything is sent. On failure it redirects to the base URL
     * plus "/".
     */
    public static void sendCompleteUrlRedirect(HttpServletRequest req, HttpServletResponse res, String targetUri) throws IOException {
        try {
            String redirectUrl = HttpUrlUtils.appendUriToRequestBaseUrl(req, targetUri);
            String validated = new URI(redirectUrl).toURL().toString();
            log.debug("Redirecting to complete url" + validated);
            res.sendRedirect(validated);
        } catch (URISyntaxException | MalformedURLException e) {
            SanitizedLogStatement.of(targetUri).andThenLog(s -> log.debug("Url validation failed for '{}'; will send to rootpage. Msg: {}", s, e.getMessage()));
            String requestBaseUrl = HttpUrlUtils.getRequestBaseUrl(req);
            res.sendRedirect(requestBaseUrl + "/");
        }
    }

    public void sendRedirect(String targetUrl, HttpServletRequest req, HttpServletResponse res, HostApp hostApp) throws IOException {
        String rootpageRedirectFallback = "/";

        // Flag the request as having a redirect in progress for the host's redirect-intercepting response.
        req.setAttribute(SEND_REDIRECT_ONGOING, Boolean.TRUE);

        if (isLocal(targetUrl)) {
            SanitizedLogStatement.of(targetUrl).andThenLog(t -> log.debug("Local redirect to '{}'", t));
            try {
                // The URI is built only to check syntax and is then discarded. A
                // URISyntaxException skips the rest of this branch and goes to the root fallback.
                new URI(targetUrl);

                // The host's stored target replaces targetUrl only if it is a local path or names
                // this server. A stored target on another host becomes "/" instead.
                if (hostApp.isMainLoginPage(req)) {
                    String redirectTarget = hostApp.getRedirectTarget(req);
                    if (redirectTarget != null) {
                        if (isLocal(redirectTarget)
                                || HttpUrlUtils.servernameEquals(redirectTarget, HttpUrlUtils.getRequestBaseUrl(req))) {
                            new URI(redirectTarget);
                            targetUrl = redirectTarget;
                        } else {
                            SanitizedLogStatement.of(redirectTarget).andThenLog(t -> log.warn("Redirect target {} is not local to this instance, using fallback redirect to /", t));
                            targetUrl = rootpageRedirectFallback;
                        }

                  } else if (hostApp.sendToDashboardAfterLogin()) {
                      targetUrl = "/";
                  }
                }
                // With the legacy flag off, a path such as "/secure" is sent as the base URL
                // followed by "/secure". With the flag on, the bare path goes to the container.
                if (!kerbConfManager.isAllowLegacyRelativeSafeRedirect()) {
                    sendCompleteUrlRedirect(req, res, targetUrl);
                } else {
                    log.debug("Legacy redirect enabled. Running relative redirect...");
                    res.sendRedirect(targetUrl);
                }
            } catch (URISyntaxException e) {
                SanitizedLogStatement.of(targetUrl).andThenLog(t -> log.debug("URISyntaxException for '{}'; will send to rootpage. Msg: {}", t, e.getMessage()));
                sendCompleteUrlRedirect(req, res, rootpageRedirectFallback);
            }
        } else {
            String requestBaseUrl = HttpUrlUtils.getRequestBaseUrl(req);
            // An absolute target passes unchanged only when its server name equals the one in this
            // request's base URL.
            boolean targetServernameEqualsRequestServername = HttpUrlUtils.servernameEquals(targetUrl, requestBaseUrl);
            if (targetServernameEqualsRequestServername) {
                SanitizedLogStatement.of(targetUrl).andThenLog(t -> log.debug("Non local redirect to '{}' (is sent to root page: {})", t, false));
                res.sendRedirect(targetUrl);
            } else {
                SanitizedLogStatement.of(targetUrl).andThenLog(t -> log.warn("AbsoluteUrl {} is not the base URL {} for this instance, using fallback redirect to /", t, requestBaseUrl));
                // The root fallback follows the same legacy flag as the local branch: a bare "/"
                // when the flag is on, otherwise a full URL.
                if (kerbConfManager.isAllowLegacyRelativeSafeRedirect()) {
                    log.debug("Legacy redirect enabled. Running relative...");
                    res.sendRedirect(rootpageRedirectFallback);
                } else {
                    sendCompleteUrlRedirect(req, res, rootpageRedirectFallback);
                }
            }
        }
    }


    public boolean isLocal(final String uri) {
        if (StringUtils.isBlank(uri))
            return false;

        // Lowercasing first lets the "/%2f" check also reject "/%2F".
        final String lower = uri.toLowerCase();

        // Must start with a single /
        // And not start with /%2f or /\
        // And not start with a URI scheme
        return lower.startsWith("/")
                && !lower.startsWith("//")
                && !lower.startsWith("/%2f")
                && !lower.startsWith("/\\")
                && !lower.matches("^[a-z][a-z0-9+.-]*:.*");
    }
}
