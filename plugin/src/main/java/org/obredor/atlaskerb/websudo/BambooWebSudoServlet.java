/*
 * Starts a Bamboo websudo session after SSO by calling BambooWebSudoManager.setWebSudoSession
 * through reflection, with the class loaded through the parent of the plugin's class loader. The
 * constructor resolves the class, the component and the method once. startWebsudoSession then
 * invokes that method with the request and response. If any lookup fails, the method reference
 * stays null, so starting a session does nothing beyond what the base servlet does, and only a
 * warning is logged.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooWebSudoServlet extends WebSudoServlet {

    private final Logger         log                      = LoggerFactory.getLogger(getClass());
    /**
     * This stays null unless every constructor lookup succeeds, and the null check in
     * startWebsudoSession relies on that.
     */
    private       Method         setWebSudoSessionMethod;
    private       Object         webSudoManager;

    @Autowired
    @Inject
    public BambooWebSudoServlet(RequireAdminServletDependencyBucket bucket,
                                @ComponentImport UserManager userManager) {
        super(bucket, userManager);

        try {
            // Use the parent ClassLoader to reach the host application's classes
            ClassLoader ccl = getClass().getClassLoader().getParent();

            if (ccl != null) {
                // The URL is overridden only when a parent loader exists; otherwise the inherited
                // value stays.
                WEB_SUDO_SERVLET_URL = "bambooWebsudo"; // Override element url

                // Load BambooWebSudoManager via parent ClassLoader and look up its setWebSudoSession method
                Class<?> bambooWebSudoManagerClass = ccl.loadClass("com.atlassian.bamboo.sal.BambooWebSudoManager");
                webSudoManager = ComponentLocator.getComponent(bambooWebSudoManagerClass);
                // getMethod needs the exact parameter classes, so the facades supply the host's
                // request and response classes.
                setWebSudoSessionMethod = bambooWebSudoManagerClass.getMethod("setWebSudoSession",
                        HttpServletRequestFacade.getHttpServletRequestClass(),
                        HttpServletResponseFacade.getHttpServletResponseClass());
            }
        } catch (Exception e) {
            // Any failure, such as a missing class or method, is logged and swallowed so that the
            // servlet still constructs.
            log.warn("Could not load BambooWebSudoManager", e);
        }
    }

    @Override
    protected void startWebsudoSession(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        try {
            if (setWebSudoSessionMethod != null) {
                setWebSudoSessionMethod.invoke(webSudoManager, req, resp);
                log.debug("Websudo session initiated via SSO");
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // An exception thrown inside the host manager arrives wrapped in
            // InvocationTargetException and is logged, not rethrown.
            log.error("Could not initiate Websudo session", e);
        }
    }
}
