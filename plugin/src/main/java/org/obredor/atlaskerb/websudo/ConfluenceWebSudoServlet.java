/*
 * Confluence variant of the websudo servlet. It gets the WebSudoManager injected directly under
 * the bean name confWebSudoManager, with no reflection. Starting a session hands the request and
 * response straight to that manager's startSession, so failures there propagate to the caller
 * instead of being logged.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceWebSudoServlet extends WebSudoServlet {

    private final WebSudoManager webSudoManager;

    @Autowired
    @Inject
    public ConfluenceWebSudoServlet(@ConfluenceImport("confWebSudoManager") WebSudoManager webSudoManager, RequireAdminServletDependencyBucket bucket,
                                    @ComponentImport UserManager userManager) {
        super(bucket, userManager);
        this.webSudoManager = webSudoManager;
        // Assigned after super(...) returns, so code run inside the base constructor still sees
        // the inherited value.
        WEB_SUDO_SERVLET_URL = "confluenceWebsudo";
    }

    @Override
    protected void startWebsudoSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        webSudoManager.startSession(req, resp);
    }
}
