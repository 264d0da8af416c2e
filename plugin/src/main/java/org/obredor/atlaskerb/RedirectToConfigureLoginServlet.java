/*
 * Servlet whose GET handler does nothing but redirect to "force-login". The constructor passes its
 * dependency bucket to RequireAdminServlet.
 */
package org.obredor.atlaskerb;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;

public class RedirectToConfigureLoginServlet extends RequireAdminServlet {

    @Inject
    public RedirectToConfigureLoginServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
    	// The path is relative, so the client resolves it against the current request URL.
    	resp.sendRedirect("force-login");
    }
}
