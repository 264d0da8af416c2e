/*
 * Serves an admin page that lists recorded client failures and turns their collection on or off. A
 * GET builds a template model from the failure listener's current failures, the exception and date
 * helper tools and the stored collection flag, then renders the failures template. A POST stores
 * the flag and redirects back to the page, so reloading shows the GET view instead of repeating
 * the form submission.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.ExceptionTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.diagnostics.FailureListener;

public class ClientFailureServlet extends RequireAdminServlet {

    private final KerbConfManager   kerbConfManager;
    private final FailureListener   failureListener;
    private final TemplateRenderer  renderer;
    private final ApplicationProperties applicationProperties;


    @Inject
    public ClientFailureServlet(RequireAdminServletDependencyBucket bucket, FailureListener failureListener) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.failureListener = failureListener;
        this.applicationProperties = bucket.getApplicationProperties();
    }


    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "Kerberos");
        model.put("menuItem", "failures");
        model.put("displayName", applicationProperties.getDisplayName());

        // The template iterates this collection, and the exception and date tools put below are
        // how it formats each failure's cause and time.
        model.put("failures", failureListener.failures());

        model.put("exceptionTool", new ExceptionTool());
        model.put("dateTool", new DateTool());

        model.put("enableFailureDetection", kerbConfManager.isClientFailureCollectionEnabled());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/failures.vm", model,resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Only whether the parameter is present matters, not its value: an unchecked HTML checkbox
        // is not submitted at all, so its absence means disabled.
        if (req.getParameter("enableFailureDetection")!=null){
            kerbConfManager.setClientFailureCollectionEnabled(true);
        }else{
            kerbConfManager.setClientFailureCollectionEnabled(false);
        }
        // The relative redirect sends the browser to the GET handler, which re-reads the flag that
        // was just stored.
        resp.sendRedirect("failures");
    }
}
