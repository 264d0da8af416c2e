/*
 * Handles a POST that either shows a confirmation page for restoring one snapshot file or carries
 * out the restore. The submitted filename is cut to its last path component, resolved to a file by
 * SnapshotService, checked for readability and matched to snapshot metadata. If the file or the
 * metadata can't be found, the request redirects to the snapshots list. The restore runs only when
 * a "restore" parameter is present; otherwise the page reports whether the snapshot's plugin
 * version allows a restore.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

@Scanned
public class RestoreSnapshotAction extends RequireAdminServlet {

    private final SnapshotService snapshotService;
    private final TemplateRenderer renderer;

    @Inject
    public RestoreSnapshotAction(RequireAdminServletDependencyBucket dependencyBucket,
                                 SnapshotService snapshotService) {
        super(dependencyBucket);
        this.renderer = dependencyBucket.getTemplateRenderer();

        this.snapshotService = snapshotService;
    }

    /**
     * Adds the navigation keys and a date helper to the model before rendering, so every branch
     * that shows this page passes them.
     */
    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "snapshots");
        model.put("dateTool", new DateTool());
        renderer.render("templates/atlaskerb/restore-snapshot.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        // Directory parts are dropped, so "../x/a.zip" becomes "a.zip" before lookup.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));
        Option<File> maybeSnapshotFile = snapshotService.getSnapshotFile(filenameInput);
        if (maybeSnapshotFile.isDefined()) {
            File snapshotFile = maybeSnapshotFile.get();
            // An unreadable file still renders the page, with a flag, instead of redirecting.
            if (!snapshotFile.canRead()) {
                model.put("unreadable", true);
                renderPage(resp, model);
            } else {
                SnapshotInfo snapshot = snapshotService.findSnapshot(filenameInput);
                if (snapshot != null) {
                    if (req.getParameter("restore") != null) {
                        // Any value of "makeSnapshot", even empty, asks for a snapshot to be taken
                        // before restoring.
                        snapshotService.restoreFromFile(snapshotFile, req.getParameter("makeSnapshot") != null);
                        resp.sendRedirect("snapshots?restored");
                    } else {
                        String pluginVersion = PluginKey.getVersion();
                        model.put("pluginVersion", pluginVersion);
                        // A "1.2-SNAPSHOT" plugin can restore anything; a "1.2" plugin can restore
                        // only snapshots recorded with "1.2".
                        boolean canRestore = pluginVersion.contains("-SNAPSHOT") || pluginVersion.equals(snapshot.getPluginVersion());
                        model.put("canRestore", canRestore);
                        model.put("snapshot", snapshot);
                        renderPage(resp, model);
                    }
                } else {
                    resp.sendRedirect("snapshots");

                }
            }
        } else {
            resp.sendRedirect("snapshots");
        }
    }
}
