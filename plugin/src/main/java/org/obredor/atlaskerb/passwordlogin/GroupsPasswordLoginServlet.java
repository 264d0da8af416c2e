/*
 * Admin page for mappings from a required group to an added group used for password login. GET
 * answers a group search when a "query" parameter is present, and otherwise renders the mapping
 * list. POST saves or deletes one mapping through KerbConfManager, then redirects back to the GET
 * page.
 */
package org.obredor.atlaskerb.passwordlogin;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.GroupSearchUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsPasswordLoginServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * These hold the same strings as the request parameter names that doPostKsso reads.
     */
    public static final String PASSWORD_LOGIN_REQUIRED_GROUP = "requiredGroup";
    public static final String PASSWORD_LOGIN_ADDED_GROUP = "addedGroup";

    @Inject
    public GroupsPasswordLoginServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String query = req.getParameter("query");
        if (query != null) {
            // userManager comes from the superclass. The search result is written straight to the
            // response instead of the page template.
            GroupSearchUtil.printGroupsAsJson(resp, query, userManager);
        } else {
            Map<String, Object> model = newModel(req);
            model.put("topMenu", "dashboard");
            model.put("menuItem", "add-group-password-login");
            resp.setContentType("text/html");
            model.put("groupMappings", kerbConfManager.getPasswordLoginGroupAddMapping());
            renderer.render("templates/atlaskerb/passwordlogin/groups-to-password-login.vm", model, resp.getWriter());
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String action = req.getParameter("action");
        String requiredGroup = StringUtils.trim(req.getParameter("requiredGroup"));
        String addedGroup = StringUtils.trim(req.getParameter("addedGroup"));
        // A blank added group skips both actions. The required group is passed on trimmed and may
        // be null or empty.
        if (StringUtils.isNotBlank(addedGroup)) {
            if ("save".equals(action)) {
                kerbConfManager.addPasswordGroupAddMapping(requiredGroup, addedGroup);
            }
            if ("delete".equals(action)) {
                kerbConfManager.removePasswordLoginGroupAddMapping(requiredGroup, addedGroup);
            }
        }
        // The redirect follows every POST, including unknown actions, so reloading the result page
        // does not resend the form.
        resp.sendRedirect("add-group-password-login");
    }

}
