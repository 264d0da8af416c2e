/*
 * Admin page that reports whether the saved configuration version matches the running one, and
 * lets an admin run the upgrade, confirm a version change or reset the saved version. GET renders
 * from current state only. POST acts on the "action" parameter, runs at most one operation,
 * collects its outcome in a map, then renders the same template. buildModelAndRenderTemplate puts
 * those outcome values in first and fills several status keys with putIfAbsent, so a POST outcome
 * overrides the recomputed state for those keys. Keys set with put are recomputed on every render.
 */
package org.obredor.atlaskerb.upgrade;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.List;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.obredor.atlaskerb.upgrade.data.UpgradeResult;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigStatusServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(ConfigStatusServlet.class);
    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;
    private final KssoUpgradeManager kssoUpgradeManager;

    @Inject
    public ConfigStatusServlet(RequireAdminServletDependencyBucket bucket,
                               KssoUpgradeManager kssoUpgradeManager) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.kssoUpgradeManager = kssoUpgradeManager;
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        buildModelAndRenderTemplate(req, resp, new HashMap<>());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A missing or unknown action changes nothing and just re-renders the page.
        boolean doUpdate = StringUtils.equals("doUpgrade", req.getParameter("action"));
        boolean confirmVersionChange = StringUtils.equals("confirmVersionChange", req.getParameter("action"));
        Map<String, Object> additionalData = new HashMap<>();
        // Read before any upgrade runs, so "updatedFrom" shows the version the upgrade started
        // from, or null when none was saved.
        String savedVersion = kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull();
        if (doUpdate) {
            try {
                List<UpgradeMessage> messages = List.ofAll(kssoUpgradeManager.doUpgrade());
                // forAll is true on an empty list, so an upgrade that returns no messages is shown
                // as a success with no results.
                if (messages.forAll(UpgradeMessage::isSuccess)) {
                    additionalData.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().stringValue);
                    additionalData.put("updatedFrom", savedVersion);
                    List<? extends UpgradeResult> updateResults = messages.flatMap(UpgradeMessage::getUpdateResults)
                            .distinctBy(UpgradeResult::getConfigPageUrl);
                    additionalData.put("updateSuccessResults", updateResults.toJavaList());
                } else if (messages.exists(msg -> msg.getResultCode() == KssoUpgradeManager.ResultCode.VERSION_CHANGE_FAILURE)) {
                    additionalData.put("versionChangeFailure", true);
                } else {
                    // Takes only failing results of failing messages, one per page name.
                    List<? extends UpgradeResult> updateResults = messages.filter(UpgradeMessage::isFailure)
                            .flatMap(message -> message.getUpdateResults().filter(UpgradeResult::isFailure))
                            .distinctBy(UpgradeResult::getConfigPageName);
                    additionalData.put("upgradeFailedResults", updateResults.toJavaList());
                    additionalData.put("upgradeFailed", true);
                    additionalData.put("messagesWithPageUri", messages.filter(UpgradeMessage::isFailure).filter(updateMessage -> StringUtils.isNotBlank(updateMessage.getConfigPageUri())));
                }
                // Joins all messages with ", ", for example ["a", "b"] gives "a, b" and no
                // messages give "".
                additionalData.put("updateMessage", messages.map(UpgradeMessage::getMessage).intersperse(", ").foldLeft("", String::concat));
            } catch (Exception e) {
                log.error("Encountered an unexpected error during upgrade of Obredor SSO Configuration:", e);
                throw new RuntimeException("Encountered an unexpected error during upgrade of Obredor SSO Configuration. Please re-try and contact support if the issue persists.", e);
            }
        } else if (confirmVersionChange) {
            try {
                kerbConfManager.upgradeKssoVersionInConfig();
            } catch (Exception e) {
                additionalData.put("persistentVersionError", true);
            }
        } else if ("resetConfigVersion".equals(req.getParameter("action"))) {
            // Marks the saved version as the running one without running any upgrade steps.
            kerbConfManager.setKssoConfigVersion(KerbConfManager.getRunningKssoVersion());
        }
        buildModelAndRenderTemplate(req, resp, additionalData);
    }

    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> additionalData) throws IOException {
        Map<String, Object> model = newModel(req);
        boolean isConfigUpgradeNeeded = kssoUpgradeManager.isKssoConfigUpgradeNeeded();
        model.putAll(additionalData);

        // putIfAbsent keeps values a POST already placed. For example, after a failed upgrade,
        // "upgradeFailed" stays true from the POST.
        model.putIfAbsent("updateOk", !isConfigUpgradeNeeded && !kssoUpgradeManager.hasBadVersionUpgrade() && !kssoUpgradeManager.hasUpgradeFailures());
        model.putIfAbsent("needsUpgradeOrUpgradeFailed", isConfigUpgradeNeeded || kssoUpgradeManager.hasUpgradeFailures());
        if (kssoUpgradeManager.hasBadVersionUpgrade()) {
            model.put("hasBadVersionUpgrade", true);
            model.put("recommendedVersion", kssoUpgradeManager.recommendedVersionOnBadUpgrade().stringValue);
        }
        model.put("isBreakingVersionDowngrade", kssoUpgradeManager.isBreakingVersionDowngrade());
        model.put("savedConfigVersion", kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrNull());
        model.put("runningKssoVersion", KerbConfManager.getRunningKssoVersion().stringValue);
        model.putIfAbsent("upgradeFailedResults", kssoUpgradeManager.getUpgradeFailures().distinctBy(UpgradeResult::getConfigPageName).asJava());
        model.putIfAbsent("upgradeFailed", kssoUpgradeManager.hasUpgradeFailures());
        kssoUpgradeManager.getUpgradeFailures().distinctBy((a, b) -> StringUtils.equals(a.getConfigPageName(), b.getConfigPageName()) ? 0 : 1);

        model.put("menuItem", "configStatus");
        File homeDirectory = hostApp.getHomeDirectory();
        // The snapshot directory sits beside the home directory, for example home "/data/app"
        // gives "/data/app_snapshots". It is created on each render if missing, and the flags
        // below report its resulting state.
        File backupsDirectory = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_snapshots");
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
