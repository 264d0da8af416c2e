/*
 * Starts a login at a configured identity provider for the service-provider id in the request
 * path. A GET looks up that provider's configuration, stores the username hint in the session,
 * then branches. For an OIDC provider it builds an authorization request through
 * InitiateOidcLogin, binds the returned state to the browser and redirects there. For a SAML
 * provider it sets the binding choice and hands the request to the SpLoginServlet superclass. A
 * POST is only passed to the superclass when a ServiceProviderSpi exists for the path id, and
 * otherwise gets the not-found page.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapperFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLoginBrowserBinding;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.AtlSpServletSupport;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.SamlLoginBrowserBinding;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.SpLoginServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class AtlSpLoginServlet extends SpLoginServlet {
    /**
     * Together with PATH_PREFIX this is given to AtlSpServletSupport.getSpId, so both GET and POST
     * resolve the provider id from the same path shape ending in "/login".
     */
    private static final String PATH_POSTFIX = "/login";
    private static final String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    private final AtlSpServletSupport atlSpServletSupport;
    private final ApplicationProperties applicationProperties;
    private final OidcDataCache oidcDataCache;
    private final IdpConfManager idpConfManager;
    /**
     * Taken once from the factory in the constructor and reused by every OIDC login this servlet
     * starts.
     */
    private final OidcLibWrapper oidcLibWrapper;
    private final ErrorPageRenderer errorPageRenderer;
    private final InitiateOidcLogin initiateOidcLogin;
    private final KerbConfManager kerbConfManager;

    private static final Logger log = LoggerFactory.getLogger(AtlSpLoginServlet.class);

    @Inject
    public AtlSpLoginServlet(AtlSpServletSupport atlSpServletSupport,
                             ApplicationProperties applicationProperties,
                             IdpConfManager idpConfManager,
                             OidcDataCache oidcDataCache,
                             OidcLibWrapperFactory oidcLibWrapperFactory,
                             JsonWrapper jsonWrapper,
                             ErrorPageRenderer errorPageRenderer,
                             InitiateOidcLogin initiateOidcLogin,
                             KerbConfManager kerbConfManager) {

        this.atlSpServletSupport = atlSpServletSupport;
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
        this.oidcDataCache = oidcDataCache;
        this.oidcLibWrapper = oidcLibWrapperFactory.getInstance();
        this.errorPageRenderer = errorPageRenderer;
        this.initiateOidcLogin = initiateOidcLogin;
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    @UnrestrictedAccess
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        // A test request looks up the configuration with getIdpConfigForTest instead of
        // getIdpConfig, and the flag is also passed on to the OIDC login.
        boolean isTest = TestUtils.isTest(req);

        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(id -> isTest ? atlSpServletSupport.getIdpConfigForTest(id) : atlSpServletSupport.getIdpConfig(id));

        // The not-found page is returned both when the path yields no id and when the id has no
        // configuration, and it is sent before anything is stored in the session.
        if (!maybeIdpConfig.isPresent()) {
            atlSpServletSupport.renderNotFound(req, resp);
            return;
        }

        // The same "username" value is saved in the session for both protocols and, for OIDC, also
        // sent to the provider as the login hint.
        String loginHint = req.getParameter("username");
        SessionUtil.storeUsernameInSession(req, loginHint);

        // Log if the user is authenticating as part of WebSudo (not login)
        WebSudoServlet.logIfWebsudoSessionStarted(req);

        IdpConfiguration idpConfig = maybeIdpConfig.get();

        // OIDC and SAML identity providers are initiated differently
        if (idpConfig.isOidc()) {
            OidcIdpConfiguration oidcConfig = (OidcIdpConfiguration) idpConfig;
            String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);
            String redirectTargetUrl = req.getParameter("target");

            // The domain hint is the first known domain, and only for a hosted-domain provider;
            // with no known domains it stays null.
            Iterator<String> knownDomainsIterator = idpConfig.getKnownDomains().iterator();
            String domainHint = null;
            if (idpConfig.isHostedDomain() && knownDomainsIterator.hasNext()) {
                domainHint = knownDomainsIterator.next();
            }
            // Any non-null "ForceAuthInitiated" session attribute counts as a WebSudo
            // re-authentication, whatever its value.
            boolean isWebsudo = req.getSessionKsso().getAttribute("ForceAuthInitiated") != null;

            InitiateOidcLogin.OidcLoginResult result = initiateOidcLogin.run(oidcConfig, idpConfManager, callbackUrl, loginHint, domainHint, oidcDataCache, redirectTargetUrl, oidcLibWrapper, isTest, isWebsudo);
            if (result.isSuccess()) {
                String idpRedirectUrl = result.getAuthorizationUrl();
                log.debug("WebSudo isForceAuthn queryString: {}", req.getQueryString());
                if (isWebsudo) {
                    // Because the appended text starts with "&", the authorization URL must
                    // already carry a query string. prompt=login and max_age=0 are standard OIDC
                    // parameters that ask the provider for a fresh login instead of an existing
                    // session.
                    idpRedirectUrl = idpRedirectUrl + "&prompt=login&max_age=0";
                }
                // The state must be bound before sendRedirect, because the redirect commits the
                // response and nothing written to it afterwards reaches the browser.
                OidcLoginBrowserBinding.bind(req, resp, result.getState(), HttpUrlUtils.applicationUsesHttps(applicationProperties));
                resp.sendRedirect(idpRedirectUrl);
            } else {
                // A failed login start is shown as a 400 error page carrying the result's error
                // and the requested URI.
                errorPageRenderer.renderError(Response.Status.BAD_REQUEST, result.getError(), req.getRequestURI(), resp);
            }
        } else {
            SamlIdpConfiguration samlConfig = (SamlIdpConfiguration) idpConfig;
            // The provider's binding choice is placed on the request before the superclass builds
            // the SAML login, so each IdP can use POST or redirect.
            req.setAttribute("usePostBinding", samlConfig.isUsePostBinding());
            // Browser binding for SAML is optional and depends on the plugin and application
            // settings, unlike OIDC where it always happens on success.
            if (SamlLoginBrowserBinding.isRequired(kerbConfManager, applicationProperties)) {
                SamlLoginBrowserBinding.bind(req, resp);
            }
            super.doGetKsso(req, resp);
        }


    }

    @Override
    @UnrestrictedAccess
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // An unknown id never reaches the superclass's POST handling.
        if (getServiceProviderSpi(req) == null) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            super.doPostKsso(req, resp);
        }
    }

    /**
     * Returns null when the path has no id or the id has no SPI, and doPostKsso relies on that
     * null to send the not-found page.
     */
    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req) {
        return AtlSpServletSupport
                .getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);

    }
}
