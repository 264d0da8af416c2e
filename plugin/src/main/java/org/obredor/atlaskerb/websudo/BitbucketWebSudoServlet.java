/*
 * Starts a Bitbucket websudo session after SSO by calling WebSudoSessionService.setWebSudoSession
 * through reflection. The class is loaded through the parent of the plugin's class loader. Unlike
 * the Bamboo variant, the servlet URL is overridden whatever the lookups do. The host method takes
 * only the HTTP session, so the request's session is passed rather than the request and response.
 * Lookup failures leave the method reference null, which makes the session start a logged no-op.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketWebSudoServlet extends WebSudoServlet {

    private final Logger         log = LoggerFactory.getLogger(getClass());
    private       Method         setWebSudoSessionMethod;
    private       Object         webSudoSessionService;

    @Autowired
    @Inject
    public BitbucketWebSudoServlet(RequireAdminServletDependencyBucket bucket,
                                   @ComponentImport UserManager userManager) {
        super(bucket, userManager);

        // This is set before the reflective lookup, so a lookup failure does not affect the URL.
        WEB_SUDO_SERVLET_URL = "bitbucketWebsudo"; // Override element url

        try {
            // Use the parent ClassLoader to reach the host application's classes
            ClassLoader ccl = getClass().getClassLoader().getParent();
            if (ccl != null) {
                // Load WebSudoSessionService via parent ClassLoader and look up its setWebSudoSession method
                Class<?> webSudoSessionServiceClass = ccl.loadClass("com.atlassian.stash.internal.auth.websudo.WebSudoSessionService");
                // The method is resolved before the component.
                setWebSudoSessionMethod = webSudoSessionServiceClass.getMethod("setWebSudoSession", HttpSession.class);
                webSudoSessionService = ComponentLocator.getComponent(webSudoSessionServiceClass);
            }
        } catch (Exception e) {
            // The failure is logged at error level, but construction continues, and
            // startWebsudoSession then skips the call.
            log.error("Could not load WebSudoSessionService", e);
        }
    }

    @Override
    protected void startWebsudoSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        try {
            if (setWebSudoSessionMethod != null) {
                // Websudo state is tied to the session object the facade returns for this request.
                setWebSudoSessionMethod.invoke(webSudoSessionService, req.getSession());
                log.debug("Websudo session initiated via SSO");
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("Could not initiate Websudo session", e);
        }
    }
}
