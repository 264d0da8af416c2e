/*
 * Admin page that shows and sets the SCIM feature flag. GET renders dark_feature.vm with whether
 * the SCIM configuration manager reports SCIM as enabled. POST copies the ksso.scim.enabled
 * request parameter into a JVM-wide system property and redirects to the relative page dark.
 */
package org.obredor.atlaskerb;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

public class ScimDarkFeatureAction extends RequireAdminServlet {

    public static final String KSSO_SCIM_ENABLED = "ksso.scim.enabled";

    @Inject
    public ScimDarkFeatureAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // System.setProperty rejects a null value with NullPointerException, so a POST without the
        // parameter fails here, before the redirect.
        System.setProperty(KSSO_SCIM_ENABLED, req.getParameter(KSSO_SCIM_ENABLED));
        resp.sendRedirect("dark");
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        Map<String, Object> model = newModel(req);
        model.put("isScimEnabled", scimConfManager.isScimEnabled());

        resp.setContentType("text/html");
        try {
            templateRenderer.render("templates/atlaskerb/dark_feature.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
