/*
 * Renders the SAML login error page as HTML into a servlet response. Both renderErrors overloads
 * set the content type, a no-cache header and the HTTP status. They then build a template model
 * that starts from newModel's plugin keys and adds the error list, the configured error page
 * message, the base URL, the display name and a link to the target URL, and render login-error.vm
 * into the response writer. renderError wraps one message in a list and passes it to the URL-based
 * overload. The SAML overload takes the response and relay state from a validation result, while
 * the other receives them directly.
 */
package org.obredor.atlaskerb.saml.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.springframework.stereotype.Component;

@Component
public class ErrorPageRenderer {

    ApplicationProperties applicationProperties;
    TemplateRenderer renderer;
    KerbConfManager kerbConfManager;

    @Inject
    public ErrorPageRenderer(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport TemplateRenderer renderer,
            KerbConfManager kerbConfManager
    ) {
        this.applicationProperties = applicationProperties;
        this.renderer = renderer;
        this.kerbConfManager = kerbConfManager;
    }


    /**
     * Wraps the message in an immutable one-element list, so the template iterates over it the
     * same way it does for several errors.
     */
    public void renderError(Response.Status statusCode, String message, String requestedUrl, HttpServletResponseFacade resp) throws IOException {
        renderErrors(statusCode, Collections.singletonList(message), requestedUrl, resp);
    }

    /**
     * The response to write to and the relay state both come from the validation result, and the
     * relay state becomes the target of the requestURI link.
     */
    public void renderErrors(Response.Status status, List<String> errors, SamlResponseValidationResult result) throws IOException {
        HttpServletResponseFacade resp = result.getResponse();
        // Content type, cache header and status are set before getWriter is called and the
        // template writes, because servlet headers and status cannot change once the body has
        // committed the response.
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setStatus(status.getStatusCode());

        Map<String, Object> model = newModel();
        model.put("errors", errors);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        // getTargetLinkUrl receives the relay state together with the absolute base URL to build
        // the link value.
        model.put("requestURI", HttpUrlUtils.getTargetLinkUrl(result.getRelayState(),
                                                              applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)));
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());

        renderer.render("templates/saml/login-error.vm", model, resp.getWriter());
    }

    public void renderErrors(Response.Status statusCode, List<String> messages, String requestedUrl, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setStatus(statusCode.getStatusCode());

        Map<String, Object> model = newModel();
        model.put("errors", messages);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        // When no URL was requested, requestURI is left out of the model entirely rather than set
        // to null, so the template sees the key as absent.
        if(requestedUrl != null) {
            model.put("requestURI", HttpUrlUtils.getTargetLinkUrl(requestedUrl, applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)));
        }
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());

        renderer.render("templates/saml/login-error.vm", model, resp.getWriter());
    }

    /**
     * Every render starts from this map. For a plugin key "k" it holds pluginKey "k" and
     * pluginResource "k:entrypoint-atlaskerb", and the callers then add the page-specific keys.
     */
    protected Map<String, Object> newModel() {
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        return model;
    }
}
