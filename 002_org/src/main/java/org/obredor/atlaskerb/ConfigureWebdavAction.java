/*
 * Backs a page that switches WebDAV support on or off. GET renders the current flag into
 * webdav.vm, and POST applies whichever submit button was pressed, then redirects to the "config"
 * page rather than back here.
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

@Scanned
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
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        model.put("webdavEnabled", kerbConfManager.isWebdavEnabled());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/webdav.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only the pressed submit button's name is sent. "enable" is tested first, so it wins if
        // both are present, and with neither the setting is left unchanged.
        if (req.getParameter("enable") != null) {
            kerbConfManager.setWebdavEnabled(true);
        } else if (req.getParameter("disable") != null) {
            kerbConfManager.setWebdavEnabled(false);
        }

        resp.sendRedirect("config");
    }
}
