/*
 * Admin-only support page: GET renders templates/support.vm with the common model and both menu
 * keys set to support.
 */
package org.obredor.atlaskerb;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

public class SupportServlet extends RequireAdminServlet {

    @Inject
    public SupportServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        resp.setContentType("text/html");
        Map<String, Object> model = newModel(req);


        // The template reads these two keys; both carry the value support.
        model.put("topMenu", "support");
        model.put("menuItem", "support");
        try {
            templateRenderer.render("templates/support.vm", model, resp.getWriter());
        } catch (IOException e) {
            // A write failure while rendering surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }

    }


}
