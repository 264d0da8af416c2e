/*
 * Serves the admin page for an identity provider's group settings and applies changes to those
 * settings. A GET that carries a query parameter is answered by printGroupsAsJson as a group-name
 * search. Otherwise renderPage finds the provider from the path and fills the Velocity model.
 * doPost copies the stored configuration into a builder and applies the changes named by the
 * posted parameters. It then saves the rebuilt configuration through IdpConfManager and redirects,
 * so the page loads again.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;

@Scanned
public class IdpGroupsServlet extends RequireAdminServlet {
    
    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    
    @Inject
    public IdpGroupsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        userManager = bucket.getUserManager();
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostAppFactory().getInstance();
    }
    
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        renderPage(req, resp, newModel(req));
    }
    
    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException, ServletException {
        String query = req.getParameter("query");
        
        // A query turns the request into a JSON group lookup, and none of the HTML model entries
        // below are built.
        if (query != null) {
            printGroupsAsJson(resp, query, userManager);
        }
        else {
            resp.setContentType("text/html");

            String id = getId(req);
            IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
            if (configuration == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            model.put("topMenu", "SAML");
            model.put("menuItem", "managedGroups");
            model.put("idp", configuration);
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("test", req.getParameter("test"));
            model.put("changed", req.getParameter("changed") != null);
            model.put("userTestURL", idpConfManager.getServiceProviderNonAdminTestURL(req, id));
            model.put("groupTool", new GroupTool(hostApp));
            // True only when the provider requires managed groups for just-in-time creation and
            // its policy for unknown users is CREATE.
            model.put("managedGroupsRequiredForCreatedUsers", configuration.isManagedGroupsRequiredForJITCreation()
                    && configuration.getUserNotFoundPolicy()== IdpConfiguration.UserNotFoundPolicy.CREATE);
            model.put("userNotFoundPolicy", configuration.getUserNotFoundPolicy());
            
            getTemplateRenderer().render("templates/saml/idp-groups.vm", model, resp.getWriter());
        }
    }
    
    /**
     * The second-to-last segment of the path info is the provider id, so "/idp/abc/groups" gives
     * "abc".
     */
    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        p = p.substring(0, p.lastIndexOf("/"));
        return p.substring(p.lastIndexOf("/") + 1);
    }
    
    @SuppressWarnings("Duplicates")
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String idpId = getId(req);
        
        String addManagedGroup = req.getParameter("addManagedGroup");
        String removeManagedGroup = req.getParameter("removeManagedGroup");
        String saveRegexDefaultGroup = req.getParameter("saveRegexDefaultGroup");
        String regexValue = req.getParameter("regexValue");
        String addDefaultGroup = req.getParameter("addDefaultGroup");
        String removeDefaultGroup = req.getParameter("removeDefaultGroup");
        String addGroupParameter = req.getParameter("addGroupParameter");
        String removeGroupParameter = req.getParameter("removeGroupParameter");
        
        IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);
        if (previousConf == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Every change goes to a builder seeded from the stored configuration, so settings this
        // request does not name are carried over.
        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(previousConf);
        
        String createAllIncomingGroups = req.getParameter("createAllIncomingGroups");
        // Without the parameter the setting stays as stored, and any value other than "true" (case
        // ignored) turns it off.
        if(createAllIncomingGroups != null) {
            builder.setCreateAllIncomingGroups("true".equalsIgnoreCase(createAllIncomingGroups));
        }

        // The checkbox is read only when the form marks this setting as changing, because an
        // unchecked checkbox sends nothing. Otherwise an explicit createAllIncomingGroups of
        // "false" forces it off, and in every other case it stays as stored.
        boolean changingRemoveNonIdpGroupsFromUser = "true".equalsIgnoreCase(req.getParameter("changingRemoveNonIdpGroupsFromUser"));
        if(changingRemoveNonIdpGroupsFromUser) {
            builder.setremoveNonIdpGroupsFromUser("on".equalsIgnoreCase(req.getParameter("removeNonIdpGroupsFromUser")));
        }
        else if("false".equalsIgnoreCase(createAllIncomingGroups)) {
            builder.setremoveNonIdpGroupsFromUser(false);
        }
        
        if(addGroupParameter != null) {
            // The set returned by the builder is changed in place and is not passed back through a
            // setter.
            Set<String> existing = builder.getIdpGroupsAttributes();
            existing.add(addGroupParameter);
        }
        
        if(removeGroupParameter != null) {
            Set<String> existing = builder.getIdpGroupsAttributes();
            existing.remove(removeGroupParameter);
        }
        
        // At most one of these four group edits runs per request, checked in this order. A post
        // with both addManagedGroup and addDefaultGroup only adds the managed group.
        if (addManagedGroup != null) {
            ManagedGroup mg = new ManagedGroup(addManagedGroup);
            builder.getManagedGroups().add(mg);
        }
        else if (removeManagedGroup != null) {
            ManagedGroup mg = new ManagedGroup(removeManagedGroup);
            builder.getManagedGroups().remove(mg);
        }
        else if (addDefaultGroup != null) {
            builder.getDefaultGroups().add(addDefaultGroup);
        }
        else if (removeDefaultGroup != null) {
            builder.getDefaultGroups().remove(removeDefaultGroup);
        }
        else {
            // Reached whenever none of the four group parameters is present, including posts that
            // only edit attributes, the removal setting or a regex rule. An absent checkbox then
            // sets the flag to false.
            boolean isManagedGroupsRequiredForCreatedUsers = "on".equalsIgnoreCase(req.getParameter("managedGroupsRequiredForCreatedUsers"));
            builder.setManagedGroupsRequiredForJITCreation(isManagedGroupsRequiredForCreatedUsers);
        }
        
        if (saveRegexDefaultGroup != null) {
            // Rules are read from the stored configuration and keyed by the group name in
            // saveRegexDefaultGroup. A blank regexValue deletes that rule, and any other value is
            // trimmed and stored, e.g. "  ^dev.*  " becomes "^dev.*".
            Map<String, String> rules   = previousConf.getDefaultGroupsRules();
            if(StringUtils.isBlank(regexValue)) {
                rules.remove(saveRegexDefaultGroup);
            }
            else {
                rules.put(saveRegexDefaultGroup, regexValue.trim());
            }
            builder.setDefaultGroupsRules(rules);
        }
        
        idpConfManager.updateIdpConfiguration(builder.build());
        
        // The relative redirect makes the browser fetch "groups" again by GET and show the saved
        // state.
        resp.sendRedirect("groups");
    }
    
    
    /**
     * Put into the template model so the page can ask the host application whether a group name
     * exists.
     */
    public static class GroupTool {
        private final HostApp hostApp;
        
        public GroupTool(HostApp hostApp) {
            this.hostApp = hostApp;
        }
        
        public boolean isExistingGroup(String name) {
            return hostApp.isExistingGroup(name);
        }
        
    }
    
    /**
     * Asks UserManager for at most 100 group names starting with the query, from index 0. It
     * writes them as {"groups":[{"id":name,"name":name},...]}, with the group name under both
     * keys, in the order returned.
     */
    public static void printGroupsAsJson(HttpServletResponse resp, String query, UserManager userManager) throws IOException {
        resp.setContentType("application/json");
        PrintWriter w = resp.getWriter();
        
        JSONObject jsonObject = new JSONObject();
        LinkedHashSet<Map<String, String>> groupNames = new LinkedHashSet<>();
        for (String groupName : userManager.findGroupNamesByPrefix(query, 0, 100)) {
            TreeMap<String, String> group = new TreeMap<>();
            group.put("id", groupName);
            group.put("name", groupName);
            groupNames.add(group);
        }
        jsonObject.put("groups", groupNames);
        w.print(jsonObject);
        
    }
}
