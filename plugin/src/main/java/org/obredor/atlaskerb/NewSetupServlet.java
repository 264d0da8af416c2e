/*
 * Renders the new setup admin page. doGetKsso starts from the request-based model returned by
 * newModel, adds a top menu key and the application's display name, and renders the new-setup
 * template straight to the response writer.
 */
package org.obredor.atlaskerb;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

/**
 * Admin page for the new setup screen. applicationProperties and templateRenderer are inherited
 * from RequireAdminServlet.
 */
public class NewSetupServlet extends RequireAdminServlet {


    @Inject
    public NewSetupServlet(RequireAdminServletDependencyBucket dependenciesBucket) {
        super(dependenciesBucket);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        resp.setContentType("text/html");

        Map model = newModel(req);

        model.put("topMenu", "new");

        model.put("displayName", applicationProperties.getDisplayName());
        
        
        // The template receives only what newModel put in the model plus the two keys added above.
        templateRenderer.render("templates/new-setup.vm", model, resp.getWriter());
    }

}
