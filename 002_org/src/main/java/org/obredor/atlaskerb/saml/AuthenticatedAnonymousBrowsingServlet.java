/*
 * Lets an admin page view and toggle authenticated anonymous browsing for one identity provider,
 * which is looked up from the request path by IdpConfManager. GET renders a Velocity template from
 * that provider's configuration and answers 404 when no provider matches. POST rebuilds the
 * configuration with the new flag, stores it through IdpConfManager, and then redirects back to
 * the page. Both handlers do their own lookup, so the two requests share no state beyond the
 * manager.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class AuthenticatedAnonymousBrowsingServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;

    public AuthenticatedAnonymousBrowsingServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        buildModelAndRenderTemplate(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Only a form that posts this exact action value may change anything; any other action
        // still gets the redirect below.
        boolean correctFormAction = StringUtils.equals("setAuthenticatedAnonymousBrowsing", req.getParameter("action"));
        // An HTML checkbox sends "on" when ticked and is left out when unticked, so a missing
        // parameter disables the feature.
        boolean toggleEnabled = StringUtils.equals("on",req.getParameter("authenticatedAnonymousBrowsing"));

        // The update runs only if both the provider exists and the action matched; otherwise the
        // Option is empty and peek does nothing.
        idpConfManager.findIdentityProviderByIdFromPath(req)
                .filter(_idp -> correctFormAction)
                .map(IdpConfigurationBuilder::ofGeneric)
                .map(builder -> builder.setAuthenticatedAnonymousBrowsingEnabled(toggleEnabled))
                .<IdpConfigurationBuilder>map(builder -> builder)
                .map(IdpConfigurationBuilder::build)
                .peek(idpConfManager::updateIdpConfiguration);

        // The redirect happens whether or not anything was saved, and the relative target leads
        // the browser back to the GET page.
        resp.sendRedirect("authenticated-anonymous-browsing");
    }

    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Starts from the model that newModel builds for this request; putIfAbsent below keeps any
        // displayName it already holds.
        Map<String,Object> model = newModel(req);
        resp.setContentType("text/html");

        Option<IdpConfiguration> maybeIdpConfiguration = idpConfManager.findIdentityProviderByIdFromPath(req);

        maybeIdpConfiguration.peek(idpConfiguration -> {
            model.put( "topMenu", "SAML" );
            model.put( "menuItem", "authenticatedAnonymousBrowsing" );
            model.putIfAbsent( "displayName", applicationProperties.getDisplayName() );
            // True when the provider's user-not-found policy is CREATE, which the template can
            // show as a warning.
            model.put("warningJitCreateTurnedOn", idpConfiguration.getUserNotFoundPolicy().equals(IdpConfiguration.UserNotFoundPolicy.CREATE));
            model.put("isAuthenticatedAnonymousBrowsingEnabled", idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled());
            model.put("idp", idpConfiguration);
        });

        // The model is filled only for a found provider, so an unknown id ends here with 404
        // before any rendering.
        if(maybeIdpConfiguration.isEmpty()){
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        renderer.render("templates/saml/authenticated-anonymous-browsing.vm", model, resp.getWriter());
    }

}
