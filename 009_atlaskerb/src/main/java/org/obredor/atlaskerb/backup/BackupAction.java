/*
 * Serves the page for starting a new backup: a GET renders the backup-uc template, and a POST asks
 * BackupService for a backup and then redirects.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServletCleanup;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucketCleanup;

public class BackupAction extends RequireAdminServletCleanup {
    private final BackupService backupService;
    private final TemplateRenderer renderer;

    @Inject
    public BackupAction(RequireAdminServletDependencyBucketCleanup bucket, BackupService backupService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.backupService = backupService;
    }


    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        renderPage(resp, model);
    }

    /**
     * The menu keys are put after whatever newModel supplied, so they replace any earlier values
     * under the same keys.
     */
    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        renderer.render("templates/atlaskerb/backup/backup-uc.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A POST without the create parameter makes no backup but still redirects; the description
        // parameter is passed as given, which is null when it is absent.
        if (req.getParameter("create") != null) {
            backupService.createBackup(req.getParameter("description"));
        }

        // Both branches end in this redirect, so reloading the result page does not send the form
        // again.
        resp.sendRedirect("backup");

    }

}
