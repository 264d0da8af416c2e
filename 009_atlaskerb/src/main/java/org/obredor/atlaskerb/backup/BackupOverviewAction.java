/*
 * Lists the existing backups and handles the delete and restore buttons for them. GET requests and
 * a failed delete both go through renderPage. It fills the model with the BackupService listing, a
 * DateTool, and the backups directory path, plus whether that directory exists and is readable.
 * Every other POST ends in a redirect: to restore-backup for a restore, and to backup otherwise.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServletCleanup;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucketCleanup;

public class BackupOverviewAction extends RequireAdminServletCleanup {
    private final BackupService backupService;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public BackupOverviewAction(RequireAdminServletDependencyBucketCleanup bucket, BackupService backupService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.backupService = backupService;
    }


    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        // RestoreAction redirects to backup?restored after a restore, which sets this parameter;
        // on other requests it is null.
        model.put("restored", req.getParameter("restored"));
        renderPage(resp, model);
    }

    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("backups", backupService.getBackups());
        model.put("dateTool", new DateTool());
        File backupsDirectory = backupService.getBackupsDirectory();
        // Creates the directory when absent, and the result of mkdirs is not used; the exists and
        // canRead values below show the state after that attempt.
        backupsDirectory.mkdirs();
        model.put("backupDirectory", backupsDirectory.getAbsolutePath());
        model.put("backupDirectoryExists", backupsDirectory.exists());
        model.put("backupDirectoryReadable", backupsDirectory.canRead());
        renderer.render("templates/atlaskerb/backup/backup-overview-uc.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> errors = new HashMap<>();

        // FilenameUtils.getName keeps only the part after the last separator, so ../x.zip becomes
        // x.zip and the lookup stays a plain name match in the listing; a null parameter stays
        // null and matches no backup.
        final String filenameInput = FilenameUtils.getName(req.getParameter("filename"));

        if (req.getParameter("delete") != null) {
            // Only files present in the backup listing can be deleted; a failed delete is
            // recorded as an error.
            final Option<File> maybeFile = backupService.getBackupFile(filenameInput);
            if (maybeFile.isDefined()) {
                if (!maybeFile.get().delete()) {
                    errors.put("deleteError", filenameInput);
                }
            }

        } else if (req.getParameter("restore") != null) {
            // The restore itself happens on the restore-backup page, which receives the file name.
            resp.sendRedirect("restore-backup?filename=" + URLEncoder.encode(String.valueOf(filenameInput), "UTF-8"));
            return;
        }
        // Reached after a delete or when neither button was sent; only a failed delete re-renders,
        // so a name missing from the listing just redirects.
        if (!errors.isEmpty()) {
            Map<String, Object> model = newModel(req);
            model.putAll(errors);
            renderPage(resp, model);

        } else {
            resp.sendRedirect("backup");
        }
    }

}
