/*
 * Serves an admin page that configures an API server (enabled flag, listen address, port) and
 * switches a SCIM base URL endpoint on or off. A GET fills a template model from the stored
 * configuration. A POST does one of three things: flips the SCIM flag, re-renders the form with
 * error flags when the address or port fails validation, or stores the new settings, hands them to
 * the running ApiServer and updates connector directories. Every path that stores a change
 * redirects back to "api-server", and both render paths go through renderPage.
 */
package org.obredor.atlaskerb.apiserver.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.ScimVersion;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfigState;
import org.obredor.atlaskerb.scim.ScimConfManager;

public class ApiServerAction extends RequireAdminServlet {
    private final ApplicationProperties applicationProperties;
    private final com.atlassian.templaterenderer.TemplateRenderer renderer;

    private final ApiServerConfManager apiServerConfManager;
    private final ApiServer apiServer;
    private final ScimConfManager scimConfManager;

    @Inject
    public ApiServerAction(RequireAdminServletDependencyBucket bucket,
                           ApiServerConfManager apiServerConfManager,
                           ApiServer apiServer) {
        super(bucket);

        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();

        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;

        this.scimConfManager = bucket.getScimConfManager();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("scimBaseUrlEnabled", scimConfManager.isScimBaseUrlEndpointEnabled());
        // The literal "<tenantId>" is passed as the tenant, so the page shows a template URL
        // rather than one for a real tenant.
        model.put("scimBaseUrlExample", scimConfManager.getBaseUrlEndpoint("<tenantId>", ScimVersion.V2_0));

        ApiServerConfigState apiServerConfig = apiServerConfManager.getConfig();
        model.put("apiServerEnabled", apiServerConfig.isEnabled());
        model.put("apiServerAddress", apiServerConfig.getAddress());
        model.put("apiServerPort", apiServerConfig.getPort());

        model.put("displayName", applicationProperties.getDisplayName());
        renderPage(resp, model);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The SCIM toggles are checked before any API server field, and each returns at once, so
        // such a POST never touches the API server settings; if both flags arrive, disabling wins.
        if (req.getParameter("disableBaseUrl") != null) {
            scimConfManager.setScimBaseUrlEndpointEnabled(false);
            resp.sendRedirect("api-server");
            return;
        }

        if (req.getParameter("enableBaseUrl") != null) {
            scimConfManager.setScimBaseUrlEndpointEnabled(true);
            resp.sendRedirect("api-server");
            return;
        }

        // Checkbox semantics: the parameter's presence, with any value, means enabled.
        boolean enabled = req.getParameter("crowdApiEnabled") != null;
        String crowdApiAddress = req.getParameter("crowdApiAddress");
        String crowdApiPort = req.getParameter("crowdApiPort");

        Map<String, Object> errors = new HashMap<>();
        // Both checks run before anything is decided, so the form can flag a bad address and a bad
        // port together.
        if (!isValidIPAddress(crowdApiAddress)) {
            errors.put("invalidIp", true);
        }

        if (!isValidPort(crowdApiPort)) {
            errors.put("invalidPort", true);
        }

        if (!errors.isEmpty()) {
            Map<String, Object> model = newModel(req);

            // The submitted raw values are echoed back so the user can correct them; nothing has
            // been stored at this point.
            model.put("apiServerEnabled", enabled);
            model.put("apiServerAddress", crowdApiAddress);
            model.put("apiServerPort", crowdApiPort);
            model.putAll(errors);
            renderPage(resp, model);
            return;
        }

        // The directory list is gathered before the new settings are stored and applied, and only
        // afterwards updated with the resulting server URL.
        List<Directory> needsUpdate = apiServer.findConnectorDirectoriesToUpdate();
        // parseInt cannot throw here because isValidPort already accepted this string.
        ApiServerConfigState newConfig = apiServerConfManager.setApiServerConfig(enabled, crowdApiAddress, Integer.parseInt(crowdApiPort));
        apiServer.configChanged(newConfig);
        apiServer.updateConnectorDirectories(needsUpdate, apiServerConfManager.getCrowdServerUrl());
        resp.sendRedirect("api-server");
    }

    private boolean isValidPort(String crowdApiPort) {
        if (crowdApiPort == null) {
            return false;
        }
        try {
            int port = Integer.parseInt(crowdApiPort);
            // Accepts 1 to 65535 inclusive: "8080" passes, while "0", "65536", " 80" and "abc"
            // fail.
            return port > 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidIPAddress(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }
        List<Integer> dots = dots(ipAddress);

        // Five entries means the leading -1 sentinel, exactly three dots and the trailing length
        // sentinel, that is, four components.
        if (dots.size() != 5) {
            return false;
        }

        for (int i = 0; i < dots.size() - 1; i++) {
           String comp = ipAddress.substring(dots.get(i) + 1, dots.get(i + 1));
           try {
               int c = Integer.parseInt(comp);
               if (c < 0 || c > 255) {
                   return false;
               }
           } catch (NumberFormatException e) {
               return false;
           }


        }

        return true;
    }

    private List<Integer> dots(String ipAddress) {
        List<Integer> dots = new ArrayList<>();
        // Starts with -1 and ends with the string length so every component, including the first
        // and last, lies between two entries.
        dots.add(-1);
        for (int i = 0; i < ipAddress.length(); i++) {
            if (ipAddress.charAt(i) == '.') {
                dots.add(i);
            }
        }
        dots.add(ipAddress.length());
        return dots;
    }

    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "apiServer");
        // Live state from the ApiServer (running flag, active config, start exception) is added on
        // every render, next to the stored or submitted values shown in the form.
        model.put("isServerRunning", apiServer.isRunning());
        model.put("currentConfig", apiServer.getConfig());
        model.put("startException", apiServer.getStartException());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/api-server.vm", model, resp.getWriter());
    }

}
