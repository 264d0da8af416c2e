/*
 * Serves the admin page that shows and drives the SSO configuration update status. GET renders
 * with defaults only. POST with action "doUpdate" runs the update manager and records its outcome
 * in a map, and "confirmVersionChange" writes the version into the config. Both paths then go
 * through buildModelAndRenderTemplate, which puts the POST data first so its keys override the
 * defaults computed from the update manager. An exception from doUpdate is rethrown instead of
 * rendering the page.
 */
package org.obredor.atlaskerb.update;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.List;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletCleanup;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucketCleanup;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.update.data.UpdateResult;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigStatusServlet extends RequireAdminServletCleanup {
    private static final Logger log = LoggerFactory.getLogger(ConfigStatusServlet.class);
    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;
    private final KssoUpdateManagerCleanup kssoUpdateManager;

    @Inject
    public ConfigStatusServlet(RequireAdminServletDependencyBucketCleanup bucket, KssoUpdateManagerCleanup kssoUpdateManager) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.kssoUpdateManager = kssoUpdateManager;
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A missing or unknown action leaves both flags false, so the POST just re-renders as a
        // GET would.
        boolean doUpdate = StringUtils.equals("doUpdate", req.getParameter("action"));
        boolean confirmVersionChange = StringUtils.equals("confirmVersionChange", req.getParameter("action"));
        Map<String, Object> additionalData = new HashMap<>();
        // Read before doUpdate runs, so "updatedFrom" holds the version saved at that point. It is
        // null when no version is saved.
        String savedVersion = kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull();

        if (doUpdate) {
            try {
                List<UpdateMessage> messages = List.ofAll(kssoUpdateManager.doUpdate());

                // The three outcomes are checked in order: all succeeded, then any version-change
                // failure, then a generic failure. forAll is true on an empty list, so an update
                // that returns no messages counts as a success.
                if (messages.forAll(UpdateMessage::isSuccess)) {
                    additionalData.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().map(Version::stringValue).getOrNull());
                    additionalData.put("updatedFrom", savedVersion);
                    // Deduplicated by config page URL. For example, two messages that both report
                    // the page "/a" yield one entry.
                    List<? extends UpdateResult> updateResults = messages
                            .flatMap(UpdateMessage::getUpdateResults)
                            .distinctBy(UpdateResult::getConfigPageUrl);
                    additionalData.put("updateSuccessResults", updateResults.toJavaList());
                } else if (messages.exists((UpdateMessage msg) -> msg.getResultCode() == ResultCode.VERSION_CHANGE_FAILURE)) {
                    additionalData.put("versionChangeFailure", true);
                } else {
                    // Keeps only the failed results of failed messages, one per page name. If none
                    // remain, updateFailed is stored as false, and because that key is now
                    // present, the default in buildModelAndRenderTemplate will not replace it.
                    List<? extends UpdateResult> updateResults = messages
                            .filter(UpdateMessage::isFailure)
                            .flatMap((UpdateMessage message) -> message.getUpdateResults().filter(UpdateResult::isFailure))
                            .distinctBy(UpdateResult::getConfigPageName);
                    additionalData.put("updateFailedResults", updateResults.toJavaList());
                    additionalData.put("updateFailed", updateResults.size() > 0);
                    // This value stays a vavr List, unlike the entries above that are converted
                    // with toJavaList.
                    additionalData.put("messagesWithPageUri", messages.filter(UpdateMessage::isFailure).filter((UpdateMessage updateMessage) -> StringUtils.isNotBlank(updateMessage.getConfigPageUri())));
                }

                // Joins all messages with ", ". For example, "A" and "B" become "A, B", and an
                // empty list gives "".
                additionalData.put("updateMessage", messages.map(UpdateMessage::getMessage).intersperse(", ").foldLeft("", String::concat));
            } catch (Exception e) {
                log.error("Encountered an unexpected error during update of Obredor SSO Configuration:", e);
                // Rethrowing means this request renders no page.
                throw new RuntimeException("Encountered an unexpected error during update of Obredor SSO Configuration. Please re-try and contact support if the issue persists.", e);
            }
        } else if (confirmVersionChange) {
            try {
                kerbConfManager.updateKssoVersionInConfig();
            } catch (Exception e) {
                // The failure is turned into a flag without logging, and the page still renders.
                additionalData.put("persistentVersionError", true);
            }
        }

        buildModelAndRenderTemplate(req, resp, additionalData);
    }

    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> additionalData) throws IOException {
        // Checks whether the application home directory is writable. applicationProperties is
        // inherited from the superclass.
        boolean writable = Files.isWritable(applicationProperties.getHomeDirectory().toPath());
        Map<String, Object> model = newModel(req);
        boolean isKssoUpdateNeeded = kssoUpdateManager.isKssoConfigUpdateNeeded();

        // putAll must come before the putIfAbsent calls so that keys set by the POST win over the
        // manager-derived defaults.
        model.putAll(additionalData);
        model.putIfAbsent("updateOk", !isKssoUpdateNeeded && !kssoUpdateManager.hasUpdateFailures());
        model.putIfAbsent("needsUpdateOrUpdateFailed", isKssoUpdateNeeded || kssoUpdateManager.hasUpdateFailures());
        model.putIfAbsent("updateFailedResults", kssoUpdateManager.getUpdateFailures().distinctBy(UpdateResult::getConfigPageName).asJava());
        model.putIfAbsent("updateFailed", kssoUpdateManager.hasUpdateFailures());

        kssoUpdateManager.getUpdateFailures().distinctBy((UpdateResult x, UpdateResult y) -> StringUtils.equals(x.getConfigPageName(), y.getConfigPageName()) ? 0 : 1);

        // These keys use put, so they override any additional data with the same name.
        model.put("menuItem", "configStatus");
        model.put("isWritable", writable);
        model.put("path", kerbConfManager.getHomeDirectoryResolver().getHomeDirectory().toPath());
        model.put("topMenu", "dashboard");

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/config-status-uc.vm", model, resp.getWriter());
    }
}
