/*
 * Lists the provisioning events of one SCIM tenant, whose id is the last segment of the request
 * path, and lets an admin clear them. GET renders the list in reverse of the order the config
 * manager returns it. POST clears the events when a "clear" parameter is present and redirects
 * back to the list.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;

public class ShowScimEventsAction extends RequireAdminServlet {

    private final ScimConfManager scimConfManager;
	private final TemplateRenderer renderer;

	@Inject
    public ShowScimEventsAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager
    								) {
        super(bucket);
		renderer = bucket.getTemplateRenderer();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String tenantId = getId(req);

        // On GET an unknown tenant fails with a RuntimeException; POST answers 404 instead.
        ScimDirectory directory = scimConfManager.getScimDirectory(tenantId)
                .getOrElseThrow(() -> new RuntimeException("SCIM tenant not found: " + tenantId));

        Map<String, Object> model = newModel(req);

        renderPage(resp, model, directory);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String tenantId = getId(req);

        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(404);
            return;
        }

        // Only the parameter's presence matters; without it the POST just redirects.
        if (req.getParameter("clear") != null) {
            scimConfManager.clearProvisioningEvents(tenantId);
        }
        // Relative redirect back to the GET page, whether or not events were cleared.
        resp.sendRedirect("events/" + tenantId);
    }

    private void renderPage(HttpServletResponseFacade res, Map<String, Object> model, ScimDirectory directory) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "provEvents");

        model.put("currentScimDirectory", directory);
        model.put("dateTool", new DateTool());
        // Reversed from the order getProvisioningEvents returns.
        model.put("events", scimConfManager.getProvisioningEvents(directory.getTenantId()).reverse());

        res.setContentType("text/html");
        renderer.render("templates/atlaskerb/scim/scim-events.vm", model, res.getWriter());
    }

    /**
     * Text after the last slash of the path info, or all of it when there is no slash.
     */
    private String getId(HttpServletRequestFacade req) {
        String p = req.getPathInfo();
        return p.substring(p.lastIndexOf("/") + 1);
    }

}
