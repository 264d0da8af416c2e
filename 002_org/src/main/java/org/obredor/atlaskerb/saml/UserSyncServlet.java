/*
 * Renders the user and group sync admin page for one identity provider, picked by the
 * second-to-last path segment. It answers 404 for an unknown provider. Otherwise it lists every
 * connector type, plus the connectors and the connector type that ConnectorConfManager matches to
 * the provider's kind.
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

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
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
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String,Object> model = newModel(req);
        resp.setContentType("text/html");
        String id = getId(req);
        // The lookup happens before anything is written to the model's page data, so an unknown id
        // ends with a 404 and no template output.
        IdpConfiguration configuration =  idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        model.put("topMenu", "SAML");
        model.put("menuItem", "userGroupSync");
        model.put("idp", configuration);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        // Both matching lookups are keyed on the provider's kind, which lets the template offer
        // only connectors that fit this provider.
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(configuration.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(configuration.getKind()));
        getTemplateRenderer().render("templates/saml/user-group-sync.vm", model, resp.getWriter());
    }


    /**
     * Returns the segment before the last one. For /abc/sync, cutting at the last slash leaves
     * /abc, and the text after its last slash is abc. The path info needs at least one slash.
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/")+1);
    }
}
