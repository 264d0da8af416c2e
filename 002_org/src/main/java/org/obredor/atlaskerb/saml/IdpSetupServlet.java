/*
 * Renders the setup page for one identity provider, listing the service-provider values an
 * administrator needs when registering this application at the identity provider. The provider id
 * comes from the request path; an unknown id gives 404 before any model entries are added. The
 * login, metadata and logout URLs are built per provider id, while the certificate download URL
 * and the signing certificate come from the manager without the id.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
public class IdpSetupServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpSetupServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        // The content type is set before the lookup, so it is already in place when a 404 is sent.
        resp.setContentType("text/html");
        String id = getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "idpsetup");
        model.put("idp", configuration);
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("serviceURL", idpConfManager.getServiceProviderLoginURL(req, id));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataURL(req, id));
        model.put("logoutURL", idpConfManager.getServiceProviderLogoutServiceURL(req, id));
        model.put("downloadCertURL", idpConfManager.getSAMLRequestCertURL(req));
        // The raw signing certificate bytes are Base64-encoded first, and CertTool then formats
        // that text for display as certPem.
        model.put("certPem", new CertTool().formatCertificate(Base64.encodeBase64String(idpConfManager.getSigningCert())));

        // Runs after the other model entries are in place and before rendering, so whatever it
        // adds from the User-Agent header reaches the template.
        TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));

        getTemplateRenderer().render("templates/saml/saml-idp-setup.vm", model, resp.getWriter());
    }

    /**
     * Same path parsing as in the other provider servlets: "/42/idpsetup" gives "42". A null or
     * slash-free path info makes substring throw.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);
    }

}
