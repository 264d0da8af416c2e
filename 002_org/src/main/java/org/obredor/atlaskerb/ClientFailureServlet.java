/*
 * Admin page for collected client authentication failures. GET renders the failures template with
 * the failure list, date and exception helpers, and whether collection is on. POST switches
 * collection on or off and redirects back to the page.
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

import org.obredor.atlaskerb.diagnostics.FailureListener;

@Scanned
public class ClientFailureServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final FailureListener failureListener;
    private final TemplateRenderer renderer;

    @Inject
    public ClientFailureServlet(RequireAdminServletDependencyBucket bucket, FailureListener failureListener) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.failureListener = failureListener;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The model starts from the base class's newModel, and the failure-page entries are added
        // on top.
        final Map<String, Object> model = newModel(req);
        model.put("failures", failureListener.failures());
        model.put("exceptionTool", new ExceptionTool());
        model.put("dateTool", new DateTool());
        model.put("enabled", kerbConfManager.isClientFailureCollectionEnabled());
        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/failures.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // If both parameters are sent, enable wins; with neither, the setting is left unchanged
        // but the redirect still happens.
        if(req.getParameter("enable") != null) {
            kerbConfManager.setClientFailureCollectionEnabled(true);
        } else if(req.getParameter("disable") != null) {
            kerbConfManager.setClientFailureCollectionEnabled(false);
        }
        // The relative redirect to "failures" means reloading shows the page instead of resending
        // the form.
        resp.sendRedirect("failures");
    }
}
