/*
 * Handles service-provider login requests whose path carries an identity-provider id between
 * PATH_PREFIX and "/login", and looks up that provider's configuration. On GET, an OIDC
 * configuration starts an OIDC login through InitiateOidcLogin with either a login hint or a
 * domain hint. Any other configuration is treated as SAML: its binding choice is stored on the
 * request and the inherited login handling takes over. POST requests and the inherited handling
 * both find the SAML service-provider setup through getServiceProviderSpi. An id that cannot be
 * resolved renders a not-found page instead of reaching the superclass.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.OidcProcedureFactoryWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCStateCache;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.samllib.SpLoginServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;

@Scanned
public class AtlSpLoginServlet extends SpLoginServlet {



    private final static String PATH_POSTFIX = "/login";
    /**
     * AtlSpServletSupport.getSpId takes this prefix and PATH_POSTFIX to cut the identity-provider
     * id out of the request path, so both must match the servlet's mapped URL.
     */
    private final static String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    private final UserManager userManager;
    private final AtlSpServletSupport atlSpServletSupport;
    private final ApplicationProperties applicationProperties;
    private final OIDCStateCache oidcStateCache;
    private final IdpConfManager idpConfManager;
    private final OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public AtlSpLoginServlet(
            @ComponentImport UserManager userManager,
            AtlSpServletSupport atlSpServletSupport,
            ApplicationProperties applicationProperties,
            IdpConfManager idpConfManager,
            OIDCStateCache oidcStateCache,
            OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper,
            ErrorPageRenderer errorPageRenderer
    ) {
        this.userManager = userManager;
        this.atlSpServletSupport = atlSpServletSupport;
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
        this.oidcStateCache = oidcStateCache;
        this.oidcProcedureFactoryWrapper = oidcProcedureFactoryWrapper;
        this.errorPageRenderer = errorPageRenderer;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // An empty Optional results both when the path yields no id and when that id has no
        // configuration, and both cases end on the not-found page.
        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX).flatMap(atlSpServletSupport::getIdpConfig);

        if (!maybeIdpConfig.isPresent()) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {


            IdpConfiguration idpConfig = maybeIdpConfig.get();

            if (idpConfig.isOIDC()) {



                // The cast holds only if every configuration that reports isOIDC() is an
                // OIDCIdpConfiguration; any other class would throw ClassCastException here.
                OIDCIdpConfiguration oidcConfig = (OIDCIdpConfiguration) idpConfig;

                String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);
                // Both parameters are null when absent, and null values are passed on unchanged.
                String loginHint = req.getParameter("username");
                String redirectTargetUrl = req.getParameter("target");
                Iterator<String> knownDomainsIterator = idpConfig.getKnownDomains().iterator();

                String domainHint = null;

                // The domain hint is the first element the known-domains collection yields, and
                // only for hosted-domain providers with at least one known domain; otherwise it
                // stays null.
                if (idpConfig.isHostedDomain() && knownDomainsIterator.hasNext()) {
                    domainHint = knownDomainsIterator.next();
                }

                // The two hints never travel together. A non-blank username becomes the login hint
                // and the domain hint is dropped. A missing or whitespace-only username sends the
                // domain hint instead, which may itself be null.
                if (StringUtils.isNotBlank(loginHint)) {

                    InitiateOidcLogin.run(
                            req, resp, oidcConfig, idpConfManager, callbackUrl, loginHint, null,
                            false, oidcStateCache, redirectTargetUrl, oidcProcedureFactoryWrapper,
                            errorPageRenderer, userManager);

                } else {
                    InitiateOidcLogin.run(
                            req, resp, oidcConfig, idpConfManager, callbackUrl, null, domainHint,
                            false, oidcStateCache, redirectTargetUrl, oidcProcedureFactoryWrapper,
                            errorPageRenderer, userManager);
                }
            } else {

                // Every configuration that is not OIDC is cast to SAMLIdpConfiguration, so any
                // third kind of configuration would fail here with ClassCastException.
                SAMLIdpConfiguration samlConfig = (SAMLIdpConfiguration) idpConfig;

                // The binding flag is put on the request before super.doGet runs, because the
                // request is the only thing shared with the inherited handling.
                req.setAttribute("usePostBinding", samlConfig.isUsePostBinding());

                super.doGet(req, resp);
            }
        }
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // POST skips the OIDC branch entirely; only a resolvable service-provider setup lets the
        // request reach the superclass.
        if (getServiceProviderSpi(req) == null) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            super.doPost(req, resp);
        }
    }



    @Override
    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequest req) {

        // orElse(null) turns a missing id or a missing service-provider setup into null, which
        // doPost tests before delegating.
        return AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }

}
