/*
 * Admin servlet page that renders the user-authentication settings of a single connector. It finds
 * the connector through the id query parameter and resolves its connector type. It then lists the
 * identity providers of the kind that type declares and renders them with the connector into a
 * Velocity template. The page does nothing on POST.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class UserAuthenticationAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;

    @Inject
    public UserAuthenticationAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String id = req.getParameter("id");
        // A missing or unknown id gives a 404 before the model is filled or anything is rendered.
        Directory dir = connectorConfManager.getDirectory(id);
        if (dir == null) {
            resp.sendError(404);
            return;
        }
        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "userAuthentication");
        model.put("displayName", applicationProperties.getDisplayName());
        // Assumes the connector's kind is registered, since the type is dereferenced right away to
        // read its identity-provider kind.
        ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(dir.getKind());
        IdpConfiguration.Kind identityProviderKind = connectorType.getIdentityProviderKind();
        // The template receives both the kind and the matching providers, so it can show which
        // providers this connector could use.
        List<IdpConfiguration> providersOfKind = idpConfManager.getProvidersByKind(identityProviderKind);
        model.put("connectorType", connectorType);
        model.put("identityProviderKind", identityProviderKind);
        model.put("providersOfKind", providersOfKind);
        // The content type is set before getWriter is called, so the writer is created for HTML
        // output.
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/user-authentication.vm", model, resp.getWriter());
    }
}
