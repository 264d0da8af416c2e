/*
 * Serves the snapshot administration page: GET renders the snapshot list from SnapshotService
 * along with facts about the snapshots directory. POST either deletes one snapshot or hands off to
 * the restore page. The posted filename is cut down to its last path segment and, for deletion,
 * must match a file that getSnapshots lists. Successful posts end in a redirect to the list, while
 * a failed delete re-renders the page with an error message.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Lists available snapshots.
 */
@Scanned
public class SnapshotsAction extends RequireAdminServlet {
    private final SnapshotService snapshotService;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SnapshotsAction(RequireAdminServletDependencyBucket bucket, SnapshotService snapshotService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.snapshotService = snapshotService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        model.put("restored", req.getParameter("restored")); // Show restored message.
        renderPage(resp, model);
    }

    /**
     * Shared by GET and by failed POSTs; it adds the menu keys, the snapshot list and the
     * directory state to whatever the caller already put in the model.
     */
    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "snapshots");
        model.put("displayName", applicationProperties.getDisplayName());
        // A zip that cannot be read is listed as unreadable.
        model.put("snapshots", snapshotService.getSnapshots());
        model.put("dateTool", new DateTool());
        File snapshotsDirectory = snapshotService.getSnapshotsDirectory();
        // Create directory if it doesn't exist, otherwise we can't check that we can access the directory.
        snapshotsDirectory.mkdirs();
        model.put("snapshotDirectory", snapshotsDirectory.getAbsolutePath());
        model.put("snapshotDirectoryExists", snapshotsDirectory.exists());
        model.put("snapshotDirectoryReadable", snapshotsDirectory.canRead());
        renderer.render("templates/atlaskerb/snapshots.vm", model, resp.getWriter());
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {


        Map<String, Object> errors = new HashMap<>();

        // getName keeps only the last segment, so ../other/x.zip becomes x.zip; a missing
        // parameter stays null, and String.valueOf turns that into the text null on the restore
        // redirect.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));
        if(req.getParameter("delete") != null) {
            // A name that isn't listed gives an empty Option and nothing is deleted, which still
            // ends in the redirect below.
            Option<File> maybeFile = snapshotService.getSnapshotFile(filenameInput);
            if(maybeFile.isDefined()) {
                if (!maybeFile.get().delete()) {
                    errors.put("error", "Could not delete snapshot " + filenameInput);
                }
            }
        } else if ( req.getParameter("restore") != null) {
            // Redirect to restore page
            resp.sendRedirect("restore-snapshot?filename="+URLEncoder.encode(String.valueOf(filenameInput), "UTF-8"));
            return;
        }

        // Failed deletes are the only errors collected; otherwise the browser is redirected back
        // to the list, so reloading it doesn't repeat the post.
        if (!errors.isEmpty()) {
            // Go back to form
            Map<String, Object> model = newModel(req);
            model.putAll(errors);
            renderPage(resp, model);
        } else {
            resp.sendRedirect("snapshots");
        }
    }

}
