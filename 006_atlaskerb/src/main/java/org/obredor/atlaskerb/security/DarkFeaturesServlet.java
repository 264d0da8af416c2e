/*
 * Serves an admin page of hidden settings and saves changes posted from it. A GET builds a model
 * from the saved settings and the host application's Crowd directories, then renders it with a
 * Velocity template. A POST acts on one flagged change: LDAP filter encoding, the saved config
 * version, stored update failures or the legacy Kerberos switch. It then rewrites the Crowd type
 * of every listed directory and reports success or error through HttpUrlUtils. Both paths share
 * createModel, and the POST path uses it to get the directory list.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.CrowdUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkFeaturesServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(DarkFeaturesServlet.class);

    /**
     * Every collaborator comes from the dependency bucket, the same one handed to the parent
     * servlet.
     */
    @Inject
    public DarkFeaturesServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket, final @ComponentImport PluginAccessor pluginAccessor) {
        super(requireAdminServletDependencyBucket);
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = createModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/dark-features.vm", model, resp.getWriter());
    }

    @NotNull
    private Map<String, Object> createModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "dark-features");
        model.put("ldapFilterEncoding", kerbConfManager.isLdapFilterEncoding());
        // When no version has been saved, the empty optional falls through to the literal "<Not
        // set>". A saved version is shown as its string value.
        model.put("kssoConfigVersion", kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<Not set>"));
        model.put("contextPath", req.getContextPath());
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("useLegacyKerberos", kerbConfManager.isUseLegacyKerberos());
        model.put("hostappBaseUrlChanged", kerbConfManager.getHostappBaseUrlChanged().getOrElse("<not set>"));
        model.put("savedHostappBaseUrl", kerbConfManager.getSavedHostappBaseUrl().getOrElse("<not set>"));
        // Adds the directory list under "crowdDirectories", which saveCrowdDirectorySettings casts
        // back to a List of Directory.
        CrowdUtil.addCrowdDirectoriesToModel(model, hostApp);
        return model;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);
        try {
            // The branches are tested in order, so a request that flags more than one change acts
            // only on the first match.
            if (StringUtils.equals(req.getParameter("ldapFilterEncodingChanged"), "true")) {
                // This is checkbox semantics: any value, even empty, enables it, and a missing
                // parameter disables it.
                kerbConfManager.setLdapFilterEncoding(req.getParameter("ldapFilterEncoding") != null);
            } else if (StringUtils.equals(req.getParameter("kssoConfigVersionInputFieldEdited"), "true")) {
                // A blank or absent version field removes the saved version instead of storing an
                // empty one.
                if (StringUtils.isNotBlank(req.getParameter("kssoConfigVersion"))) {
                    kerbConfManager.setKssoConfigVersion(Version.of(req.getParameter("kssoConfigVersion")));
                } else {
                    kerbConfManager.darkFeatureRemoveKssoConfigVersion();
                }
            } else if (StringUtils.equals(req.getParameter("kssoUpdateFailuresRemovedClicked"), "true")) {
                log.debug("Removing update failures");
                kerbConfManager.removeUpdateFailures();
            } else if (StringUtils.equals(req.getParameter("useLegacyKerberosChanged"), "true")) {
                log.debug("Setting useLegacyKerberos to {}", req.getParameter("useLegacyKerberos") != null);
                kerbConfManager.setUseLegacyKerberos(req.getParameter("useLegacyKerberos") != null);
            }
            // This runs on every successful POST, whichever branch matched or none.
            saveCrowdDirectorySettings(req);
            HttpUrlUtils.sendSaveSuccess(resp);
        } catch (Exception e) {
            HttpUrlUtils.sendSaveError(resp, e);
            log.error("Problem saving settings", e);
        }
    }

    private void saveCrowdDirectorySettings(HttpServletRequest req) {
        Map<String, Object> model = createModel(req);
        List<Directory> crowdDirectories = (List<Directory>) model.get("crowdDirectories");
        for (Directory directory : crowdDirectories) {
            final ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
            final HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
            // Directory 10001 with crowdDirectoryToggle10001=on becomes ATLASSIAN_CROWD. Any other
            // value, or a missing parameter, sets JIRA_CROWD, so a form that leaves out a
            // directory's toggle switches it to JIRA_CROWD.
            attrs.put("crowdType", "on".equals(req.getParameter("crowdDirectoryToggle" + directory.getId())) ? CrowdUtil.CrowdType.ATLASSIAN_CROWD.toString() : CrowdUtil.CrowdType.JIRA_CROWD.toString());
            builder.setAttributes(attrs);
            hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
        }
    }
}
