/*
 * Backs a page for the list of custom disabled user agents. GET takes the list from the
 * IpRestrictionConfig held by KerbConfManager and shows it as newline-separated text. POST hands
 * the raw text to KerbConfManager.parseList, stores the result and redirects back to the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Scanned
public class ConfigureUserAgentRestrictionsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ConfigureUserAgentRestrictionsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        Map<String, Object> model = newModel(req);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
        // One agent per line for the text area; saving the page round-trips only if parseList
        // reads this format back into the same list.
        model.put("userAgents", StringUtils.join(ipRestrictionConfig.getCustomDisabledUserAgents(), "\n"));

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/useragent_restrict.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String userAgents = req.getParameter("disabledUserAgentsText");
        // The parameter is null when the field is not submitted; what is stored then depends on
        // parseList.
        kerbConfManager.setCustomDisabledUserAgents(KerbConfManager.parseList(userAgents));

        resp.sendRedirect("useragentrestrict");
    }
}
