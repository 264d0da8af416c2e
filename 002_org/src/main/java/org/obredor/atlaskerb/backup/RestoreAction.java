/*
 * Handles restore requests for one named backup file, through POST only. The submitted filename is
 * reduced to its base name and resolved by BackupService. An unreadable file renders the restore
 * page with an "unreadable" flag. A file with backup info either restores at once, when "restore"
 * is present, or renders a confirmation page with version details. A missing file or unknown
 * backup sends the user back to the backup page.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class RestoreAction extends RequireAdminServlet {

    private final BackupService backupService;
    private final TemplateRenderer renderer;

    @Inject
    public RestoreAction(RequireAdminServletDependencyBucket bucket,
                         BackupService backupService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.backupService = backupService;
    }


    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "backup");
        // The template uses this helper to format dates.
        model.put("dateTool", new DateTool());


        renderer.render("templates/atlaskerb/backup/restore.vm", model, resp.getWriter());
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String,Object> model = newModel(req);

        // getName drops any directory part, so "dir/sub/b1.zip" becomes "b1.zip", and only a bare
        // name reaches the lookups below.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));

        Option<File> maybeBackupFile = backupService.getBackupFile(filenameInput);
        if(maybeBackupFile.isDefined()) {
            File backupFile = maybeBackupFile.get();
            if(!backupFile.canRead()) {
                model.put("unreadable", true);
                renderPage(resp, model);
                return;
            } else {
                // The file lookup alone is not enough, because rendering or restoring also needs
                // the backup's metadata; null here falls through to the redirect.
                BackupInfo backup = backupService.findBackup(filenameInput);
                if (backup != null) {

                    if (req.getParameter("restore") != null) {
                        // Only the presence of "makeBackup" matters, not its value; it chooses
                        // whether the service makes a backup before restoring.
                        backupService.restoreFromFile(backupFile, req.getParameter("makeBackup")!=null);
                        resp.sendRedirect("backup?restored");
                        return;
                    }

                    String pluginVersion = PluginKey.getVersion();
                    model.put("pluginVersion", pluginVersion);
                    // A restore is allowed on snapshot builds, or when the versions match exactly:
                    // running "1.4.0" with a backup from "1.4.0" gives true, and from "1.3.0"
                    // gives false.
                    boolean canRestore = pluginVersion.contains("-SNAPSHOT") || pluginVersion.equals(backup.getPluginVersion());
                    model.put("canRestore", canRestore);
                    model.put("backup", backup);
                    renderPage(resp, model);
                    return;
                }
            }
        }

        // This is reached when no file is defined or no backup info was found.
        resp.sendRedirect( "backup");

    }

}
