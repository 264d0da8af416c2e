/*
 * Shows and changes the list of remote addresses stored for one connector. A GET renders the list
 * for the connector named by "id". A POST either adds or removes one "address" through the
 * connector manager and then redirects back to the same page. Both answer 404 when no connector
 * has that id.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;

public class RemoteAddressesAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public RemoteAddressesAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);
        // An unknown id answers 404 instead of rendering an empty page.
        if (dir == null) {
            resp.sendError(404);
            return;
        }

        model.put("currentConnector",dir);

        model.put("topMenu", "connectors");
        model.put("menuItem", "remoteAddresses");
        model.put("displayName", applicationProperties.getDisplayName());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/remote-addresses.vm", model, resp.getWriter());

    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String id = req.getParameter("id");
        String address = req.getParameter("address");

        Directory directory = connectorConfManager.getDirectory(id);
        if (directory != null) {
            // Any "remove" parameter, whatever its value, selects removal. Otherwise the posted
            // address is added.
            if (req.getParameter("remove") != null) {
                connectorConfManager.removeRemoteAddress(directory.getId(), address);
            } else {
                connectorConfManager.addRemoteAddress(directory.getId(), address);
            }
            // The redirect goes back to this page with the id as it was sent, so the updated list
            // is shown.
            resp.sendRedirect("remote-addresses?id=" + id);
        } else {
            resp.sendError(404);
        }
    }
}
