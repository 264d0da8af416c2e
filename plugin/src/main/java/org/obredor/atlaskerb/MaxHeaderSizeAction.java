/*
 * Renders an admin-only page about maximum HTTP header size from a Velocity template. On GET, it
 * fills the model with the application's display name and version, the local port, and whether the
 * servlet container reports itself as Tomcat or Jetty. On Tomcat it also reads the connector's
 * protocol and port by reflection. The connector data is only available when the innermost request
 * is Tomcat's RequestFacade; otherwise those model entries are absent.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class MaxHeaderSizeAction extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public MaxHeaderSizeAction(RequireAdminServletDependencyBucket dependenciesBucket) {
        super(dependenciesBucket);
        this.renderer = dependenciesBucket.getTemplateRenderer();
        this.applicationProperties = dependenciesBucket.getApplicationProperties();
    }


    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map model = newModel(req);


        // The content type is set before getWriter is called, so the writer is created for an HTML
        // response.
        resp.setContentType("text/html");
        
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("applicationVersion", applicationProperties.getVersion());
        model.put("localPort", req.getLocalPort());
        model.put("isTomcat", isServerInfo(req, "tomcat"));
        model.put("isJetty", isServerInfo(req, "jetty"));
        // This may add "protocol", "isAJP" and "connectorPort" to the model; its boolean result is
        // not used here.
        determineAJP(req, model);
        
        renderer.render("templates/atlaskerb/maxheadersize.vm", model, resp.getWriter());
    }
    
    private boolean determineAJP(HttpServletRequest req, @SuppressWarnings("rawtypes") Map model) {
        HttpServletRequest unwrapped = req;
        // Wrappers are peeled off until the container's own request object is reached, since only
        // that object holds the connector fields read below.
        while (unwrapped instanceof HttpServletRequestWrapper) {
            unwrapped = (HttpServletRequest) ((HttpServletRequestWrapper) unwrapped).getRequest();
        }
        
        // Matching on the simple class name avoids a compile-time dependency on Tomcat classes;
        // any other container skips straight to the return.
        if (unwrapped.getClass().getSimpleName().equals("RequestFacade")) {
            // Tomcat: read the connector's protocol and port reflectively
            try {
                Field requestField = unwrapped.getClass().getDeclaredField("request");
                requestField.setAccessible(true);
                Object request = requestField.get(unwrapped);
                Field connectorField = request.getClass().getDeclaredField("connector");
                connectorField.setAccessible(true);
                Object connector = connectorField.get(request);
                // getDeclaredMethod finds getProtocol only when it is declared on the connector's
                // own class, not inherited.
                Method protocolMethod = connector.getClass().getDeclaredMethod("getProtocol");
                protocolMethod.setAccessible(true);
                String protocol = (String) protocolMethod.invoke(connector);
                model.put("protocol", protocol);
                // A protocol such as "AJP/1.3" lowercases to contain "ajp" and sets isAJP; for
                // other protocols the key is left out rather than set to false.
                if (protocol != null && protocol.toLowerCase().contains("ajp")) {
                    model.put("isAJP", true);
                }
                // getMethod, unlike the lookup above, also finds a public getPort inherited from a
                // superclass.
                Method portMethod = connector.getClass().getMethod("getPort");
                Integer port = (Integer) portMethod.invoke(connector);
                model.put("connectorPort", port);
            } catch(NoSuchFieldException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } catch (NoSuchMethodException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            }
        }
        return false;
    }

    private boolean isServerInfo(HttpServletRequest req, String serverName) {
        // The check is a case-insensitive substring match, e.g. a server info of "Apache Tomcat"
        // matches "tomcat".
        return req.getServletContext().getServerInfo().toLowerCase().contains(serverName);
    }

}
