/*
 * Serves the admin status page for the plugin's stored config version and runs or confirms config
 * updates. A GET renders the page from the update manager's current state. A POST runs
 * kssoUpdateManager.doUpdate or confirms a version change, collects the outcome in a map, and
 * renders the same page. buildModelAndRenderTemplate merges that map first and then adds defaults
 * with putIfAbsent, so POST outcomes take precedence. It also ensures a sibling snapshots
 * directory exists and reports its file permissions.
 */
package org.obredor.atlaskerb.update;

import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.update.data.UpdateResult;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigStatusServlet extends RequireAdminServlet {


    private static final Logger log = LoggerFactory.getLogger(ConfigStatusServlet.class);

    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;

    private final KssoUpdateManager kssoUpdateManager;

    @Inject
    public ConfigStatusServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket, KssoUpdateManager kssoUpdateManager) {
        super(requireAdminServletDependencyBucket);
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
        this.kssoUpdateManager = kssoUpdateManager;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // An empty map lets every status flag fall back to the values computed from the update
        // manager.
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only the exact action values "doUpdate" or "confirmVersionChange" trigger work. Any
        // other value just re-renders the page.
        final boolean doUpdate = StringUtils.equals("doUpdate", req.getParameter("action"));
        final boolean confirmVersionChange = StringUtils.equals("confirmVersionChange", req.getParameter("action"));

        final Map<String, Object> additionalData = new HashMap<>();

        // Read before the update runs, so "updatedFrom" holds the version that was saved
        // beforehand, or null if none was.
        final String savedVersion = kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull();

        if (doUpdate) {
            try {
                List<UpdateMessage> messages = List.ofAll(kssoUpdateManager.doUpdate());
                // Success needs every message to succeed. One failing message sends control to the
                // failure branches.
                if (messages.forAll(UpdateMessage::isSuccess)) {
                    additionalData.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().stringValue);
                    additionalData.put("updatedFrom", savedVersion);

                    // Results with equal config page URLs are treated as duplicates.
                    final List<? extends UpdateResult> updateResults = messages.flatMap(UpdateMessage::getUpdateResults).distinctBy(r -> r.getConfigPageUrl());
                    additionalData.put("updateSuccessResults", updateResults.toJavaList());

                } else if (messages.exists(msg -> msg.getResultCode() == KssoUpdateManager.ResultCode.VERSION_CHANGE_FAILURE)) {
                    additionalData.put("versionChangeFailure", true);
                } else {
                    // Only failing results inside failing messages are kept. Duplicates are
                    // collapsed by config page name, not by URL as on the success path.
                    final List<? extends UpdateResult> updateResults = messages
                            .filter(UpdateMessage::isFailure)
                            .flatMap(message -> message.getUpdateResults().filter(UpdateResult::isFailure))
                            .distinctBy(r -> r.getConfigPageName());

                    additionalData.put("updateFailedResults", updateResults.toJavaList());
                    additionalData.put("updateFailed", true);

                    // Stored as a vavr List, unlike the other result lists, which are converted
                    // with toJavaList.
                    additionalData.put("messagesWithPageUri",
                            messages.filter(UpdateMessage::isFailure)
                                    .filter(updateMessage -> StringUtils.isNotBlank(updateMessage.getConfigPageUri())));
                }

                // Messages "A" and "B" become "A, B". With no messages the fold yields the empty
                // string.
                additionalData.put("updateMessage", messages.map(UpdateMessage::getMessage).intersperse(", ").foldLeft("", String::concat));
            } catch (Exception e) {
                log.error("Encountered an unexpected error during update of Obredor SSO Configuration:", e);
                // Unexpected errors are logged and rethrown, so no page is rendered for this
                // request.
                throw new RuntimeException("Encountered an unexpected error during update of Obredor SSO Configuration. Please re-try and contact support if the issue persists.", e);
            }
        } else if (confirmVersionChange) {
            try {
                kerbConfManager.updateKssoVersionInConfig();
            } catch (Exception e) {
                // A failed confirmation is shown as a flag on the page rather than raised.
                additionalData.put("persistentVersionError", true);
            }
        }

        buildModelAndRenderTemplate(req, resp, additionalData);

    }

    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = newModel(req);

        final boolean isKssoUpdateNeeded = kssoUpdateManager.isKssoConfigUpdateNeeded();

        // Merged before the putIfAbsent defaults, so values set by a POST win over the computed
        // ones.
        model.putAll(additionalData);
        // The page is OK only when no update is needed, there is no bad version update and no
        // failures are recorded.
        model.putIfAbsent("updateOk", !isKssoUpdateNeeded && !kssoUpdateManager.hasBadVersionUpdate() && !kssoUpdateManager.hasUpdateFailures());

        model.putIfAbsent("needsUpdateOrUpdateFailed", isKssoUpdateNeeded || kssoUpdateManager.hasUpdateFailures());

        if (kssoUpdateManager.hasBadVersionUpdate()) {
            model.put("hasBadVersionUpdate", true);
            // The recommended version is looked up only when a bad version update exists.
            model.put("recommendedVersion", kssoUpdateManager.recommendedVersionOnBadUpdate().stringValue);
        }
        model.put("savedConfigVersion", kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull());

        model.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().stringValue);

        model.putIfAbsent("updateFailedResults",
                kssoUpdateManager.getUpdateFailures().distinctBy(r -> r.getConfigPageName()).asJava());
        model.putIfAbsent("updateFailed", kssoUpdateManager.hasUpdateFailures());

        kssoUpdateManager.getUpdateFailures().distinctBy((a, b) -> StringUtils.equals(a.getConfigPageName(), b.getConfigPageName()) ? 0 : 1);

        model.put("menuItem", "configStatus");
        final File homeDirectory = hostApp.getHomeDirectory();
        // For a home directory /data/app this yields /data/app_snapshots beside it.
        final File backupsDirectory = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_snapshots");
        // The result of mkdirs is ignored. The exists check below shows whether the directory is
        // actually there.
        backupsDirectory.mkdirs();
        model.put("backupDirectoryExists", backupsDirectory.exists());
        model.put("backupDirectoryReadable", backupsDirectory.canRead());
        model.put("backupDirectoryWritable", backupsDirectory.canWrite());
        model.put("backupDirectoryExecutable", backupsDirectory.canExecute());
        model.put("path", kerbConfManager.getHomeDirectoryResolver().getHomeDirectory().toPath());
        model.put("topMenu", "dashboard");
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/config-status.vm", model, resp.getWriter());
    }

}
