/*
 * Admin page for the single-logout settings of one identity provider, where the provider is picked
 * by the second-to-last path segment. GET only renders the page. A POST with action
 * editSingleLogout builds an updated configuration, stores it, and renders with the same model, so
 * flags set during the update reach the template. For SAML providers the form values are copied
 * in. For OIDC providers, single logout is enabled only if the discovered metadata names a valid
 * end-session endpoint. renderPage reloads the provider, so after a save it shows the stored
 * state.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcProcedureData;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.OidcProcedureFactoryWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.OIDCIdpConfiguration;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.validation.SAMLSessionIdentification;

@Scanned
public class SingleLogoutConfigAction extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final ApplicationProperties applicationProperties;
    private final OidcProcedureFactoryWrapper oidcProcedureFactoryWrapper;

    @Inject
    public SingleLogoutConfigAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.oidcProcedureFactoryWrapper = bucket.getOidcProcedureFactoryWrapper();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        renderPage(req,resp, newModel(req));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The model is created before the update so that the OIDC branch can add its outcome flags
        // and error message to it.
        Map<String, Object> model = newModel(req);
        String action = req.getParameter("action");
        String id = getId(req);
        IdpConfiguration configuration =  idpConfManager.getIdentityProviderById(id);
        // Nothing is saved when the provider is unknown or the action differs. renderPage then
        // either sends 404 or shows the current settings.
        if (configuration != null && StringUtils.equals("editSingleLogout", action)) {
            // This follows checkbox semantics: only the value on counts as enabled, and an absent
            // parameter means disabled.
            boolean singleLogoutEnabled = StringUtils.equals(req.getParameter("singleLogoutEnabled"), "on");

            // fold runs the branch for the provider's kind. Both branches return a builder, so the
            // shared return-URL step below applies to either kind.
            IdpConfigurationBuilder<?, ?> builder = configuration.fold(
                    oidc -> {
                        var oidcBuilder = IdpConfigurationBuilder.of(oidc);
                        if (singleLogoutEnabled) {
                            // This branch runs only for OIDC providers, which is why the cast of
                            // the outer configuration variable holds here.
                            var oidcConf = (OIDCIdpConfiguration) configuration;

                            // Discovery runs only when the discovery URL is non-blank; otherwise
                            // the procedure data is used as created. A failure in creation or in
                            // discovery yields a Left carrying a message.
                            Either<String, OidcProcedureData> maybeOidcProcedureData = oidcProcedureFactoryWrapper.createOidcProcedure(
                                            HashMap.of(
                                                    "discovery_url", oidcConf.getDiscoveryUrl(),
                                                    "workaround", oidcConf.getKind().getOidcLibRepresentation()
                                            )
                                    )
                                    .flatMap(data ->
                                            data.get("discovery_url").filter(StringUtils::isNotBlank).isDefined()
                                                    ? data.discover()
                                                    : Either.right(data)
                                    );
                            if (maybeOidcProcedureData.isRight()) {

                                // If the metadata has no end_session_endpoint, it becomes null
                                // before the validity check.
                                var sessionEndpoint = maybeOidcProcedureData.get().get("end_session_endpoint").getOrNull();
                                boolean oidcSloProbablySupported = HttpUrlUtils.isValidAndNonEmptyUri(sessionEndpoint);

                                // The two flags are always opposite. They let the template say
                                // whether the request to enable single logout was honoured.
                                model.put("oidcSloNotSupported", !oidcSloProbablySupported);
                                model.put("oidcSuccessfullyEnabled", oidcSloProbablySupported);

                                return oidcBuilder.setSingleLogoutEnabled(oidcSloProbablySupported);
                            }

                            // This line is reached only on a Left. The message is shown, and
                            // single logout falls through to disabled.
                            model.put("errorMessageFromOidc", maybeOidcProcedureData.getLeft());
                        }
                        // Single logout is stored as disabled in two cases: the form left the box
                        // unchecked, or creating or discovering the OIDC procedure failed.
                        return oidcBuilder.setSingleLogoutEnabled((false));
                    },
                    saml -> {
                // A missing parameter falls back to the default policy. A name that matches no
                // enum constant makes valueOf throw IllegalArgumentException.
                SAMLSessionIdentification.ValidationPolicy validationPolicy =
                        Optional.ofNullable(req.getParameter("sessionIdentificationValidationPolicy"))
                                .map(SAMLSessionIdentification.ValidationPolicy::valueOf)
                                .orElse(SAMLSessionIdentification.ValidationPolicy.getDefault());

                // trim keeps null as null, so an absent field stores no URL. The URL is not
                // validated here; renderPage flags it only after it has been saved.
                String logoutServiceUrl = StringUtils.trim(req.getParameter("logoutUrl"));

                return IdpConfigurationBuilder.of(saml)
                        .setSessionIdValidationPolicy(validationPolicy)
                        .setIdpSingleLogoutServiceURL(logoutServiceUrl)
                        .setSingleLogoutEnabled(singleLogoutEnabled);
            });

            // This applies to both provider kinds. A blank return URL is stored as null rather
            // than as an empty string.
            String logoutReturnUrl = StringUtils.trimToNull(req.getParameter("logoutReturnUrl"));
            builder.setSingleLogoutReturnURL(logoutReturnUrl);

            idpConfManager.updateIdpConfiguration(builder.build());
        }
        renderPage(req,resp, model);
    }

    /**
     * Runs only when single logout is on. In that case a blank or malformed service URL sets
     * invalidIdpSingleLogoutServiceURL for the template; otherwise the model is unchanged.
     */
    private void validateSingleLogoutURL(Map<String, Object> model, boolean singleLogoutEnabled, String logoutUrl) {

        if (singleLogoutEnabled) {
            if(StringUtils.isBlank(logoutUrl) || !HttpUrlUtils.validateURL(logoutUrl)) {
                model.put("invalidIdpSingleLogoutServiceURL", true);
            }
        }
    }

    /**
     * The provider is fetched again here instead of being passed in from doPost, so after a save
     * the page shows the stored configuration.
     */
    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException, ServletException {
        resp.setContentType("text/html");
        String id = getId(req);
        IdpConfiguration configuration =  idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        configuration.ifSaml(samlConf -> {
            // A provider with no stored policy shows the default, which is the same value doPost
            // uses when the form omits the field.
            model.put("sessionIdentificationValidationPolicy", Optional.ofNullable(samlConf.getSessionIdentificationValidationPolicy()).orElse(SAMLSessionIdentification.ValidationPolicy.getDefault()));

            validateSingleLogoutURL(model, samlConf.isSingleLogoutEnabled(), samlConf.getSingleLogoutServiceURL());
        });

        configuration
                .ifOidc(oidcConf -> model.put("transformedReturnUrl", HttpUrlUtils.transformToAbsoluteUrl(oidcConf.getSingleLogoutReturnURL(), applicationProperties)));

        model.put("topMenu", "SAML");
        model.put("menuItem", "singlelogout");
        model.put("idp", configuration);
        model.put("serviceProviderLogoutServiceURL",  idpConfManager.getServiceProviderLogoutServiceURL(req, id));
        model.put("kerberosConfigured", kerbConfManager.isKeytabConfigured());
        model.put("displayName", applicationProperties.getDisplayName());
        getTemplateRenderer()
                .render("templates/saml/saml-idp-single-logout.vm", model, resp.getWriter());
    }

    /**
     * Same rule as in the other servlets here: path info /abc/x yields abc. The path info needs at
     * least one slash.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/")+1);
    }
}
