/*
 * Picks the logout helper that matches the host application's display name when it is constructed,
 * and hands it out through getInstance. The helpers are inner classes built on
 * DefaultLogoutHelper, which starts single logout by redirecting to the plugin's SP logout
 * servlet. It also reads the IdP session cookie into the HTTP session and redirects to an
 * app-specific return URL once logout is confirmed. Each subclass supplies only that return URL,
 * and Jira also turns on XSRF handling. The SAL token accessor and validator and removeCookie
 * belong to the outer instance, which the inner helpers reach directly.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.springframework.stereotype.Component;

@Component
public class SingleLogoutAppHelperFactory {

    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;

    private final SingleLogoutAppHelper instance;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SingleLogoutAppHelperFactory(@ComponentImport ApplicationProperties applicationProperties,
                                        @ComponentImport XsrfTokenAccessor xsrfTokenAccessor,
                                        @ComponentImport XsrfTokenValidator xsrfTokenValidator) {
        this.applicationProperties = applicationProperties;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.xsrfTokenValidator = xsrfTokenValidator;

        // Checks run in order on the lowercased display name, so a name containing both "jira" and
        // "confluence" gets the Jira helper. Any other host throws, and the component cannot be
        // created.
        var dn = applicationProperties.getDisplayName().toLowerCase();
        if (dn.contains("jira")) {
            instance = new JiraLogoutHelper();
        } else if (dn.contains("confluence")) {
            instance = new ConfluenceLogoutHelper();
        } else if (dn.contains("bitbucket")) {
            instance = new BitbucketLogoutHelper();
        } else if (dn.contains("bamboo")) {
            instance = new BambooLogoutHelper();
        } else {
            throw new IllegalStateException("This plugin does not work on " + applicationProperties.getDisplayName());
        }

    }

    public SingleLogoutAppHelper getInstance() {
        return instance;
    }


    /**
     * Deletes a cookie by sending one with the same name, an empty value, max age 0 and path
     * context + "/". That path must match the one used when the cookie was set, as
     * SingleLogoutFilter does, for the browser to drop it. Nothing is sent when the request has no
     * such cookie, and only the first match is handled.
     */
    protected void removeCookie(HttpServletRequestFacade req, HttpServletResponseFacade res, String cookieName) {
        CookieFacade[] cookies = req.getCookiesKsso();
        if (cookies != null) {
            for (CookieFacade cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    CookieFacade delCookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, cookieName, "");
                    delCookie.setMaxAge(0);
                    delCookie.setPath(req.getContextPath() + "/");
                    res.addCookie(delCookie);
                    return;
                }
            }
        }
    }

    /**
     * This is a non-static inner class, so its subclasses use the factory's XSRF services and
     * removeCookie.
     */
    abstract class DefaultLogoutHelper implements SingleLogoutAppHelper {
        /**
         * When true, initiateLogout requires a stored XSRF token and appends it to the SP logout
         * URL.
         */
        private final boolean useXsrf;

        DefaultLogoutHelper(boolean useXsrf) {
            this.useXsrf = useXsrf;
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException {
            // default to signalling to the webapp that it has finished slo, then dispatch to default logout landing page
            res.sendRedirect(req.getContextPath() + getDefaultLogoutReturnUrl(req, res, Protocol.SAML));
        }

        @Override
        public boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // The base behaviour accepts every request; only JiraLogoutHelper overrides this with
            // a real check.
            return true;
        }

        @Override
        public Optional<Pair<String, String>> getStoredXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res, boolean create) {
            String param = xsrfTokenValidator.getXsrfParameterName();
            // The token is created only when create is true; otherwise empty is returned when no
            // token is stored yet.
            String value = xsrfTokenAccessor.getXsrfToken(req, res, create);
            return (param != null && value != null ? Optional.of(Pair.of(param, value)) : Optional.empty());
        }

        @Override
        public void initiateLogout(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException {
            // Example: context "/jira" and idpId "abc" give
            // "/jira/plugins/servlet/no.obredor.saml/sp/abc/logout?action=init". The idpId is
            // inserted unencoded.
            String url = String.format("%s/plugins/servlet/no.obredor.saml/sp/%s/logout?action=init",
                    req.getContextPath(), idpId);

            if (useXsrf) {
                // create is false here, so a missing token throws RuntimeException instead of
                // minting one. A Jira logout can therefore only start once a token is already
                // stored.
                Pair<String, String> xsrfToken = getStoredXsrfToken(req, res, false)
                        .orElseThrow(() -> new RuntimeException("Could not find required XSRF token"));
                url += String.format("&%s=%s", xsrfToken.getKey(), HttpUrlUtils.urlEncode(xsrfToken.getValue()));
            }

            res.sendRedirect(url);
        }

        @Override
        public String getIdpSessionIdFromCookieAndSetInSession(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            String idpConfigId = null;
            // The cookie holds Base64 text of "idpConfigId#sessionId" with an optional third "#"
            // part. For example, decoded "idp1#s42" returns "idp1" and stores "s42" under
            // ksso.idp.id.session.key.
            String cookieValue = getCookieValue(req, "ksso_idp_session_data");
            if (cookieValue != null) {
                // A cookie value that is not valid Base64 makes the decoder throw
                // IllegalArgumentException, which is not caught here.
                String value = new String(Base64.getDecoder().decode(cookieValue.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                idpConfigId = StringUtils.substringBefore(value, "#");
                String sessId = StringUtils.substringAfter(value, "#");
                // The third part is everything after the second "#", so it may itself contain "#".
                // For example, "idp1#s42#X" keeps X and trims the session id back to "s42".
                if (sessId.contains("#")) {
                    final String thirdPart = StringUtils.substringAfter(sessId, "#");
                    try {
                        // Parsing decides what the third part is. If it reads as SAML session
                        // identification JSON it is stored for SingleLogoutFilter; if any
                        // exception is thrown, it is stored as an OIDC id token instead.
                        SessionIdentificationHelper.fromJson(thirdPart);
                        req.getSession().setAttribute("ksso.saml.session.identification",
                                thirdPart);
                    } catch (Exception e) {
                        req.getSession(true).setAttribute("ksso.oidc.idtoken",
                                thirdPart);
                    }
                    sessId = StringUtils.substringBefore(sessId, "#");
                }
                // getSession(true) creates a session if needed. SingleLogoutFilter later reads
                // this key on the logout page to find the IdP for SLO.
                req.getSession(true).setAttribute("ksso.idp.id.session.key", sessId);
            }
            return idpConfigId;
        }

        // Returns the value of the named cookie, or null if it is not present
        protected String getCookieValue(HttpServletRequestFacade req, String cookieName) {
            final CookieFacade[] cookies = req.getCookiesKsso();
            if (cookies != null) {
                for (CookieFacade cookie : cookies) {
                    if (cookie.getName().equals(cookieName)) {
                        return cookie.getValue();
                    }
                }
            }
            return null;
        }

        @Override
        public abstract String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol);
    }

    class JiraLogoutHelper extends DefaultLogoutHelper {
        JiraLogoutHelper() {
            super(true);
        }

        /**
         * Returns the JSM login path stored in the SINGLE_LOGOUT_JSM_URL cookie. It returns null
         * when that cookie is absent or its value does not match the JSM login pattern.
         */
        private String getJsmLogoutReturnPath(HttpServletRequestFacade req) {
            return SingleLogoutFilter.jsmLogoutReturnPath(getCookieValue(req, SingleLogoutFilter.SINGLE_LOGOUT_JSM_URL));
        }

        @Override
        public boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // Don't validate if we will signal a return by JSM
            if (getJsmLogoutReturnPath(req) == null) {
                return xsrfTokenValidator.validateFormEncodedToken(req);
            }
            return true;
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            String jsmLogoutUrl = getJsmLogoutReturnPath(req);
            // The JSM cookie is read before it is cleared, so each JSM return is used once; later
            // calls fall back to the Jira logout page.
            removeCookie(req, res, SingleLogoutFilter.SINGLE_LOGOUT_JSM_URL);

            if (jsmLogoutUrl != null) {
                // Example: "/servicedesk/customer/portal/1/user/login" gives the destination
                // "/servicedesk/customer/portal/1". The result is the login path with nokerberos,
                // destination, slo=finished, logout=true and noredirect appended.
                final String dest = StringUtils.substringBefore(jsmLogoutUrl, "/user/login");
                return jsmLogoutUrl + String.format("?nokerberos&destination=%s&slo=finished&logout=true&noredirect", HttpUrlUtils.softUrlEncode(dest));
            } else if (protocol == Protocol.SAML) {
                // Here create is true, so a token is made if none is stored. This throws only if
                // the SAL services return a null name or token.
                final Pair<String, String> token = getStoredXsrfToken(req, res, true).orElseThrow(() -> new RuntimeException("Couldn't get required stored XSRF token"));
                return String.format("/Logout!default.jspa?slo=finished&%s=%s", token.getKey(), HttpUrlUtils.softUrlEncode(token.getValue()));
            } else {
                // A non-JSM OIDC return goes to the login page without slo=finished or an XSRF
                // token.
                return "/login.jsp?noredirect";
            }
        }
    }

    class ConfluenceLogoutHelper extends DefaultLogoutHelper {
        ConfluenceLogoutHelper() {
            super(false);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            // Confluence, Bitbucket and Bamboo ignore the protocol and return a fixed path
            // carrying slo=finished. SingleLogoutFilter uses that marker to let the returning
            // request through.
            return "/login.action?slo=finished&logout=true&noredirect";
        }
    }

    class BitbucketLogoutHelper extends DefaultLogoutHelper {
        BitbucketLogoutHelper() {
            super(false);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            return "/j_atl_security_logout?slo=finished&noredirect";
        }
    }

    class BambooLogoutHelper extends DefaultLogoutHelper {
        BambooLogoutHelper() {
            super(false);
        }

        @Override
        public String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol) {
            return "/start.action?slo=finished&noredirect";
        }
    }

}
