/*
 * Serves the per-provider SAML settings form: a GET looks up the identity provider named in the
 * request path, adds it and the choices the form needs to a template model, and renders the page.
 * A POST reads the submitted form, rebuilds that provider's SAML configuration with the new
 * values, stores it and redirects back to the form. Both handlers take the provider id from the
 * path through getId and answer 404 when no provider has that id, before anything is rendered or
 * saved.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class IdpSamlSettingsServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpSamlSettingsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The base model comes from the superclass's newModel; renderPage only adds the entries
        // for this page.
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "samlSettings");
        model.put("idp", configuration);
        model.put("productName", applicationProperties.getDisplayName());
        // All constants of the comparison enum are passed so the template can build its choice
        // list from them.
        model.put("comparisons", SAMLIdpConfiguration.RequestedAuthnContextComparison.values());
        // The service provider login URL for this provider id is handed to the template as
        // defaultIssuer.
        model.put("defaultIssuer", idpConfManager.getServiceProviderLoginURL(req, id));

        getTemplateRenderer().render("templates/saml/saml-idp-saml-settings.vm", model, resp.getWriter());
    }

    /**
     * Drops the last path segment and returns the one before it, so a path info of
     * "/42/samlsettings" becomes "/42" and then "42". A null path info, or one without a slash,
     * makes the substring calls throw.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String id = getId(req);
        if (idpConfManager.getIdentityProviderById(id) == null) {
            resp.sendError(404);
            return;
        }

        // Every form field read here must be sent: valueOf throws on a null or unknown constant
        // name, and trim throws on a null parameter, so such a request fails before anything is
        // stored.
        SAMLIdpConfiguration.IssuerPolicy issuerPolicy = SAMLIdpConfiguration.IssuerPolicy.valueOf(req.getParameter("issuerPolicy"));
        String issuer = req.getParameter("issuer").trim();
        IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.valueOf(req.getParameter("allowCreate"));
        IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.valueOf(req.getParameter("nameIdFormat"));
        String customNameIdFormat = req.getParameter("customNameIdFormat").trim();
        SAMLIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy = SAMLIdpConfiguration.RequestedAuthnContextPolicy.valueOf(req.getParameter("requestedAuthnContext"));
        // Upper-casing with Locale.ROOT lets a lower-case form value match the upper-case constant
        // name, whatever the server's default locale is.
        SAMLIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison = SAMLIdpConfiguration.RequestedAuthnContextComparison.valueOf(req.getParameter("requestedAuthnContextComparison").toUpperCase(Locale.ROOT));
        String authnContextClassRef = req.getParameter("authnContextClassRef").trim();
        // A checked HTML checkbox is sent as "on" and an unchecked one is not sent at all, so a
        // null parameter maps to false.
        boolean encryptedAssertionsRequired = StringUtils.equalsIgnoreCase("on", req.getParameter("encryptedAssertionsRequired"));
        boolean usePostBinding = StringUtils.equalsIgnoreCase("on", req.getParameter("usePostBinding"));

        // Only the SAML branch of fold produces a result; an OIDC provider under this id throws.
        // The builder starts from the stored SAML configuration and overrides exactly the ten
        // values read from the form.
        IdpConfiguration updated = idpConfManager.getIdentityProviderById(id).fold(
            oidc -> { throw new RuntimeException("OIDC config not expected: " + id); },
            saml ->
                IdpConfigurationBuilder.of(saml)
                    .setAllowCreate(allowCreate)
                    .setAuthnCtxClassRef(authnContextClassRef)
                    .setCustomNameIdFormat(customNameIdFormat)
                    .setEncryptedAssertionsRequired(encryptedAssertionsRequired)
                    .setUsePostBinding(usePostBinding)
                    .setIssuer(issuer)
                    .setIssuerPolicy(issuerPolicy)
                    .setNameIdFormat(nameIdFormat)
                    .setRequestedAuthnContextComparison(requestedAuthnContextComparison)
                    .setRequestedAuthnContextPolicy(requestedAuthnContextPolicy)
                    .build());

        idpConfManager.updateIdpConfiguration(updated);
        // The relative redirect replaces the last path segment, so a POST to ".../42/samlsettings"
        // sends the browser back to the same provider's settings page.
        resp.sendRedirect("samlsettings");
    }

    private boolean isEmpty(String nameParam) {
        return nameParam == null || nameParam.trim().isEmpty();
    }



}
