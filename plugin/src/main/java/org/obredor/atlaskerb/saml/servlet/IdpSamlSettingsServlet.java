/*
 * Edits the SAML protocol settings of one identity provider, chosen by the id in the request URL.
 * An unknown id gets a 404 on both GET and POST. The GET path renders the settings template with
 * the provider and related defaults. The POST path may first rename the provider through the
 * optional newIdpId field. It then parses the remaining form fields, rebuilds the SAML
 * configuration with them and stores it. Finally it redirects to the settings page under the
 * possibly new id.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

public class IdpSamlSettingsServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpSamlSettingsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }


    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        // An unknown id ends the request with 404 and renders nothing.
        if (configuration == null) {
            resp.sendError(404);
        } else {
            model.put("topMenu", "SAML");
            model.put("menuItem", "samlSettings");
            model.put("idp", configuration);
            // The next id from the manager and the maximum id length are passed for the template's
            // use.
            model.put("nextId", idpConfManager.nextId());
            model.put("idpIdLen", IdpConfManager.IDP_ID_MAX_LENGTH);
            model.put("productName", applicationProperties.getDisplayName());
            model.put("comparisons", SamlIdpConfiguration.RequestedAuthnContextComparison.getValues());
            // The default issuer shown is the service provider login URL for this provider's id.
            model.put("defaultIssuer", idpConfManager.getServiceProviderLoginUrl(req, id));
            getTemplateRenderer().render("templates/saml/saml-idp-saml-settings.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        // The URL id is checked first, so an unknown provider gets 404 before any rename or
        // parsing happens.
        String idFromRequestUrl = IdpConfManager.IdpServletUtil.getId(req);
        if (idpConfManager.getIdentityProviderById(idFromRequestUrl) == null) {
            resp.sendError(404);
            return;
        }

        // newIdpId is trimmed and used only if IdpConfManager.isValidIdpId accepts it. updateId
        // then runs at this point, before the remaining fields are read. For example, " corp "
        // becomes "corp" and later steps use "corp"; a missing or invalid value keeps the URL id.
        String id = Option.of(req.getParameter("newIdpId"))
                .map(StringUtils::trim)
                .filter(IdpConfManager::isValidIdpId)
                .peek(newIdpId -> idpConfManager.updateId(idFromRequestUrl, newIdpId))
                .getOrElse(idFromRequestUrl);

        // These fields are required. A missing value makes valueOf or trim throw, so the form must
        // submit each of them.
        SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.valueOf(req.getParameter("issuerPolicy"));
        String issuer = req.getParameter("issuer").trim();

        IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.valueOf(req.getParameter("allowCreate"));
        IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.valueOf(req.getParameter("nameIdFormat"));
        String customNameIdFormat = req.getParameter("customNameIdFormat").trim();

        SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.valueOf(req.getParameter("requestedAuthnContext"));
        // The comparison is upper-cased with Locale.ROOT before the enum lookup, so
        // locale-specific case rules cannot change the name.
        SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.valueOf(req.getParameter("requestedAuthnContextComparison").toUpperCase(Locale.ROOT));
        String authnContextClassRef = req.getParameter("authnContextClassRef").trim();
        // Checkboxes count as set for "on" in any letter case. Any other value, or a missing one,
        // is false.
        boolean encryptedAssertionsRequired = StringUtils.equalsIgnoreCase("on", req.getParameter("encryptedAssertionsRequired"));
        boolean rejectUnsolicitedResponses = StringUtils.equalsIgnoreCase("on", req.getParameter("rejectUnsolicitedResponses"));
        boolean instantLoginUrlInSession = StringUtils.equalsIgnoreCase("on", req.getParameter("instantLoginUrlInSession"));

        boolean usePostBinding = StringUtils.equalsIgnoreCase("on", req.getParameter("usePostBinding"));

        // The lookup uses the possibly renamed id. This page only handles SAML, so an OIDC
        // provider aborts with a RuntimeException. A SAML provider gets a builder from its stored
        // configuration, with the submitted fields set on top.
        IdpConfiguration updated = idpConfManager.getIdentityProviderById(id)
                .fold(
                        oidc -> {
                            throw new RuntimeException("OIDC config not expected: " + id);
                        },
                        saml -> IdpConfigurationBuilder.of(saml)
                                .setAllowCreate(allowCreate)
                                .setAuthnCtxClassRef(authnContextClassRef)
                                .setCustomNameIdFormat(customNameIdFormat)
                                .setEncryptedAssertionsRequired(encryptedAssertionsRequired)
                                .setRejectUnsolicitedResponses(rejectUnsolicitedResponses)
                                .setInstantLoginUrlInSession(instantLoginUrlInSession)
                                .setUsePostBinding(usePostBinding)
                                .setIssuer(issuer)
                                .setIssuerPolicy(issuerPolicy)
                                .setNameIdFormat(nameIdFormat)
                                .setRequestedAuthnContextComparison(requestedAuthnContextComparison)
                                .setRequestedAuthnContextPolicy(requestedAuthnContextPolicy)
                                .build()
                );
        idpConfManager.updateIdpConfiguration(updated);
        // An absolute URL built from the final id, so after a rename the browser lands on the new
        // provider path.
        String newUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/providers/" + id + "/samlsettings";
        resp.sendRedirect(newUrl);
    }


    private boolean isEmpty(String nameParam) {
        return nameParam == null || nameParam.trim().isEmpty();
    }
}
