/*
 * Admin page for the JSM signup email settings. GET renders jsmSignupEmail.vm with the current
 * email domain unblocked list and the form URL parts from KerbConfManager. POST stores new values
 * for either setting.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.dircopy.CopyDirectoryServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSMSignupEmailServlet extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(CopyDirectoryServlet.class);

    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;

    @Inject
    public JSMSignupEmailServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);

        renderer = bucket.getTemplateRenderer();
        kerbConfManager = bucket.getKerbConfManager();
    }


    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        modelAndRender(req, resp);
    }

    private void modelAndRender(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "jsmSignupEmail");
        model.put("contextPath", req.getContextPath());
        model.put("displayName", applicationProperties.getDisplayName());
        // Template flag that is true when a header email attribute is configured; null means none
        // is configured.
        model.put("headerEmailAttributeEnabled", kerbConfManager.getHeaderEmailAttribute() != null);

        model.put("emailDomainUnblockedList", kerbConfManager.getJsmSignupEmailUnblockedList());
        model.put("jsmUrlFormUrlparts", kerbConfManager.getJsmSignupFormUrlparts());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/jsmSignupEmail.vm",model,resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Runs the superclass POST handling before any setting is written.
        super.doPostKsso(req,resp);

        String emailDomainUnblockedList = req.getParameter("emailDomainUnblockedList");
        // An absent parameter leaves the stored value untouched. A present one is trimmed, so
        // whitespace-only input is saved as an empty string.
        if(emailDomainUnblockedList != null) {
            kerbConfManager.setJsmSignupEmailUnblockedList(emailDomainUnblockedList.trim());
        }
        String jsmUrlFormUrlparts = req.getParameter("jsmUrlFormUrlparts");
        if(jsmUrlFormUrlparts != null) {
            kerbConfManager.setJsmSignupFormUrlparts(jsmUrlFormUrlparts.trim());
        }
        // Responds 200 whichever parameters were sent.
        sendSuccess(resp);
    }

    private static void sendSuccess(HttpServletResponseFacade response) throws IOException {
        response.setStatus(200);
        response.getWriter().print("<html>Settings was saved</html>");
    }

}
