/*
 * Admin page that turns the ksso.default.groups.enabled attribute on or off for each active user
 * directory. GET renders the directories, the attribute key and the menu markers into the
 * template. POST walks the active directories, skipping Crowd and internal ones, rebuilds each
 * from a copy of its attributes with the flag set, and saves it through the host application's
 * Crowd directory service. If updating one directory fails, the error is logged and the loop moves
 * on to the next.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGroupsFromLdapAction extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    /**
     * This directory attribute key is written on POST. It is also passed to the template under the
     * same name, so the page reads the same key.
     */
    public static final String DEFAULT_GROUPS_STRING = "ksso.default.groups.enabled";
    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(getClass());

    public DefaultGroupsFromLdapAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "defaultGroupsFromLdap");

        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("directories", userLookupService.getVelocityCompatibleActiveUserDirectories());

        model.put("DEFAULT_GROUPS_STRING", DEFAULT_GROUPS_STRING);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/defaultGroupsFromLdap.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            // Crowd and internal directories are left untouched and never receive the attribute.
            if (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.INTERNAL) {
                continue;
            }

            // The checkbox field name carries the directory id, for example defaultGroupsEnable42
            // for directory 42.
            String enableButton = req.getParameter("defaultGroupsEnable" + directory.getId());
            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);

                // The attributes are copied into a new map, so the write goes to the copy, and the
                // copy is then handed to the builder.
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                // True needs both the checkbox set to "on" and a non-blank autoAddGroups
                // attribute. A checked box on a directory without autoAddGroups, or any unchecked
                // box, stores false, so every processed directory is rewritten on each POST.
                if ("on".equals(enableButton) && StringUtils.isNotBlank(directory.getAttributes().get("autoAddGroups"))) {
                    attrs.put(DEFAULT_GROUPS_STRING, "true");
                } else {
                    attrs.put(DEFAULT_GROUPS_STRING, "false");
                }
                builder.setAttributes(attrs);

                hostApp.getCrowdDirectoryService()
                        .updateDirectory(builder.toDirectory());
            } catch (UnsupportedOperationException u) {
                log.error("Unable to update directory " + directory.getName(), u);
            }
        }
        resp.sendRedirect("defaultGroupsFromLdap");
    }

}
