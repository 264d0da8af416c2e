/*
 * Jira form of WebSudoServlet: it receives Jira's InternalWebSudoManager by injection, sets
 * WEB_SUDO_SERVLET_URL to "jiraWebsudo" on construction, and starts each websudo session by
 * passing the request and response to that manager.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraWebSudoServlet extends WebSudoServlet {

    private final InternalWebSudoManager webSudoManager;

    @Autowired
    @Inject
    public JiraWebSudoServlet(@JiraImport InternalWebSudoManager webSudoManager) {
        this.webSudoManager = webSudoManager;
        // Assigned in the constructor, so the value holds once this component has been created.
        WEB_SUDO_SERVLET_URL = "jiraWebsudo";
    }
    
    @Override
    protected void startWebsudoSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        webSudoManager.startSession(req, resp);
    }
}
