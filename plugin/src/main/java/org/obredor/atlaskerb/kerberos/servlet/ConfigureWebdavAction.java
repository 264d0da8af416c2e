/*
 * Admin page with a single WebDAV switch held in KerbConfManager. GET renders the current flag
 * into the webdav template. POST changes the flag according to which button field was sent, then
 * redirects to the config page rather than back to this one.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

public class ConfigureWebdavAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ConfigureWebdavAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("webdavEnabled", kerbConfManager.isWebdavEnabled());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/webdav.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Only the presence of a field counts, not its value. If both fields are sent, enable
        // wins; if neither is sent, the setting stays as it was.
        if (req.getParameter("enable") != null) {
            kerbConfManager.setWebdavEnabled(true);
        } else if (req.getParameter("disable") != null) {
            kerbConfManager.setWebdavEnabled(false);
        }
        resp.sendRedirect("config");
    }

}
