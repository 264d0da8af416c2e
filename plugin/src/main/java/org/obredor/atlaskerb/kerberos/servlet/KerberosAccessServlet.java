/*
 * Admin page that decides who may log in with Kerberos: nobody, everybody, or some users chosen by
 * directory, by group membership or by both. GET either answers a group autocomplete query as JSON
 * or renders the current settings from KerbConfManager. POST maps the form's radio and checkbox
 * values to a permission type, a sub-type and stored group sets. Directory choices are saved as an
 * attribute on each active directory through the host application's Crowd directory service.
 * userManager, userLookupService and hostApp are inherited from RequireAdminServlet.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosAccessServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public KerberosAccessServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String query = req.getParameter("query");         //if parameter exist query return json array of groups

        // A query parameter, even an empty one, switches the response to the JSON branch, and no
        // page is rendered.
        if (query != null) {

            // Get groups for autocomplete
            GroupSearchUtil.printGroupsAsJson(resp, query, userManager);

        } else {
            Map<String, Object> model = newModel(req);
            model.put("topMenu", "Kerberos");
            model.put("menuItem", "kerberosAccess");
            model.put("disable", !kerbConfManager.isKerberosEnabled());
            model.put("reactivateUserOnLogin", kerbConfManager.isReactivateUserOnLogin());

            // Get group and directory access options
            model.put("userPermission", kerbConfManager.getKerberosUserPermission());

            // Sub-settings go into the model only for ENABLE_SOME_USERS. For the all-users and
            // no-users cases the template gets no userPermissionSome, group or directoryAccess
            // values.
            if (KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS.equals(kerbConfManager.getKerberosUserPermission())) {

                model.put("userPermissionSome", kerbConfManager.getKerberosUserPermissionSome());

                // The group type is shown for every sub-type except DIRECTORY, such as GROUP and
                // the combined sub-types.
                if (!KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY.equals(kerbConfManager.getKerberosUserPermissionSome())) {
                    model.put("userPermissionGroup", kerbConfManager.getKerberosUserPermissionGroup());
                }

                // directoryAccess is false only for GROUP; DIRECTORY and the combined sub-types
                // set it to true.
                if (!KerbConfManager.UserPermissionGroupDirectoryType.GROUP.equals(kerbConfManager.getKerberosUserPermissionSome())) {
                    model.put("directoryAccess", true);
                } else {
                    model.put("directoryAccess", false);
                }
            }

            model.put("directories", userLookupService.getVelocityCompatibleActiveUserDirectories());
            // This is the same attribute key that updatePermissionDirectory writes, so the
            // template can read each directory's current choice.
            model.put("KSSO_DIRECTORY_ALLOWED", "ksso.kerberos.login.allowed");
            model.put("enabledGroups", kerbConfManager.getAllowKerberosLoginGroups());
            model.put("disabledGroups", kerbConfManager.getDisallowKerberosLoginGroups());

            resp.setContentType("text/html");
            renderer.render("templates/atlaskerb/kerberos-access/kerberos-access.vm", model, resp.getWriter());
        }
    }

    /**
     * Picks the allow or disallow set from usersInGroups and records the matching group type. It
     * then merges the edits, additions first and removals second, so a name in both arrays ends up
     * absent. For example, stored {a,b} with add [c] and delete [a] gives {b,c}.
     */
    void updatePermissionGroups(HttpServletRequestFacade req, String[] addGroups, String[] deleteGroups) {
        if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
            kerbConfManager.setKerberosUserPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP);
            Set<String> groups = kerbConfManager.getAllowKerberosLoginGroups();
            groups.addAll(Arrays.asList(addGroups));
            Arrays.asList(deleteGroups).forEach(groups::remove);

            kerbConfManager.setAllowKerberosLoginGroups(groups);

        } else {
            kerbConfManager.setKerberosUserPermissionGroup(KerbConfManager.UserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);
            Set<String> groups = kerbConfManager.getDisallowKerberosLoginGroups();
            groups.addAll(Arrays.asList(addGroups));
            Arrays.asList(deleteGroups).forEach(groups::remove);

            kerbConfManager.setDisallowKerberosLoginGroups(groups);
        }
    }

    void updatePermissionDirectory(HttpServletRequestFacade req) {
        // Every active directory is rewritten, with no type filter. A checked loginEnable<id> box
        // stores "true"; anything else, including an absent box, stores "false".
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            String enableButton = req.getParameter("loginEnable" + directory.getId());
            try {
                // The attributes are copied into a new map and the directory is rebuilt with them.
                // An UnsupportedOperationException for one directory is logged with its name, and
                // the loop continues.
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);

                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                if ("on".equals(enableButton)) {
                    attrs.put("ksso.kerberos.login.allowed", "true");
                } else {
                    attrs.put("ksso.kerberos.login.allowed", "false");
                }
                builder.setAttributes(attrs);

                hostApp.getCrowdDirectoryService()
                        .updateDirectory(builder.toDirectory());
            } catch (UnsupportedOperationException u) {
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC11", "Unable to update directory " + directory.getName()), u);
            }
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        //Store setting for handle previously disabled user
        kerbConfManager.setReactivateUserOnLogin("on".equals(req.getParameter("reactivateUserOnLogin")));

        // NO_USERS and ALL_USERS set the Kerberos switch and the permission type, leaving the
        // group sets and directory attributes unchanged. Any other value, including none, falls
        // through to the restricted case.
        if ("NO_USERS".equals(req.getParameter("userPermissionKerberos"))) {
            kerbConfManager.setKerberosEnabled(false);
            kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.DISABLE_ALL_USERS);

        } else if ("ALL_USERS".equals(req.getParameter("userPermissionKerberos"))) {
            kerbConfManager.setKerberosEnabled(true);
            kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_ALL_USERS);

        } else {
            //Set Kerberos enabled, but have some restriction to who can login
            kerbConfManager.setKerberosEnabled(true);

            // StringUtils.split drops empty tokens, so "a,,b" gives [a, b] and an empty string
            // gives an empty array.
            String[] addInGroups = StringUtils.split(req.getParameter("addInGroup"), ',');
            String[] removeInGroups = StringUtils.split(req.getParameter("removeInGroup"), ',');
            String[] addNotInGroups = StringUtils.split(req.getParameter("addNotInGroup"), ',');
            String[] removeNotInGroups = StringUtils.split(req.getParameter("removeNotInGroup"), ',');

            // Directories plus groups: directoryChoice must be directoryActivated and
            // usersInGroups must be one of the two group modes.
            if ("directoryActivated".equals(req.getParameter("directoryChoice")) && ("usersInGroup".equals(req.getParameter("usersInGroups"))
                    || "usersNotInGroup".equals(req.getParameter("usersInGroups")))) {

                //Have both directories and group enabled/disabled
                kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
                updatePermissionDirectory(req);

                // The AND/OR choice is read from criteriaLogic for the in-group set and from
                // criteriaLogicDisabled for the not-in-group set. Any value other than "OR" stores
                // the AND sub-type.
                if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
                    updatePermissionGroups(req, addInGroups, removeInGroups);
                    if ("OR".equals(req.getParameter("criteriaLogic"))) {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
                    } else {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_AND_GROUP);
                    }
                } else {
                    updatePermissionGroups(req, addNotInGroups, removeNotInGroups);
                    if ("OR".equals(req.getParameter("criteriaLogicDisabled"))) {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_OR_GROUP);
                    } else {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY_AND_GROUP);
                    }
                }
            } else if ("directoryActivated".equals(req.getParameter("directoryChoice"))
                    && !"usersInGroup".equals(req.getParameter("usersInGroups"))
                    && !"usersInGroup".equals(req.getParameter("usersNotInGroups"))) {

                //Have only directories enabled/disabled
                kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
                // Directories only: this branch is reached when directoryChoice is
                // directoryActivated but usersInGroups is neither group mode, for example absent.
                // No group set is touched.
                kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.DIRECTORY);
                updatePermissionDirectory(req);
            } else {
                //Have only groups enabled/disabled
                kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
                // Groups only, the fallback when directoryChoice is anything else. Directory
                // attributes keep their previous values, and usersInGroups picks which set is
                // edited, with any value other than usersInGroup meaning the not-in-group set.
                kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.UserPermissionGroupDirectoryType.GROUP);

                if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
                    updatePermissionGroups(req, addInGroups, removeInGroups);
                } else {
                    updatePermissionGroups(req, addNotInGroups, removeNotInGroups);
                }
            }
        }
        // Redirects back to the page, so a reload issues a GET and does not resubmit the form.
        resp.sendRedirect("kerberos-access");
    }

}
