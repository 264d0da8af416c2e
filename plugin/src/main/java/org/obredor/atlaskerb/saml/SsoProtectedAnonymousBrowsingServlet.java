/*
 * Serves the page where an admin sees and changes whether one identity provider allows
 * authenticated anonymous browsing. GET looks up the provider from the request path through
 * IdpConfManager and renders a Velocity template. When the host app reports an anonymous browsing
 * settings page, the template also gets an absolute link to it. POST rebuilds that provider's
 * configuration with the new flag, stores it, and redirects back to the page. An unknown provider
 * gives a 404 on GET; on POST nothing is stored and the redirect still happens.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

public class SsoProtectedAnonymousBrowsingServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;

    public SsoProtectedAnonymousBrowsingServlet(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.idpConfManager = bucket.getIdpConfManager();
        this.hostApp = bucket.getHostApp();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        buildModelAndRenderTemplate(req, resp);
    }

    @Override
    protected void doPostKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {
        // StringUtils.equals is null-safe, so a request with no action parameter counts as a wrong
        // action and the chain below stores nothing.
        final boolean correctFormAction = StringUtils.equals("setAuthenticatedAnonymousBrowsing", req.getParameter("action"));
        // A checked HTML checkbox sends "on" and an unchecked one sends nothing, so a missing
        // parameter turns the setting off. The chain below saves only when the provider exists and
        // the action matches; otherwise it ends empty and the redirect still runs.
        final boolean toggleEnabled = StringUtils.equals("on", req.getParameter("authenticatedAnonymousBrowsing"));
        // evaluate and possibly update
        idpConfManager.findIdentityProviderByIdFromPath(req)
            .filter(_idp -> correctFormAction)
            .map(IdpConfigurationBuilder::ofGeneric)
            .map(builder -> builder.setAuthenticatedAnonymousBrowsingEnabled(toggleEnabled))
            .map(builder -> (IdpConfigurationBuilder) builder)
            .map(IdpConfigurationBuilder::build)
            .peek(idpConfManager::updateIdpConfiguration);

        // Redirecting to a relative url.
        resp.sendRedirect("authenticated-anonymous-browsing");
    }

    /**
     * The model is filled from two independent sources, the provider and the host app, before the
     * provider's absence is acted on. This is why a missing provider still costs a host-app lookup
     * before the 404.
     */
    private void buildModelAndRenderTemplate(HttpServletRequestFacade req, HttpServletResponseFacade resp)
            throws IOException {
        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");
        final Option<IdpConfiguration> maybeIdpConfiguration = idpConfManager.findIdentityProviderByIdFromPath(req);

        maybeIdpConfiguration
                .peek(idpConfiguration -> {
                    model.put("topMenu", "SAML");
                    model.put("menuItem", "authenticatedAnonymousBrowsing");

                    // putIfAbsent keeps any displayName already placed in the model by newModel
                    // and only falls back to the application's display name.
                    model.putIfAbsent("displayName", applicationProperties.getDisplayName());
                    // This is true only when the user-not-found policy is CREATE, which tells the
                    // template to show its just-in-time creation notice.
                    model.put("infoJitCreateTurnedOn",
                            idpConfiguration.getUserNotFoundPolicy().equals(IdpConfiguration.UserNotFoundPolicy.CREATE));
                    model.put("isAuthenticatedAnonymousBrowsingEnabled", idpConfiguration.isSsoProtectedAnonymousBrowsingEnabled());
                    model.put("idp", idpConfiguration);
                });

        hostApp.getAnonymousBrowsingSettingsUrl()
                .map(relativePath -> {
                    if (!(relativePath.startsWith("https://") || relativePath.startsWith("http://"))) {
                        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + relativePath;
                    }
                    return relativePath;
                })
                .peek(_url -> model.put("hostAppSupportsAnonymousBrowsing", true))
                .peek(url -> model.put("anonymousBrowsingSettingsUrl", url));

        // The check runs after the model is built, so a missing provider ends in a 404 without
        // rendering the template.
        if (maybeIdpConfiguration.isEmpty()) {
            resp.sendError(404);
            return;
        }


        renderer.render("templates/saml/authenticated-anonymous-browsing.vm", model, resp.getWriter());
    }
}
