/*
 * Admin page for Kerberos login restrictions: a global on/off switch, one group list used as
 * either an allow list or a disallow list, and a per-directory ksso.kerberos.login.allowed
 * attribute. GET either answers a group search as JSON or renders disable.vm. POST applies the
 * switch, updates the group lists through KerbConfManager, rewrites every active directory's
 * attribute and redirects back to the GET view. userManager, userLookupService and hostApp are not
 * declared here and are inherited from RequireAdminServlet.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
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

@Scanned
public class DisableKerberosAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public DisableKerberosAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        kerbConfManager = bucket.getKerbConfManager();
        renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String query = req.getParameter("query");

        // When a query parameter is present, the request is a group search, and its JSON output is
        // written by IdpGroupsServlet.printGroupsAsJson instead of the page.
        if (query != null) {
            IdpGroupsServlet.printGroupsAsJson(resp, query, userManager);
        } else {

            Map<String, Object> model = newModel(req);
            model.put("topMenu", "Kerberos");
            model.put("menuItem", "disable");
            // The template receives the inverse of the enabled flag, matching the disable
            // checkbox.
            model.put("disable", !kerbConfManager.isKerberosEnabled());
            model.put("directories", userLookupService.getActiveUserDirectories());
            model.put("KSSO_KERBEROS_LOGIN_ALLOWED", "ksso.kerberos.login.allowed");
            // A non-empty disallow list means the page shows disallow mode with those groups.
            // Otherwise it shows allow mode with the allow list, which may be empty.
            if (kerbConfManager.getDisallowKerberosLoginGroups().size() > 0) {
                model.put("allowGroupsSelected", false);
                model.put("groups", kerbConfManager.getDisallowKerberosLoginGroups());
            } else {
                model.put("allowGroupsSelected", true);
                model.put("groups", kerbConfManager.getAllowKerberosLoginGroups());
            }
            if (kerbConfManager.getDisallowKerberosLoginGroups().size() > 0) {
                model.put("allowGroupsSelected", false);
                model.put("groups", kerbConfManager.getDisallowKerberosLoginGroups());
            } else {
                model.put("allowGroupsSelected", true);
                model.put("groups", kerbConfManager.getAllowKerberosLoginGroups());
            }
            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/disable.vm", model, resp.getWriter());
        }
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Kerberos stays enabled only when the disable checkbox is absent from the form. A checked
        // box sends the parameter and turns Kerberos off.
        kerbConfManager.setKerberosEnabled(req.getParameter("disable") == null);

        // addGroup is trimmed before its blank check, while removeGroup is passed on exactly as
        // sent.
        String addGroup = StringUtils.trim(req.getParameter("addGroup"));
        String removeGroup = req.getParameter("removeGroup");
        // Any usersInGroups value other than usersInGroupsSelected, including no value at all,
        // selects disallow mode.
        if ("usersInGroupsSelected".equals(req.getParameter("usersInGroups"))) {
            // When switching to allow mode while a disallow list exists, the allow list is set
            // from the result of emptyDisallowKerberosLoginGroups. This happens before the add and
            // remove below, so they act on the list for the chosen mode.
            if (kerbConfManager.getDisallowKerberosLoginGroups().size() > 0) {
                kerbConfManager.setAllowKerberosLoginGroups(kerbConfManager.emptyDisallowKerberosLoginGroups());
            }
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addAllowKerberosLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeAllowKerberosLoginGroups(removeGroup);
            }
        } else {
            // Mirror of the allow branch: a non-empty allow list is handed to the disallow list
            // through emptyAllowKerberosLoginGroups before any add or remove.
            if (kerbConfManager.getAllowKerberosLoginGroups().size() > 0) {
                kerbConfManager.setDisallowKerberosLoginGroups(kerbConfManager.emptyAllowKerberosLoginGroups());
            }
            if (StringUtils.isNotBlank(addGroup)) {
                kerbConfManager.addDisallowKerberosLoginGroups(addGroup);
            }
            if (StringUtils.isNotBlank(removeGroup)) {
                kerbConfManager.removeDisallowKerberosLoginGroups(removeGroup);
            }
        }

        // Every active directory is rewritten here, Crowd and internal ones included. The
        // attribute is true only when that directory's kerberosLoginEnable<id> checkbox arrives as
        // on.
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton = req.getParameter("kerberosLoginEnable" + directory.getId());

            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());

                if ("on".equals(enableButton)) {
                    attrs.put("ksso.kerberos.login.allowed", "true");
                } else {
                    attrs.put("ksso.kerberos.login.allowed", "false");
                }
                builder.setAttributes(attrs);
                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
            } catch (UnsupportedOperationException u) {
                // A directory that cannot be updated is logged with a coded error message, and the
                // loop moves on to the next one.
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC11", "Unable to update directory " + directory.getName()), u);
            }
        }
    
        resp.sendRedirect("disable");

    }

}
