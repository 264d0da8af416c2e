/*
 * Servlet filter that turns a host-application logout into single logout with the IdP. It acts on
 * requests from a listed product that have no nosaml or nosso parameter and are not already marked
 * slo=finished, and it first reads the IdP session cookie into the session through the app helper.
 * On a JSM login page it remembers that path in a cookie for the later return, and on the host's
 * logout page it looks up the IdP from the session. When an IdP with single logout enabled is
 * found, the helper redirects to the SP logout endpoint and the chain stops; otherwise the request
 * continues unchanged. initKssoFilter must run first to set the product list.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redirects to the outgoing SLO endpoint if an idpId can be found
 */
@UnrestrictedAccess
public class SingleLogoutFilter extends FilterFacade {
    private static final Logger log = LoggerFactory.getLogger(SingleLogoutFilter.class);

    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;

    private final ApplicationProperties applicationProperties;
    /**
     * Holds the lowercased, trimmed product names from the "products" init parameter. It stays
     * null until initKssoFilter sees that parameter, and while it is null the filter passes every
     * request through.
     */
    private String[] products;

    public static final String SINGLE_LOGOUT_JSM_URL = "ksso.single.logout.jsm.url";
    /**
     * The match covers the whole path: "/servicedesk/customer/portal/1/user/login" and
     * "/servicedesk/customer/user/login" match, but a path with anything after "login" does not.
     */
    private static final Pattern JSM_LOGIN_PATH = Pattern.compile("/servicedesk/customer/([A-Za-z0-9_-]+/)*user/login");

    /**
     * Shared with the Jira helper. It returns the path only when it is a JSM customer login path,
     * and null otherwise, including for null input.
     */
    public static String jsmLogoutReturnPath(String internalPath) {
        return (internalPath != null && JSM_LOGIN_PATH.matcher(internalPath).matches() ? internalPath : null);
    }

    @Inject
    public SingleLogoutFilter(IdpConfManager idpConfManager, HostAppFactory hostAppFactory,
                              SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
                              ApplicationProperties applicationProperties) {
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.applicationProperties = applicationProperties;
    }

    public void initKssoFilter(FilterConfigFacade filterConfig) {
        String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            // Example: " Jira, Confluence " becomes ["jira", "confluence"].
            this.products = productsParam.split(",");
            for (int i = 0; i < this.products.length; i++) {
                this.products[i] = this.products[i].trim().toLowerCase();
            }
        }
    }

    private boolean isProductMatch() {
        if (products == null) {
            return false;
        }
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        final HttpServletResponseFacade res = HttpServletResponseFacade.of(response);
        if (isProductMatch() &&
                req.getParameter("nosaml") == null &&
                req.getParameter("nosso") == null) {

            String qs = req.getQueryString();
            // slo=finished marks the return from a completed logout. Every SAML return URL built
            // by the app helpers adds it, so such requests pass through instead of starting
            // another logout.
            if (!StringUtils.contains(qs, "slo=finished") &&
                    // On JSM pages, only intercept when a logout is signalled in the query string or referer
                    (!StringUtils.contains(req.getRequestURI(), "/servicedesk/") || StringUtils.contains(qs, "logout=true") || StringUtils.contains(req.getHeader("referer"), "logout=true"))) {
                log.debug("Intercepting logout request: {}", req.getRequestURI());

                // This runs before the logout-page check so that the cookie's session id is
                // already in the session for the lookup below. Off the logout page, the id
                // returned here is the one tested at the end.
                var idpConfigId = logoutAppHelper.getIdpSessionIdFromCookieAndSetInSession(req, res);

                if (!hostApp.isLogoutPage(req)) {
                    // Off the logout page no IdP lookup happens. A JSM login path is stored in a
                    // cookie so that JiraLogoutHelper can later send the user back to that portal.
                    String jsmReturnPath = jsmLogoutReturnPath(HttpUrlUtils.getCanonicalInternalPath(req));
                    if (jsmReturnPath != null) {
                        final CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, SINGLE_LOGOUT_JSM_URL, jsmReturnPath);
                        cookie.setPath(req.getContextPath() + "/");
                        res.addCookie(cookie);
                    }
                } else {
                    // We're on the logout page, try to find something in the user session that tells us what idp we're
                    // using, then do the slo.
                    try {
                        // The id read here is replaced by the session-key lookup below whenever
                        // SLO continues. Any failure, such as unparsable JSON, is logged and does
                        // not stop the flow.
                        final Object samlSessionIdentification = req.getSessionKsso().getAttribute("ksso.saml.session.identification");

                        log.debug("Single Logout: Getting session identification: {}", samlSessionIdentification);
                        if (samlSessionIdentification != null) {
                            log.debug("Session identification object: {}", samlSessionIdentification);
                            SAMLSessionIdentification sessionIdentification = SessionIdentificationHelper.fromJson(samlSessionIdentification.toString());
                            idpConfigId = sessionIdentification.getIdpId();
                            log.debug("idpConfigId: {} , idpConfiguration name: {}", idpConfigId, idpConfManager.getIdentityProviderById(idpConfigId).getName());
                        } else {
                            log.debug("Session identification object is null. This may be because this was not set correctly during SAML login, or this is a non-SAML logout.");
                        }
                    } catch (Exception e) {
                        log.error("Problem finding idpConfigId", e);
                    }

                    // Look up the IdP from the session key and require single logout to be enabled for it
                    Try<IdpConfiguration> maybeIdpConfig = Try.of(() -> req.getSession(false))
                            .filterTry(Objects::nonNull)
                            .mapTry((httpSession) -> httpSession.getAttribute("ksso.idp.id.session.key"))
                            .filterTry(Objects::nonNull)
                            .mapTry(Object::toString)
                            .onFailure(failure -> log.debug("Unable to find IdP session."))
                            .mapTry(idpConfManager::getIdentityProviderById)
                            .filterTry(IdpConfiguration::isSingleLogoutEnabled);

                    if (maybeIdpConfig.isEmpty()) {
                        log.debug("No idpConfigId found in session. Skipping SLO.");
                        chain.doFilterKsso(request, response); // keep going as if no logout initiated
                        return;
                    } else {
                        log.debug("Continuing with SLO.");
                        idpConfigId = maybeIdpConfig.get().getId();
                    }
                }

                // This check covers both paths: the IdP must exist and have single logout enabled
                // before the helper redirects. That redirect ends the response without continuing
                // the chain.
                if (idpConfigId != null && idpConfManager.getIdentityProviderById(idpConfigId) != null && idpConfManager.getIdentityProviderById(idpConfigId).isSingleLogoutEnabled()) {
                    logoutAppHelper.initiateLogout(req, res, idpConfigId);
                    // Chain not continued
                }
                else {
                    chain.doFilterKsso(req, res); // keep going as if no logout initiated
                }
            } else {
                chain.doFilterKsso(request, response); // keep going as if no logout initiated
            }

        } else {
            chain.doFilterKsso(req, res); // keep going as if no logout initiated
        }
    }

    @Override
    public void destroy() {

    }
}
