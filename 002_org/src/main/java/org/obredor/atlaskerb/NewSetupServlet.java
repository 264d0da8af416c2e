package org.obredor.atlaskerb;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        resp.setContentType("text/html");

        Map model = newModel(req);

        model.put("topMenu", "new");

        model.put("displayName", applicationProperties.getDisplayName());
        
        
        templateRenderer.render("templates/new-setup.vm", model, resp.getWriter());
    }

}
