/*
 * Servlet page for taking a snapshot: a GET renders the create-backup template with fixed menu
 * keys, and a POST carrying a create parameter makes a backup with the submitted description
 * before redirecting.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class CreateBackupAction extends RequireAdminServlet {
    private final BackupService backupService;
    private final TemplateRenderer renderer;

    @Inject
    public CreateBackupAction(RequireAdminServletDependencyBucket bucket, BackupService backupService) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        this.backupService = backupService;
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        Map<String, Object> model = newModel(req);
        renderPage(resp, model);

    }

    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        // Menu keys for the template's navigation, fixed for this page.
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        renderer.render("templates/atlaskerb/backup/create-backup.vm", model, resp.getWriter());

    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Without a create parameter the POST only redirects and makes no backup; the description
        // is passed on as given, null when not sent.
        if (req.getParameter("create")!=null) {
            backupService.createBackup(req.getParameter("description"));
        }

        // A relative redirect, so the browser follows with a GET and a refresh does not repeat the
        // backup.
        resp.sendRedirect("backup");
    }
}
