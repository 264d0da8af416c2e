/*
 * Serves the admin page for two OIDC settings of one identity provider: the issuer validation
 * policy for authorization responses and whether unsigned JWT claims are allowed. GET renders the
 * stored values; POST rebuilds the configuration from the stored one with the submitted values,
 * saves it, and redirects so the browser reloads the page with a GET.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpUtil;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class IdpOidcSettingsServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpOidcSettingsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req, resp, newModel(req));
    }

    /**
     * Reads the configuration fresh on every render, so after a POST and redirect the page shows
     * what was saved.
     */
    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        String id = IdpConfManager.IdpServletUtil.getId(req);

        OidcIdpConfiguration configuration = idpConfManager.getOidcIdpById(id);

        model.put("topMenu", "SAML");
        model.put("menuItem", "oidcSettings");
        model.put("idp", configuration);
        model.put("issuerValidationPolicyForAuthResponse", configuration.getIssuerValidationPolicyForAuthResponse());
        model.put("unsignedJwtClaimsAllowed", configuration.isUnsignedJwtClaimsAllowed());
        getTemplateRenderer().render("templates/saml/oidc-idp-oidc-settings.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String idFromRequestUrl = IdpConfManager.IdpServletUtil.getId(req);

        // unknown or missing values fall back to ignoring the iss parameter
        OidcIdpUtil.IssuerValidationPolicyForAuthResponse issuerValidationPolicyForAuthResponse;
        try{
            // valueOf needs the exact constant name, so a lower-case or misspelled value throws
            // just like an absent parameter does.
            issuerValidationPolicyForAuthResponse =
                    OidcIdpUtil.IssuerValidationPolicyForAuthResponse.valueOf(
                            req.getParameter("issuerValidationPolicyForAuthResponse"));
        } catch (Exception e){
            issuerValidationPolicyForAuthResponse = OidcIdpUtil.IssuerValidationPolicyForAuthResponse.IGNORE_ISS_URL_PARAM;
        }

        // A checkbox: any submitted value allows unsigned claims, and only its absence disallows
        // them.
        boolean unsignedJwtClaimsAllowed = req.getParameter("unsignedJwtClaimsAllowed") != null;

        // update the information
        IdpConfiguration updated = IdpConfigurationBuilder.of(idpConfManager.getOidcIdpById(idFromRequestUrl))
            .setIssuerValidationPolicy(issuerValidationPolicyForAuthResponse)
            .setUnsignedJwtClaimsAllowed(unsignedJwtClaimsAllowed)
            .build();

        // Saved before redirecting, so the following GET reads the updated configuration.
        idpConfManager.updateIdpConfiguration(updated);

        // redirect to the oidcSettings-page
        resp.sendRedirect("oidcsettings");
    }
}
