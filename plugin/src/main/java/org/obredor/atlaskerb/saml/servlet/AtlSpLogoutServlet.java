/*
 * Ends a user's sign-in for the service-provider id in the request path. A GET looks up the
 * provider's configuration and runs either the OIDC or the SAML single logout. The OIDC path
 * invalidates the local session, sends the browser to the provider's logout endpoint, and finishes
 * with a redirect to the application's return URL when the browser comes back. The SAML path
 * checks an XSRF token when logout starts and moves the IdP session id from its cookie into the
 * session. It then lets the SpLogoutServlet superclass run the protocol and deletes the cookie
 * afterwards. A POST reaches the superclass only when a ServiceProviderSpi exists for the path id.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogout;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapperFactory;
import org.obredor.atlaskerb.saml.AtlSpServletSupport;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.samllib.SpLogoutServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess // Manages its own access control
public class AtlSpLogoutServlet extends SpLogoutServlet {
    private static final Logger log = LoggerFactory.getLogger(AtlSpLogoutServlet.class);
    private static final String PATH_POSTFIX = "/logout";
    private static final String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    /**
     * The request parameter that marks the logout phase: "init" on a SAML logout start and
     * "idp_slo_done" when the browser returns from OIDC provider logout.
     */
    private static final String PARAM_ACTION = "action";

    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final AtlSpServletSupport atlSpServletSupport;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public AtlSpLogoutServlet(@ComponentImport ApplicationProperties applicationProperties,
                              HostAppFactory hostAppFactory,
                              AtlSpServletSupport atlSpServletSupport,
                              SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
                              JsonWrapper jsonWrapper,
                              OidcLibWrapperFactory oidcLibWrapperFactory) {
        this.applicationProperties = applicationProperties;
        this.hostApp = hostAppFactory.getInstance();
        this.atlSpServletSupport = atlSpServletSupport;
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.oidcLibWrapper = oidcLibWrapperFactory.getInstance();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        // Unlike login, logout has no test-configuration lookup, so only regular provider
        // configurations are found.
        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getIdpConfig);
        if (!maybeIdpConfig.isPresent()) {
            atlSpServletSupport.renderNotFound(req, resp);
            return;
        }

        IdpConfiguration idpConfig = maybeIdpConfig.get();

        if (idpConfig.isOidc()) {
            OidcIdpConfiguration oidcConfig = (OidcIdpConfiguration) idpConfig;
            performOidcSingleLogout(req, resp, oidcConfig);
        } else {
            if (idpConfig.isSaml()) {
                performSamlSingleLogout(req, resp);
            } else {
                // A configuration that reports neither OIDC nor SAML stops the request with an
                // unchecked exception instead of an error page.
                throw new RuntimeException("Does not recognize the identity provider type.");
            }
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Mirrors the login servlet: without an SPI for the path id, the POST gets the not-found
        // page.
        if (!checkExists(req)) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            super.doPostKsso(req, resp);
        }
    }

    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req) {
        return AtlSpServletSupport
                .getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }

    private boolean checkExists(HttpServletRequestFacade req) {
        return this.getServiceProviderSpi(req) != null;
    }

    private void performOidcSingleLogout(HttpServletRequestFacade req, HttpServletResponseFacade resp, OidcIdpConfiguration oidcConf) throws IOException {
        // Passing false only looks up an existing session, so a logout never creates one.
        HttpSessionFacade session = req.getSessionKsso(false);
        if (session == null) {
            log.warn("Session is null, unable to invalidate session during OIDC logout");
        } else {
            // The ID token is read before invalidateSession runs, since it is needed later for the
            // provider logout request.
            String idTokenFromSession = (String) session.getAttribute("ksso.oidc.idtoken");
            hostApp.invalidateSession(resp, req);
            hostApp.deleteIdpSessionDataCookie(req, resp);

            String IDP_SLO_DONE = "idp_slo_done";
            // The first pass has no "idp_slo_done" marker and redirects to the provider. The
            // return URL points back to this same URL with the marker, for example
            // ".../sp/abc/logout?action=idp_slo_done", so the second pass skips this branch.
            if (!IDP_SLO_DONE.equals(req.getParameter(PARAM_ACTION))) {
                resp.sendRedirect(
                        InitiateOidcLogout.run(
                                oidcConf,
                                applicationProperties,
                                oidcLibWrapper,
                                hostApp,
                                idTokenFromSession,
                                req.getRequestURL().toString() + "?" + PARAM_ACTION + "=" + IDP_SLO_DONE
                        )
                );
                // Returning here stops the later default redirect, because the response is already
                // committed to the provider redirect.
                return;
            }
        }

        // Local sign-out is done (no session, or returning from IdP SLO); redirect back to the main application.

        String defaultReturnUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req) +
                logoutAppHelper.getDefaultLogoutReturnUrl(req, resp, SingleLogoutAppHelper.Protocol.OIDC);
        resp.sendRedirect(defaultReturnUrl);
    }

    private void performSamlSingleLogout(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // When logout is initiated, verify the XSRF token before proceeding.
        if ("init".equals(req.getParameter("action")) && !logoutAppHelper.optionallyValidateXsrfToken(req, resp)) {
            log.debug("Invalid XSRF token, aborting");
            atlSpServletSupport.renderNotFound(req, resp);
            return;
        }

        // The IdP session id is copied from the cookie into the session before the superclass runs
        // the SAML logout.
        logoutAppHelper.getIdpSessionIdFromCookieAndSetInSession(req, resp);

        super.doGetKsso(req, resp);

        // The cookie is deleted only after the superclass has finished, and only if it returned
        // normally.
        hostApp.deleteIdpSessionDataCookie(req, resp);
    }
}
