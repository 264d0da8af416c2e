/*
 * Servlet facade annotated for unrestricted access, holding one boolean flag fixed by its caller
 * at construction.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.http.HttpServletFacade;

@UnrestrictedAccess
public class CrowdServlet extends HttpServletFacade {
    private final boolean iamApiServer;

    public CrowdServlet(boolean iamApiServer) {
        this.iamApiServer = iamApiServer;
    }
}
