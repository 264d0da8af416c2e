/*
 * Jira variant of the websudo servlet. It receives InternalWebSudoManager by injection and hands
 * the request and response straight to its startSession. No reflection is used and no exceptions
 * are caught, so a failure in the manager reaches the caller.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraWebSudoServlet extends WebSudoServlet {

    private final InternalWebSudoManager webSudoManager;

    @Autowired
    @Inject
    public JiraWebSudoServlet(@JiraImport InternalWebSudoManager webSudoManager, RequireAdminServletDependencyBucket bucket,
                              @ComponentImport UserManager userManager) {
        super(bucket, userManager);
        this.webSudoManager = webSudoManager;
        // This runs after the base constructor, so any use of the URL there sees the inherited
        // value.
        WEB_SUDO_SERVLET_URL = "jiraWebsudo";
    }

    @Override
    protected void startWebsudoSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        webSudoManager.startSession(req, resp);
    }
}
