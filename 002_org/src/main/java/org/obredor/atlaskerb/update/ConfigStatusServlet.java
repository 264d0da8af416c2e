/*
 * Serves the admin configuration-status page: GET renders it with the current update state, and
 * POST first runs the configuration update or confirms a version change, then renders the same
 * page. doPost collects its outcome in a map that buildModelAndRenderTemplate merges into the
 * model before adding defaults with putIfAbsent. Values set by the POST therefore win over the
 * state queried fresh from KssoUpdateManager. The page is always rendered as HTML from one
 * template.
 */
package org.obredor.atlaskerb.update;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;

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

@Scanned
public class ConfigStatusServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(ConfigStatusServlet.class);
    /**
     * The renderer and the config manager come from the shared admin dependency bucket; only the
     * update manager is injected separately.
     */
    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;
    private final KssoUpdateManager kssoUpdateManager;

    @Inject
    public ConfigStatusServlet(RequireAdminServletDependencyBucket bucket, KssoUpdateManager kssoUpdateManager) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.kssoUpdateManager = kssoUpdateManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // An empty map means every status value in the model comes from the defaults in
        // buildModelAndRenderTemplate.
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // The action parameter selects at most one branch; any other value, or none, just
        // re-renders the page.
        boolean doUpdate = StringUtils.equals("doUpdate", req.getParameter("action"));
        boolean confirmVersionChange = StringUtils.equals("confirmVersionChange", req.getParameter("action"));

        Map<String, Object> additionalData = new HashMap<>();

        // Read before the update runs so the page can show the version the update started from;
        // null when no version is saved.
        String savedVersion = kerbConfManager.getSavedKssoVersion().map(Version::stringValue).getOrNull();

        if (doUpdate) {
            try {
                List<UpdateMessage> messages = List.ofAll(kssoUpdateManager.doUpdate());

                // forAll is true on an empty list, so getting no messages back counts as success.
                if (messages.forAll(UpdateMessage::isSuccess)) {
                    additionalData.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().map(Version::stringValue).getOrNull());
                    additionalData.put("updatedFrom", savedVersion);
                    // Results of all messages are flattened and kept once per config page URL,
                    // first occurrence winning; results whose URL is null, such as
                    // UpdateActiveObjectsResult, share one key.
                    List<? extends UpdateResult> updateResults = messages.flatMap(UpdateMessage::getUpdateResults)
                            .distinctBy(r -> r.getConfigPageUrl());
                    additionalData.put("updateSuccessResults", updateResults.toJavaList());
                } else if (messages.exists(msg -> msg.getResultCode() == KssoUpdateManager.ResultCode.VERSION_CHANGE_FAILURE)) {
                    additionalData.put("versionChangeFailure", true);
                } else {
                    // Only failed results inside failed messages are kept, once per page name. If
                    // they hold none, updateFailed is false, and the default added later cannot
                    // replace it because the key is already set.
                    List<? extends UpdateResult> updateResults = messages.filter(UpdateMessage::isFailure)
                            .flatMap(message -> message.getUpdateResults()
                                    .filter(UpdateResult::isFailure))
                            .distinctBy(r -> r.getConfigPageName());
                    additionalData.put("updateFailedResults", updateResults.toJavaList());
                    additionalData.put("updateFailed", updateResults.size() > 0);
                }

                // Joins the messages with ", ", e.g. "[SUCCESS] a" and "[FAILURE] b" give
                // "[SUCCESS] a, [FAILURE] b"; no messages give "".
                additionalData.put("updateMessage", messages.map(UpdateMessage::getMessage).intersperse(", ").foldLeft("", String::concat));
            } catch (Exception e) {
                log.error("Encountered an unexpected error during update of Obredor SSO Configuration:", e);
                // Any exception is logged and rethrown, so no page is rendered for this request.
                throw new RuntimeException("Encountered an unexpected error during update of Obredor SSO Configuration. Please contact support.", e);
            }
        } else if (confirmVersionChange) {
            try {
                kerbConfManager.updateKssoVersionInConfig();
            } catch (Exception e) {
                // A failed version confirmation is shown on the page instead of being thrown.
                additionalData.put("persistentVersionError", true);
            }
        }

        buildModelAndRenderTemplate(req, resp, additionalData);
    }

    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = newModel(req);

        // Queried after the POST work, so the defaults reflect an update that has just run.
        boolean isKssoUpdateNeeded = kssoUpdateManager.isKssoConfigUpdateNeeded();

        // Added before the putIfAbsent defaults so values from doPost take precedence.
        model.putAll(additionalData);
        model.putIfAbsent("updateOk", (!isKssoUpdateNeeded && !kssoUpdateManager.hasUpdateFailures()));
        model.putIfAbsent("needsupdate", isKssoUpdateNeeded);
        model.putIfAbsent("updateFailedResults", kssoUpdateManager.getUpdateFailures()
                .distinctBy(r -> r.getConfigPageName())
                .asJava());
        model.putIfAbsent("updateFailed", kssoUpdateManager.hasUpdateFailures());

        // Put unconditionally, so additionalData cannot change the menu selection.
        model.put("menuItem", "configStatus");
        model.put("topMenu", "dashboard");

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/config-status.vm", model, resp.getWriter());
    }
}
