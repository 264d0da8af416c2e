/*
 * Helps SAML servlets turn a request path into a provider id, look up that provider's
 * configuration, and render a 404 page. getSpId is static and does only string work on the request
 * URI. The instance methods read from the injected configuration manager, and
 * getServiceProviderSpi passes SAML configurations to the factory to build service-provider
 * objects. Every lookup returns an empty Optional when nothing matches.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.springframework.stereotype.Component;

@Component
public class AtlSpServletSupport {

    private final IdpConfManager idpConfManager;
    private final ServiceProviderFactory serviceProviderFactory;
    private final TemplateRenderer renderer;

    @Inject
    AtlSpServletSupport(IdpConfManager idpConfManager, ServiceProviderFactory serviceProviderFactory, TemplateRenderer renderer) {
        this.idpConfManager = idpConfManager;
        this.serviceProviderFactory = serviceProviderFactory;
        this.renderer = renderer;
    }

    /**
     * Takes the text after the context path plus pathPrefix, up to the first later pathPostfix,
     * and requires that postfix to end the URI. Example: context "/jira", prefix
     * "/plugins/servlet/saml/", postfix "/login", URI "/jira/plugins/servlet/saml/abc/login" gives
     * "abc", while ".../abc/login/x" gives empty because the tail is "/login/x". Only the prefix's
     * length is used, never its text. A start index past the URI's end makes indexOf return -1, so
     * that case is also empty.
     */
    public static Optional<String> getSpId(HttpServletRequestFacade req, String pathPrefix, String pathPostfix) {
        String requestURI = req.getRequestURI();

        int start = req.getContextPath().length() + pathPrefix.length();
        int end = requestURI.indexOf(pathPostfix, start);
        if (end == -1) {
            return Optional.empty();
        }

        String id = requestURI.substring(start, end);
        String postfix = requestURI.substring(end);
        if (!pathPostfix.equals(postfix)) {
            return Optional.empty();
        }
        return Optional.of(id);
    }

    /**
     * Ignores enabled state and is empty when no provider has this id or when the provider is not
     * a SAML configuration.
     */
    public Optional<ServiceProviderSpi> getServiceProviderSpi(String id) {
        return Optional.ofNullable(idpConfManager.getIdentityProviderById(id))
          .filter(SamlIdpConfiguration.class::isInstance)
          .map(SamlIdpConfiguration.class::cast)
          .map(serviceProviderFactory::getInstance);
    }

    /**
     * Returns enabled providers only, unlike getIdpConfigForTest, which also finds disabled ones.
     */
    public Optional<IdpConfiguration> getIdpConfig(String id) {
        return Optional.ofNullable(idpConfManager.getEnabledIdentityProviderById(id));
    }

    public Optional<IdpConfiguration> getIdpConfigForTest(String id) {
        return Optional.ofNullable(idpConfManager.getIdentityProviderById(id));
    }

    public void renderNotFound(HttpServletRequestFacade req, HttpServletResponseFacade resp)
      throws IOException {
        // The no-cache header keeps clients from storing the 404 page. The model gives the
        // template the requested URI and the plugin's web-resource key.
        resp.setStatus(404);
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = new HashMap<>();
        model.put("providerURL", req.getRequestURI());

        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        renderer.render("templates/saml/login-error-not-found.vm", model, resp.getWriter());
    }
}
