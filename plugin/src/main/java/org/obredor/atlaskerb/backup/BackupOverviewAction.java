/*
 * Serves a page that lists backups and reports on the backups directory, and handles form posts
 * that delete chosen backup files. GET and the POST error path both build a model with newModel
 * and pass it to renderPage. renderPage adds the menu, backup list and directory details, then
 * renders the template. A POST that records no delete error ends with a redirect to "backup"
 * rather than rendering.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class BackupOverviewAction extends RequireAdminServlet {
    private final BackupService backupService;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public BackupOverviewAction(RequireAdminServletDependencyBucket dependencyBucket,
                                BackupService backupService) {
        super(dependencyBucket);
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
        this.backupService = backupService;
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {
        Map<String, Object> model = newModel(req);

        // The parameter is passed to the template as it arrives, so the template sees whatever
        // value the request carried.
        model.put("restored", req.getParameter("restored"));

        renderPage(resp, model);
    }

    /**
     * Caller entries are added first, so any caller key with the same name as one set here is
     * overwritten.
     */
    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        // menus
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("backups", backupService.getBackups());
        model.put("dateTool", new DateTool());

        File backupsDirectory = backupService.getBackupsDirectory();
        // Creating the directory and any missing parents comes before the checks below, so they
        // describe it after that attempt. The mkdirs result is ignored, and a failure shows up as
        // backupDirectoryExists being false.
        backupsDirectory.mkdirs();

        model.put("backupDirectory", backupsDirectory.getAbsolutePath());
        model.put("backupDirectoryExists", backupsDirectory.exists());
        model.put("backupDirectoryReadable", backupsDirectory.canRead());
        model.put("backupDirectoryWritable", backupsDirectory.canWrite());
        model.put("backupDirectoryExecutable", backupsDirectory.canExecute());
        model.put("backupDirectoryParent", backupsDirectory.getParent());

        renderer.render("templates/atlaskerb/backup/backup-overview.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {
        Map<String, Object> errors = new HashMap<String, Object>();

        // Only posts carrying a "delete" parameter delete anything; any other post just redirects.
        if (req.getParameter("delete") != null) {
            String[] deleteFiles = req.getParameterValues("deleteFiles");

            if (deleteFiles != null) {
                for (String deleteFile : deleteFiles) {
                    // Any path prefix is stripped before lookup, so "../x/a.zip" becomes "a.zip".
                    String filenameInput = FilenameUtils.getName(deleteFile);

                    Option<File> maybeFile = backupService.getBackupFile(filenameInput);
                    // Names the service does not resolve are skipped silently, and a failed delete
                    // is recorded as an error.
                    if (maybeFile.isDefined()) {
                        if (!maybeFile.get().delete()) {
                            // A single key holds the error, so with several failures only the last
                            // failed name reaches the page.
                            errors.put("deleteError", filenameInput);
                        }
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            Map<String, Object> model = newModel(req);
            model.putAll(errors);
            renderPage(resp, model);
        } else {
            resp.sendRedirect("backup");
        }
    }
}
