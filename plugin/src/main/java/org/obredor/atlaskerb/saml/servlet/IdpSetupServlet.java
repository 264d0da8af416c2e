/*
 * Renders the read-only setup page for one identity provider. The page shows the service provider
 * login, metadata and logout URLs, the certificate download URL, and the signing certificate as
 * text. An unknown id returns 404.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.kerberos.servlet.TestKerberosAction;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class IdpSetupServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpSetupServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);

        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        // Without a stored configuration for the id, only a 404 is sent and no template is
        // rendered.
        if (configuration == null) {
            resp.sendError(404);
        } else {

            model.put("topMenu", "SAML");
            model.put("menuItem", "idpsetup");

            model.put("idp", configuration);

            model.put("displayName", applicationProperties.getDisplayName());
            model.put("serviceURL", idpConfManager.getServiceProviderLoginUrl(req, id));
            model.put("metadataURL", idpConfManager.getServiceProviderMetadataUrl(req, id));
            model.put("logoutURL", idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
            model.put("downloadCertURL", idpConfManager.getSAMLRequestCertUrl(req));
            // The signing certificate bytes are Base64-encoded and then laid out by
            // CertTool.formatCertificate for display in the page.
            model.put("certPem", CertTool.formatCertificate(Base64.encodeBase64String(idpConfManager.getSigningCert())));
            // This is called before rendering with the same model and the User-Agent header, so
            // anything it adds to the model reaches the template.
            TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));

            getTemplateRenderer().render("templates/saml/saml-idp-setup.vm", model, resp.getWriter());
        }
    }
}
