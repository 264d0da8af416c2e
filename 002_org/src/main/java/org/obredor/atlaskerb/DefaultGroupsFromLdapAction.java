/*
 * Admin page that switches the ksso.default.groups.enabled attribute on each active external user
 * directory. GET lists the active directories and passes the attribute name to the template. POST
 * walks the same list and rebuilds each eligible directory with the updated attribute through
 * ImmutableDirectory. It saves each one through the host application's Crowd directory service and
 * then redirects back to the GET view.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class DefaultGroupsFromLdapAction extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    /**
     * Directory attribute key that doPost writes and that is exposed to the template under the
     * same name.
     */
    protected static final String DEFAULT_GROUPS_STRING = "ksso.default.groups.enabled";
    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(getClass());

    public DefaultGroupsFromLdapAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        userLookupService = bucket.getUserLookupService();
        hostApp = bucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "defaultGroupsFromLdap");
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("directories", userLookupService.getActiveUserDirectories());
        model.put("DEFAULT_GROUPS_STRING", DEFAULT_GROUPS_STRING);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/defaultGroupsFromLdap.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            // Crowd and internal directories are skipped, so their attributes are never changed
            // here. Every other active directory is rewritten on each POST, whether or not its
            // checkbox changed.
            if (directory.getType() != DirectoryType.CROWD && directory.getType() != DirectoryType.INTERNAL) {
                // Checkbox parameters are named per directory id, e.g. defaultGroupsEnable10000. A
                // browser does not send an unchecked box, so the value is null and the branch
                // below writes false.
                String enableButton = req.getParameter("defaultGroupsEnable" + directory.getId());

                try {
                    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                    // The attributes are copied into a new map, so the change reaches the
                    // directory service only through the builder.
                    HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());

                    // The flag becomes true only when the box is checked and the directory has a
                    // non-blank autoAddGroups attribute. A checked box with autoAddGroups blank or
                    // missing still stores false.
                    if ("on".equals(enableButton) && StringUtils.isNotBlank(directory.getAttributes().get("autoAddGroups")) ) {
                        attrs.put(DEFAULT_GROUPS_STRING, "true");
                    } else {
                        attrs.put(DEFAULT_GROUPS_STRING, "false");
                    }
                    builder.setAttributes(attrs);
                    hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
                } catch (UnsupportedOperationException u) {
                    // The failure is logged for this directory only, and the loop carries on with
                    // the remaining ones.
                    log.error("Unable to update directory " + directory.getName(), u);
                }
            }
        }

        resp.sendRedirect("defaultGroupsFromLdap");
    }
}
