/*
 * Handles the restore form, which is posted with a backup file name. Without the restore parameter
 * it shows a confirmation page for that backup. With it, the backup is restored through
 * BackupService and the browser is sent to backup?restored. A name that is not in the backup
 * listing, or whose listing entry disappears between lookups, just redirects to backup.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletCleanup;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucketCleanup;

public class RestoreAction extends RequireAdminServletCleanup {
    private final BackupService backupService;
    private final TemplateRenderer renderer;

    @Inject
    public RestoreAction(RequireAdminServletDependencyBucketCleanup bucket, BackupService backupService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.backupService = backupService;
    }


    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        model.put("dateTool", new DateTool());
        renderer.render("templates/atlaskerb/backup/restore-uc.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        // Only the last path segment is kept, so the lookup is by plain name among the listed
        // backups.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));

        final Option<File> maybeBackupFile = backupService.getBackupFile(filenameInput);
        if (maybeBackupFile.isDefined()) {

            File backupFile = maybeBackupFile.get();

            // Unreadable files are still listed, so they get an error page here instead of
            // reaching the restore.
            if (!backupFile.canRead()) {
                model.put("unreadable", true);
                renderPage(resp, model);
                return;
            }

            // findBackup lists the directory again; a null result falls through to the final
            // redirect.
            final BackupInfo backup = backupService.findBackup(filenameInput);

            if (backup != null) {

                if (req.getParameter("restore") != null) {
                    // makeBackup only needs to be present; its value is not read.
                    backupService.restoreFromFile(backupFile, req.getParameter("makeBackup") != null);
                    resp.sendRedirect("backup?restored");
                } else {
                    final String pluginVersion = PluginKey.getVersion();
                    model.put("pluginVersion", pluginVersion);
                    // A running version containing -SNAPSHOT accepts any backup; others need an
                    // exact match. For example, 1.2.0 accepts a 1.2.0 backup but not a 1.1.0 one,
                    // while 1.3.0-SNAPSHOT accepts both.
                    boolean canRestore = pluginVersion.contains("-SNAPSHOT") || pluginVersion.equals(backup.getPluginVersion());
                    model.put("canRestore", canRestore);
                    model.put("backup", backup);
                    renderPage(resp, model);
                }
                return;
            }
        }

        resp.sendRedirect("backup");

    }

}
