/*
 * Serves the admin page that controls traditional (non-SSO) login. A GET either answers a group
 * search as JSON or renders the settings template from the current KerbConfManager state. A POST
 * writes the submitted form back and then redirects to the GET. Group rules are kept as either an
 * allow list or a disallow list, and the POST moves entries across when the mode changes. Each
 * active user directory also stores its own allowed flag as a directory attribute.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.IdpGroupsServlet;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the disable traditional login page
 */

@Scanned
public class DisableLoginAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public DisableLoginAction(RequireAdminServletDependencyBucket bucket, @ComponentImport PluginAccessor pluginAccessor) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // When a query parameter is present, the matching groups are written as JSON through
        // IdpGroupsServlet and no page is rendered.
        String query = req.getParameter("query");
        if (query != null) {
            IdpGroupsServlet.printGroupsAsJson(resp, query, userManager);
        } else {
            Map<String, Object> model = newModel(req);
            model.put("topMenu", "dashboard");
            model.put("menuItem", "disableLogin");
            model.put("traditionalLoginDisabled", kerbConfManager.isTraditionalLoginDisabled());
            model.put("traditionalLoginDisabledJSD", kerbConfManager.isTraditionalLoginDisabledJSD());
            model.put("isBasicAuthDisabled", kerbConfManager.isBasicAuthDisabled());
            String contextPath = req.getContextPath();
            model.put("contextPath", contextPath);
            model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("isJsdInstalled", kerbConfManager.isJsdInstalled());
            model.put("directories", userLookupService.getActiveUserDirectories());
            // The directory attribute key is passed to the template as a value, so the page reads
            // the same key that doPost writes on each directory.
            model.put("KSSO_TRADITIONAL_LOGIN_ALLOWED", "ksso.traditional.login.allowed");

            // allow and disallow lists are mutually exclusive
            if (kerbConfManager.getDisallowTraditionalLoginGroups().size() > 0) {
                // Disallow mode is shown whenever its list has entries; with both lists empty the
                // page falls back to allow mode.
                model.put("allowGroupsSelected", false);
                model.put("groups", kerbConfManager.getDisallowTraditionalLoginGroups());
            } else {
                model.put("allowGroupsSelected", true);
                model.put("groups", kerbConfManager.getAllowTraditionalLoginGroups());
            }

            StringBuilder sb = new StringBuilder();
            for (String path : kerbConfManager.getPreemptiveAuthExcludedPaths()) {
                sb.append(path).append("\n");
            }
            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/disableLogin.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Checkboxes are only submitted when ticked, so a null parameter means that setting is
        // off; all three flags are saved in one call.
        kerbConfManager.setTraditionalLoginDisabled(req.getParameter("traditionalLoginDisabled") != null, req.getParameter("isBasicAuthDisabled") != null, req.getParameter("traditionalLoginDisabledJSD") != null);
        // Only addGroup is trimmed; blank add or remove values are skipped, so an empty field
        // leaves both lists unchanged.
        String addGroup = StringUtils.trim(req.getParameter("addGroup"));
        String removeGroup = req.getParameter("removeGroup");
        // On switching to allow mode while the disallow list still has entries, whatever
        // emptyDisallowTraditionalLoginGroups returns becomes the allow list, before the add and
        // remove below are applied.
        if ("usersInGroupsSelected".equals(req.getParameter("usersInGroups"))) {
            if (kerbConfManager.getDisallowTraditionalLoginGroups().size() > 0) {
                kerbConfManager.setAllowTraditionalLoginGroups(kerbConfManager.emptyDisallowTraditionalLoginGroups());
            }
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addAllowTraditionalLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeAllowTraditionalLoginGroups(removeGroup);
            }
        } else {
            // Any other or missing usersInGroups value means disallow mode, and the same
            // carry-over runs in the opposite direction.
            if (kerbConfManager.getAllowTraditionalLoginGroups().size() > 0) {
                kerbConfManager.setDisallowTraditionalLoginGroups(kerbConfManager.emptyAllowTraditionalLoginGroups());
            }
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addDisallowTraditionalLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeDisallowTraditionalLoginGroups(removeGroup);
            }
        }

        // Every active directory is rewritten on each POST. The flag is true only when that
        // directory's checkbox sent "on", so an unticked or absent box stores false.
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton =
                    req.getParameter("traditionalLoginEnable" + directory.getId());

            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                // The attributes are copied into a new map, so the other entries are kept and only
                // the flag key is replaced in the rebuilt directory.
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                if ("on".equals(enableButton)) {
                    attrs.put("ksso.traditional.login.allowed", "true");
                } else {
                    attrs.put("ksso.traditional.login.allowed", "false");

                }
                builder.setAttributes(attrs);
                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
            } catch (UnsupportedOperationException u) {
                // A directory that rejects the update is logged and skipped, so the remaining
                // directories are still saved.
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC10", "Unable to update directory " + directory.getName()), u);
            }
        }
        // Redirecting after the POST returns the browser to the GET page, so a reload does not
        // resubmit the form.
        resp.sendRedirect("disableLogin");

    }

}
