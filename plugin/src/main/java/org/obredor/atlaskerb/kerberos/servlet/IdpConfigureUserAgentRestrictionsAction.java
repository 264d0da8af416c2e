/*
 * IdP counterpart of the user agent restriction page. It keeps a separate IdP disabled list in
 * KerbConfManager but shares the recently seen agents from LastUserAgentsCache and the collect
 * switch. GET renders the list with the SAML menu markers. POST applies at most one addition and
 * at most one removal plus the switch, then redirects back to the page.
 */
package org.obredor.atlaskerb.kerberos.servlet;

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
import org.obredor.atlaskerb.cache.LastUserAgentsCache;

public class IdpConfigureUserAgentRestrictionsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final LastUserAgentsCache lastUserAgentsCache;


    @Inject
    public IdpConfigureUserAgentRestrictionsAction(RequireAdminServletDependencyBucket bucket, LastUserAgentsCache lastUserAgentsCache) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.lastUserAgentsCache = lastUserAgentsCache;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("restrictionList", kerbConfManager.getIdpDisabledUserAgents());
        model.put("topMenu", "SAML");
        model.put("menuItem", "idp-useragentrestrict");
        model.put("lastVisitingUserAgents", lastUserAgentsCache.lastUserAgents());
        model.put("isCollectUserAgentsEnabled", kerbConfManager.isCollectUserAgentsEnabled());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/idp-useragent_restrict.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String addUserAgent = req.getParameter("addUserAgent");
        // Blank input is skipped. Non-blank input is trimmed before it is added, so "  curl "
        // becomes "curl".
        if (StringUtils.isNotBlank(addUserAgent)) {
            addUserAgent = addUserAgent.trim();
            kerbConfManager.addIdpDisabledUserAgent(addUserAgent);
        }

        String removeUserAgent = req.getParameter("removeUserAgent");
        // The removal value is used exactly as sent, without trimming.
        if (StringUtils.isNotBlank(removeUserAgent)) {
            kerbConfManager.removeIdpDisabledUserAgent(removeUserAgent);
        }

        // This flag is rewritten on every POST, so an unchecked box turns collection off both here
        // and on the non-IdP page.
        kerbConfManager.setCollectUserAgentsEnabled("on".equals(req.getParameter("collectUserAgentsEnabled")));
        resp.sendRedirect("idp-useragentrestrict");
    }

}
