/*
 * Backs a form that creates a snapshot. GET renders create-snapshot.vm with navigation keys added,
 * and POST asks SnapshotService to create a snapshot, then redirects to the snapshots list. Unlike
 * the other settings pages, its dependency comes in beside the bucket rather than from it.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class CreateSnapshotAction extends RequireAdminServlet {

    private final SnapshotService snapshotService;
    private final TemplateRenderer renderer;

    @Inject
    public CreateSnapshotAction(RequireAdminServletDependencyBucket bucket, SnapshotService snapshotService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.snapshotService = snapshotService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        renderPage(resp, model);
    }

    /**
     * Adds topMenu and menuItem to the model, so the template receives the dashboard and snapshots
     * navigation values.
     */
    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "snapshots");
        renderer.render("templates/atlaskerb/create-snapshot.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Creates a snapshot only when the "create" parameter is present; any other POST just
        // redirects. The description is passed through as sent and may be null or empty.
        if (req.getParameter("create") != null) {
            snapshotService.createSnapshot(req.getParameter("description"));
        }
        resp.sendRedirect("snapshots");
    }
}
