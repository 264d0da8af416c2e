/*
 * Renders the admin backup page and starts new backups. GET builds a model from newModel, tags it
 * with the dashboard and backup menu entries, and renders the backup template. POST creates a
 * backup only when a "create" parameter is present, passing along the optional "description". It
 * then redirects back to the page, so a browser refresh repeats the GET and not the backup.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class BackupAction extends RequireAdminServlet {

    private final BackupService backupService;
    private final TemplateRenderer renderer;

    @Inject
    public BackupAction(RequireAdminServletDependencyBucket bucket,
                        BackupService backupService) {
        super(bucket);
        // The renderer comes from the shared dependency bucket, not from separate injection.
        this.renderer = bucket.getTemplateRenderer();
        this.backupService = backupService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        renderPage(resp, model);
    }

    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        // These keys tell the template which top menu and menu item to highlight.
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        renderer.render("templates/atlaskerb/backup/backup.vm", model, resp.getWriter());
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if(req.getParameter("create")!=null) {
            backupService.createBackup(req.getParameter("description"));
        }
        // The redirect happens whether or not a backup was created.
        resp.sendRedirect("backup");
    }
}
