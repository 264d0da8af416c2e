/*
 * Handles the admin form post for restoring a configuration backup chosen by file name. The same
 * post first renders a confirmation page, and only carries out the restore when a "restore"
 * parameter is present. On the first pass the backup file and its recorded info are looked up
 * through BackupService, and the page shows whether this plugin version may restore it. On the
 * second pass the ticked config subsets are passed to BackupService, which restores from the file.
 * Unknown backups and failed lookups end in a redirect back to the backup list.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.config.ConfigNameSpaces.ConfigSubset;

public class RestoreBackupAction extends RequireAdminServlet {

    private final BackupService backupService;
    private final TemplateRenderer renderer;

    @Inject
    public RestoreBackupAction(RequireAdminServletDependencyBucket bucket, BackupService backupService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.backupService = backupService;
    }

    /**
     * Adds the entries that every restore page needs to the caller's model, then writes the
     * restore template to the response; the model must therefore accept new entries.
     */
    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("configOptions", ConfigSubset.getValues());
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        model.put("dateTool", new DateTool());
        renderer.render("templates/atlaskerb/backup/restore.vm", model, resp.getWriter());
    }

    /**
     * The whole flow runs on POST: one request shows the confirmation and a second request,
     * carrying "restore", acts on it.
     */
    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        // Keeps only the last name component of the submitted value, so "dir/x.zip" becomes
        // "x.zip" and the lookup cannot point at a path outside the backup folder's naming.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));

        final Option<File> maybeBackupFile = backupService.getBackupFile(filenameInput);
        if (maybeBackupFile.isDefined()) {
            final File backupFile = maybeBackupFile.get();

            // An existing but unreadable file stops here with an "unreadable" flag, before any
            // backup info is read from it.
            if (!backupFile.canRead()) {
                model.put("unreadable", true);
                renderPage(resp, model);
                return;
            }

            // A null result means the file is not a known backup, and control falls through to the
            // redirect at the end.
            BackupInfo backup = backupService.findBackup(filenameInput);
            if (backup != null) {
                final String doRestore = req.getParameter("restore");
                if (doRestore != null) {
                    // A subset is selected when a request parameter named by its key is present,
                    // whatever its value; unticked checkboxes send nothing, so they stay out of
                    // the set.
                    final HashSet<ConfigSubset> configOptions = new HashSet<>();
                    for (ConfigSubset option : ConfigSubset.values()) {
                        if (req.getParameter(option.key) != null) {
                            configOptions.add(option);
                        }
                    }
                    // Whether a fresh backup is taken first depends only on whether "makeBackup"
                    // was sent.
                    backupService.restoreFromFile(backupFile, req.getParameter("makeBackup") != null, configOptions);
                    resp.sendRedirect("backup?restored");
                } else {
                    String pluginVersion = PluginKey.getVersion();
                    model.put("pluginVersion", pluginVersion);
                    // Restore is offered only when versions match exactly or this build is a
                    // snapshot; for example, a running "2.0.0" with a backup from "1.9.0" gives
                    // false, while "2.1.0-SNAPSHOT" gives true for any backup.
                    boolean canRestore = pluginVersion.contains("-SNAPSHOT")
                            || pluginVersion.equals(backup.getPluginVersion());
                    model.put("canRestore", canRestore);
                    model.put("backup", backup);
                    renderPage(resp, model);
                }
                return;
            }
        }

        // Reached when no file matches the name or no backup info was found.
        resp.sendRedirect("backup");
    }

}
