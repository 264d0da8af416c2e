/*
 * Admin page for one toggle, the ksso.scim.enabled JVM system property. GET renders
 * dark_feature.vm with the SCIM state from the inherited scimConfManager, and POST writes the
 * submitted value into the property and then redirects back to the GET view.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class DarkFeatureAction extends RequireAdminServlet {

    public static final String KSSO_SCIM_ENABLED = "ksso.scim.enabled";

    @Inject
    public DarkFeatureAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The value lives only in the JVM's system properties, so it is held in memory and lasts
        // until the process restarts.
        System.setProperty(KSSO_SCIM_ENABLED, req.getParameter(KSSO_SCIM_ENABLED));
        resp.sendRedirect("dark");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        model.put("isScimEnabled", scimConfManager.isScimEnabled());
        resp.setContentType("text/html");
        templateRenderer.render("templates/atlaskerb/dark_feature.vm", model, resp.getWriter());
    }

}
