/*
 * Shows and saves single-logout settings for one identity provider, which may use either SAML or
 * OIDC. GET only renders the page. POST saves only when the provider exists and the action is
 * editSingleLogout. It then renders with the same model, so flags set while saving, such as OIDC
 * discovery results or errors, reach the page. renderPage looks the provider up again, so the page
 * reflects what was just stored. It also adds entries that apply only to SAML or only to OIDC.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public class SingleLogoutConfigServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;

    private final ApplicationProperties applicationProperties;

    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public SingleLogoutConfigServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        // One wrapper instance is taken at construction and shared by every request.
        this.oidcLibWrapper = bucket.getOidcLibWrapperFactory().getInstance();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req,resp, newModel(req));
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String action = req.getParameter("action");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        // With no matching provider or another action, nothing is saved, and renderPage then sends
        // the 404 or shows the unchanged page.
        if (configuration != null && StringUtils.equals("editSingleLogout", action)) {

            // A ticked checkbox posts "on" and an unticked one posts nothing, so any other value
            // counts as disabled.
            boolean singleLogoutEnabled = StringUtils.equals(req.getParameter("singleLogoutEnabled"), "on");
            // trimToNull stores a blank field as null, e.g. "  " becomes null.
            String logoutReturnUrl = StringUtils.trimToNull(req.getParameter("logoutReturnUrl"));

            // fold runs exactly one of the two lambdas, chosen by protocol, and either one returns
            // the builder that is saved below.
            IdpConfigurationBuilder<?, ?> builder = configuration.fold(
                    oidc -> {

                        IdpConfigurationBuilder.Oidc oidcBuilder = IdpConfigurationBuilder.of(oidc);
                        // Only enabling triggers the discovery lookup; disabling saves false
                        // without contacting the provider.
                        if (singleLogoutEnabled) {
                            OidcIdpConfiguration oidcConf = ((OidcIdpConfiguration) configuration);
                            // Data is built from the stored discovery URL and library
                            // representation. When the discovery URL is non-blank, discovery runs;
                            // otherwise the data is used as built. A Left at either step carries
                            // an error message.
                            Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(HashMap.of("discovery_url", oidcConf.getDiscoveryUrl(), "workaround", oidcConf.getOidcLibRepresentation()))
                                    .flatMap(data -> data.get("discovery_url").filter(StringUtils::isNotBlank).isDefined() ? oidcLibWrapper.discover(data) : Either.right(data));

                            if (maybeOidcData.isRight()) {
                                String sessionEndpoint = maybeOidcData.get().get("end_session_endpoint").getOrNull();
                                // Single logout is saved as enabled only if end_session_endpoint
                                // is a valid, non-empty URI. For example, a discovery document
                                // without that key gives null here, so false is stored and
                                // oidcSloNotSupported is shown.
                                boolean oidcSloProbablySupported = HttpUrlUtils.isValidAndNonEmptyUri(sessionEndpoint);
                                model.put("oidcSloNotSupported", !oidcSloProbablySupported);
                                model.put("oidcSuccessfullyEnabled", oidcSloProbablySupported);
                                return oidcBuilder.setSingleLogoutEnabled(oidcSloProbablySupported);
                            }

                            // On failure the error text goes to the page, and the code falls
                            // through to save single logout as disabled.
                            model.put("errorMessageFromOidc", maybeOidcData.getLeft());
                        }

                        return oidcBuilder.setSingleLogoutEnabled(false);
                    },
                    saml -> {
                        // A missing policy parameter falls back to the enum default; valueOf
                        // throws IllegalArgumentException for a name that is not in the enum.
                        SAMLSessionIdentification.ValidationPolicy validationPolicy = Option.of(req.getParameter("sessionIdentificationValidationPolicy"))
                                .map(SAMLSessionIdentification.ValidationPolicy::valueOf)
                                .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault);

                        // StringUtils.trim returns null for a missing field. The URL is not
                        // checked here; renderPage flags it after saving.
                        String logoutServiceUrl = StringUtils.trim(req.getParameter("logoutUrl"));

                        return IdpConfigurationBuilder.of(saml)
                                .setSessionIdValidationPolicy(validationPolicy)
                                .setIdpSingleLogoutServiceURL(logoutServiceUrl)
                                .setSingleLogoutEnabled(singleLogoutEnabled);
                    }
            );

            // The return URL is set after fold because both protocols share it.
            builder.setSingleLogoutReturnURL(logoutReturnUrl);
            idpConfManager.updateIdpConfiguration(builder.build());
        }

        renderPage(req,resp,model);
    }

    /**
     * Adds invalidIdpSingleLogoutServiceURL only when single logout is on and the URL is blank or
     * fails validateURI. It never sets the flag to false.
     */
    private void validateSingleLogoutURL(Map<String, Object> model, boolean singleLogoutEnabled, String logoutUrl) {
        if (singleLogoutEnabled && (StringUtils.isBlank(logoutUrl) || !HttpUrlUtils.validateURI(logoutUrl))) {
            model.put("invalidIdpSingleLogoutServiceURL", true);
        }
    }

    private void renderPage(HttpServletRequestFacade req,HttpServletResponseFacade resp,Map<String,Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        // This 404 covers both GET and a POST whose provider cannot be found again.
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        configuration.ifSaml(samlConf -> {
            // A stored null policy is shown as the default, matching what the POST path saves when
            // no policy is posted.
            model.put("sessionIdentificationValidationPolicy",
                    Option.of(samlConf.getSessionIdentificationValidationPolicy()).getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault));
            validateSingleLogoutURL(model, samlConf.isSingleLogoutEnabled(), samlConf.getSingleLogoutServiceURL());
        });

        // The stored OIDC return URL is turned into an absolute URL with the help of the
        // application properties, for display.
        configuration.ifOidc(oidcConf -> model.put("transformedReturnUrl", HttpUrlUtils.transformToAbsoluteUrl(oidcConf.getSingleLogoutReturnURL(), applicationProperties)));

        model.put("topMenu", "SAML");
        model.put("menuItem", "singlelogout");
        model.put("idp", configuration);
        model.put("serviceProviderLogoutServiceURL", idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
        model.put("kerberosConfigured", kerbConfManager.isKeytabConfigured());
        model.put("displayName", applicationProperties.getDisplayName());

        getTemplateRenderer().render("templates/saml/saml-idp-single-logout.vm", model, resp.getWriter());
    }
}
