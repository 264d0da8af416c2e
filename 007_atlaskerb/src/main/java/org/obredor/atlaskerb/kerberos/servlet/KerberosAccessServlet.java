/*
 * Serves the admin page that decides which users may log in with Kerberos. A GET with a query
 * parameter answers a group search as JSON; any other GET fills a template model from
 * KerbConfManager and the active user directories, then renders it. A POST maps the form onto one
 * of three modes: nobody, everybody, or some users chosen by directory, by groups, or by both
 * joined with OR or AND. It then writes a per-directory attribute and the allow or disallow group
 * lists, and redirects back to the page. Settings are written one call at a time as each branch
 * reads the form.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * userManager, userLookupService, hostApp and newModel used below are inherited from
 * RequireAdminServlet.
 */
public class KerberosAccessServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Inject
    public KerberosAccessServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {


        // Any query parameter, even an empty one, switches the GET to a JSON group search and
        // skips rendering the page.
        String query = req.getParameter("query");
        if(query != null) {
            GroupSearchUtil.printGroupsAsJson(resp, query, userManager);
            return;
        }

        Map<String, Object> model = newModel(req);
        model.put("topMenu", "Kerberos");
        model.put("menuItem", "kerberosAccess");

        // The template receives the inverse of the enabled flag.
        model.put("disable", !kerbConfManager.isKerberosEnabled());

        model.put("userPermission", kerbConfManager.getKerberosUserPermission());
        // Sub-settings go into the model only in ENABLE_SOME_USERS mode. In the other modes the
        // template gets no userPermissionSome, userPermissionGroup or directoryAccess.
        if (KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS.equals(kerbConfManager.getKerberosUserPermission())) {
            model.put("userPermissionSome", kerbConfManager.getKerberosUserPermissionSome());
            // The group mode is added for every sub-mode except DIRECTORY, which uses no groups.
            if (!KerbConfManager.KerberosUserPermissionSomeType.DIRECTORY.equals(kerbConfManager.getKerberosUserPermissionSome())) {
                model.put("userPermissionGroup", kerbConfManager.getKerberosUserPermissionGroup());
            }
            // directoryAccess is true for every sub-mode except GROUP, so DIRECTORY,
            // DIRECTORY_OR_GROUP and DIRECTORY_AND_GROUP all set it.
            if (!KerbConfManager.KerberosUserPermissionSomeType.GROUP.equals(kerbConfManager.getKerberosUserPermissionSome())) {
                model.put("directoryAccess", true);
            } else {
                model.put("directoryAccess", false);
            }
        }

        List<Directory> directories = userLookupService.getVelocityCompatibleActiveUserDirectories();

        model.put("directories", directories);
        // The same attribute key that updatePermissionDirectory writes is handed to the template.
        model.put("KSSO_KERBEROS_LOGIN_ALLOWED", KSSO_KERBEROS_LOGIN_ALLOWED);

        Set<String> enabledGroups = kerbConfManager.getAllowKerberosLoginGroups();
        model.put("enabledGroups", enabledGroups);

        Set<String> disabledGroups = kerbConfManager.getDisallowKerberosLoginGroups();
        model.put("disabledGroups", disabledGroups);

        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/kerberos-access/kerberos-access.vm", model, resp.getWriter());

    }

    /**
     * The usersInGroups parameter picks which list is edited: "usersInGroup" edits the allow list,
     * and anything else edits the disallow list. The other list is left as it was, and additions
     * run before removals.
     */
    void updatePermissionGroups(HttpServletRequest req, String[] addGroups, String[] deleteGroups) {

        if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
            //SET TO USERS FROM GROUP
            kerbConfManager.setKerberosUserPermissionGroup(KerbConfManager.KerberosUserPermissionGroupType.ENABLE_USERS_IN_GROUP);

            for (String addGroup : addGroups) {
                kerbConfManager.addAllowKerberosLoginGroups(addGroup);
            }
            for (String deleteGroup : deleteGroups) {
                kerbConfManager.removeAllowKerberosLoginGroups(deleteGroup);
            }

        } else {
            //SET TO USERS NOT FROM GROUP
            kerbConfManager.setKerberosUserPermissionGroup(KerbConfManager.KerberosUserPermissionGroupType.ENABLE_USERS_NOT_IN_GROUP);

            for (String addGroup : addGroups) {
                kerbConfManager.addDisallowKerberosLoginGroups(addGroup);
            }
            for (String deleteGroup : deleteGroups) {
                kerbConfManager.removeDisallowKerberosLoginGroups(deleteGroup);
            }

        }
    }

    /**
     * Directory attribute key that updatePermissionDirectory sets to the text "true" or "false"
     * for each directory.
     */
    private static final String KSSO_KERBEROS_LOGIN_ALLOWED = "ksso.kerberos.login.allowed";

    /**
     * Rewrites the attribute on every active directory, not only changed ones. A checkbox sends
     * "on" only when ticked, so an unticked or absent kerberosLoginEnable<id> parameter stores
     * "false". With directories 1 and 2 and only kerberosLoginEnable1=on, directory 1 gets "true"
     * and directory 2 gets "false".
     */
    void updatePermissionDirectory(HttpServletRequest req) {
        //GET AVAILABLE DIRECTORIES
        for (Directory directory: userLookupService.getActiveUserDirectories()) {
            //CHECK IF DIRECTORY IS CHECKED IF YES SET KERB ALLOWED ELSE NOT

            String enableButton = req.getParameter("kerberosLoginEnable" + directory.getId());
            try {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);

                // Copies the attributes into a mutable map so this one key can be replaced while
                // all the others are kept.
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());

                if ("on".equals(enableButton)) {
                    attrs.put(KSSO_KERBEROS_LOGIN_ALLOWED, Boolean.TRUE.toString());
                } else {
                    attrs.put(KSSO_KERBEROS_LOGIN_ALLOWED, Boolean.FALSE.toString());
                }
                builder.setAttributes(attrs);

                hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());

            } catch (UnsupportedOperationException u) {
                // A directory that refuses the update is logged and skipped, and the loop carries
                // on with the rest.
                log.error(ErrorUtils.createErrorMessage("KSSO-X7O8L3EC11", "Unable to update directory " + directory.getName()), u);
            }
        }

    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // NO_USERS also turns Kerberos off entirely, while ALL_USERS and every other value turn it
        // on.
        if ("NO_USERS".equals(req.getParameter("userPermissionKerberos"))) {
            //SET ALL USERS OFF
            kerbConfManager.setKerberosEnabled(false);
            kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.DISABLE_ALL_USERS);

        } else if ("ALL_USERS".equals(req.getParameter("userPermissionKerberos"))) {
            //SET ALL USERS ON
            kerbConfManager.setKerberosEnabled(true);
            kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_ALL_USERS);

        } else {
            //SET SOME USERS AND FILL UP DS AND GROUPS
            kerbConfManager.setKerberosEnabled(true);

            // Comma-separated group names; StringUtils.split drops empty tokens, so "a,,b" gives
            // ["a", "b"].
            String[] addInGroups = StringUtils.split(req.getParameter("addInGroup"), ',');
            String[] removeInGroups = StringUtils.split(req.getParameter("removeInGroup"), ',');
            String[] addNotInGroups = StringUtils.split(req.getParameter("addNotInGroup"), ',');
            String[] removeNotInGroups = StringUtils.split(req.getParameter("removeNotInGroup"), ',');

            // The combined directory-and-groups mode needs the directory choice plus an explicit
            // in-group or not-in-group choice.
            if ("directoryActivated".equals(req.getParameter("directoryChoice")) && ("usersInGroup".equals(req.getParameter("usersInGroups")) || "usersNotInGroup".equals(req.getParameter("usersInGroups")))) {
                //DIRECTORY AND GROUPS

                kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);

                // Directory attributes are written before the group lists and the combining logic.
                updatePermissionDirectory(req);

                if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
                    updatePermissionGroups(req, addInGroups, removeInGroups);
                    // The in-group form reads criteriaLogic and the not-in-group form reads
                    // criteriaLogicDisabled; any value other than "OR" gives AND.
                    if ("OR".equals(req.getParameter("criteriaLogic"))) {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.KerberosUserPermissionSomeType.DIRECTORY_OR_GROUP);
                    } else {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.KerberosUserPermissionSomeType.DIRECTORY_AND_GROUP);
                    }
                } else {
                    updatePermissionGroups(req, addNotInGroups, removeNotInGroups);
                    if ("OR".equals(req.getParameter("criteriaLogicDisabled"))) {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.KerberosUserPermissionSomeType.DIRECTORY_OR_GROUP);
                    } else {
                        kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.KerberosUserPermissionSomeType.DIRECTORY_AND_GROUP);
                    }

                }

            } else if ("directoryActivated".equals(req.getParameter("directoryChoice"))
                    && !"usersInGroup".equals(req.getParameter("usersInGroups"))
                    && !"usersInGroup".equals(req.getParameter("usersNotInGroups"))) {
                //ONLY DIRECTORY
                kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
                // Only directory attributes change here; both group lists keep their stored
                // contents.
                kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.KerberosUserPermissionSomeType.DIRECTORY);
                updatePermissionDirectory(req);

            } else {
                // Also reached whenever directoryChoice is not directoryActivated, and it sets
                // GROUP mode whatever groups were sent.
                kerbConfManager.setKerberosUserPermission(KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS);
                kerbConfManager.setKerberosUserPermissionSome(KerbConfManager.KerberosUserPermissionSomeType.GROUP);
                //ONLY GROUPS
                if ("usersInGroup".equals(req.getParameter("usersInGroups"))) {
                    updatePermissionGroups(req, addInGroups, removeInGroups);
                } else {
                    updatePermissionGroups(req, addNotInGroups, removeNotInGroups);
                }

            }
        }

        // Redirecting after the POST means a browser refresh reloads the page instead of
        // resubmitting the form.
        resp.sendRedirect("kerberos-access");
    }
}
