/*
 * Admin page and form handler for how users of an identity provider are given groups. GET returns
 * a JSON group search when a "query" parameter is present. Otherwise it renders the groups page
 * with the provider, the application display name, a non-admin test URL and a GroupTool for the
 * template. POST seeds a builder from the stored configuration and applies the changes the request
 * carries: creating incoming groups, removing non-IdP groups, group attribute names, managed
 * groups and assign-group rules. It then saves the built configuration and redirects back to the
 * groups page. An unknown id gives 404 on both paths.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.model.AssignGroupRule;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.GroupSearchUtil;

import static org.apache.commons.lang3.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang3.StringUtils.trim;

public class IdpGroupsServlet extends RequireAdminServlet {

    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpGroupsServlet(RequireAdminServletDependencyBucket dependencies) {
        super(dependencies);
        this.userManager = dependencies.getUserManager();
        this.idpConfManager = dependencies.getIdpConfManager();
        this.applicationProperties = dependencies.getApplicationProperties();
        this.hostApp = dependencies.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        String query = req.getParameter("query");
        // The search runs before the id lookup, so a request carrying "query", even an empty one,
        // gets JSON results whether or not the provider exists.
        if(query!=null) {
            GroupSearchUtil.printGroupsAsJson(resp, query, userManager);
            return;
        }

        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

        if (configuration != null) {
            model.put("topMenu", "SAML");
            model.put("menuItem", "managedGroups");
            model.put("idp", configuration);
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("test", req.getParameter("test"));
            // "changed" becomes true when the parameter is present with any value, including an
            // empty one.
            model.put("changed", req.getParameter("changed")!=null);
            model.put("userTestURL", idpConfManager.getServiceProviderNonAdminTestUrl(req, id));
            model.put("groupTool", new GroupTool(hostApp));
            getTemplateRenderer().render("templates/saml/idp-groups/idp-groups.vm", model, resp.getWriter());

        } else {
            resp.sendError(404);
        }
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String idpId = IdpConfManager.IdpServletUtil.getId(req);

        String addManagedGroup = req.getParameter("addManagedGroup");
        String removeManagedGroup = req.getParameter("removeManagedGroup");

        String addGroupParameter = req.getParameter("addGroupParameter");
        String removeGroupParameter = req.getParameter("removeGroupParameter");

        IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);
        if (previousConf == null) {
            resp.sendError(404);
            return;
        }

        // The builder starts from the stored configuration, so settings that the request does not
        // mention keep their current values.
        IdpConfigurationBuilder<?,?> builder = IdpConfigurationBuilder.ofGeneric(previousConf);

        String createAllIncomingGroups = req.getParameter("createAllIncomingGroups");
        // Applied only when sent; any value other than "true" (ignoring case) turns it off.
        if(createAllIncomingGroups!=null) {
            builder.setCreateAllIncomingGroups("true".equalsIgnoreCase(createAllIncomingGroups));
        }

        boolean changingRemoveNonIdpGroupsFromUser =
                "true".equalsIgnoreCase(req.getParameter("changingRemoveNonIdpGroupsFromUser"));

        // When the form marks this change, the checkbox decides: "on" enables it and an absent
        // checkbox disables it. Otherwise, sending createAllIncomingGroups=false also turns
        // removeNonIdpGroupsFromUser off.
        if(changingRemoveNonIdpGroupsFromUser) {
            builder.setremoveNonIdpGroupsFromUser("on".equalsIgnoreCase(req.getParameter("removeNonIdpGroupsFromUser")));
        } else if("false".equalsIgnoreCase(createAllIncomingGroups)) {
            builder.setremoveNonIdpGroupsFromUser(false);
        }

        if(addGroupParameter!=null){
            // No setter is called afterwards, so the change takes effect only through the set the
            // builder returned.
            Set<String> existing = builder.getIdpGroupsAttributes();
            existing.add(addGroupParameter);
        }
        // If both parameters are sent, the removal runs second, so a name that is both added and
        // removed ends up removed.
        if(removeGroupParameter!=null){
            Set<String> existing = builder.getIdpGroupsAttributes();
            existing.remove(removeGroupParameter);
        }

        // Add takes priority over remove. A removal builds a new ManagedGroup from the name and
        // removes whatever entry is equal to it.
        if(addManagedGroup!=null){
            ManagedGroup managedGroup = new ManagedGroup(addManagedGroup);
            builder.getManagedGroups().add(managedGroup);
        } else if(removeManagedGroup!=null){
            ManagedGroup managedGroup = new ManagedGroup(removeManagedGroup);
            builder.getManagedGroups().remove(managedGroup);
        }

        // Assign-group rules are changed last, before build() produces the configuration to save.
        handleAssignGroupRules(req, builder);

        idpConfManager.updateIdpConfiguration(builder.build());

        // Relative redirect to "groups", so the browser reloads the page with GET after the post.
        resp.sendRedirect("groups");
    }

    private static void handleAssignGroupRules(HttpServletRequestFacade req, IdpConfigurationBuilder<?,?> builder) {

        String assignGroup = req.getParameter("assignGroup");
        String removeAssignedGroup = req.getParameter("removeAssignedGroup");

        // For a new rule, the optional fields are trimmed and an empty result becomes null; for
        // example a requiredGroup of "  " is stored as null. The assignGroup value itself is not
        // trimmed.
        if(StringUtils.isNotBlank(assignGroup)){
            builder.getAssignGroupRules().add(
                    new AssignGroupRule(
                            defaultIfEmpty(trim(req.getParameter("requiredGroup")),null),
                            defaultIfEmpty(trim(req.getParameter("deniedGroup")),null),
                            defaultIfEmpty(trim(req.getParameter("assignGroupUsernameRegex")),null),
                            assignGroup
                    )
            );
        } else if(StringUtils.isNotBlank(removeAssignedGroup)){
            // The removal fields are not trimmed, so they must match the stored rule as sent. An
            // empty field becomes null, which lets it match a rule that was added without that
            // field.
            builder.getAssignGroupRules().remove(
                    new AssignGroupRule(
                            defaultIfEmpty(req.getParameter("removeRequiredGroup"),null),
                            defaultIfEmpty(req.getParameter("removeDeniedGroup"),null),
                            defaultIfEmpty(req.getParameter("removeAssignGroupUsernameRegex"),null),
                            removeAssignedGroup
                    )
            );
        }
    }

    /**
     * Given to the page template. A null name returns false without calling the host app.
     */
    public static class GroupTool {
        private final HostApp hostApp;

        public GroupTool(HostApp hostApp){
            this.hostApp = hostApp;
        }

        public boolean isExistingGroup(String name) {
            return name == null ? false : hostApp.isExistingGroup(name);
        }
    }
}
