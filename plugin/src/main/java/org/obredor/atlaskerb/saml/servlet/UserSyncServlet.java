/*
 * Renders the user and group synchronization page for one identity provider. The provider is
 * resolved from the request id, and a missing one gets a 404. Otherwise the model gets the
 * provider, the display name, all connector types, and the connectors and connector type matching
 * the provider's kind, before the template is rendered.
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
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class UserSyncServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;

    @Inject
    public UserSyncServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The model is created before the lookup and is simply dropped on the 404 path.
        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "userGroupSync");
        model.put("idp", configuration);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        // Both matching lookups key on getKind(), so the page can show connectors that fit this
        // provider next to the full list of types.
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(configuration.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(configuration.getKind()));

        getTemplateRenderer().render("templates/saml/user-group-sync.vm", model, resp.getWriter());
    }
}
