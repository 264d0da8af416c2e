/*
 * Shows and saves the just-in-time user provisioning settings of one identity provider. A GET
 * looks up the provider from the request path, fills the model only when it exists and otherwise
 * answers 404. It also flags the case where authenticated anonymous browsing and automatic user
 * creation are both enabled. A POST with action editUserLookupSettings maps checkbox fields to
 * policies, rebuilds the stored configuration with them and saves it. It then redirects to a test
 * URL or back to the page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpJITServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ConnectorConfManager connectorConfManager;

    public IdpJITServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.connectorConfManager = bucket.getConnectorConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        buildModelAndRenderTemplate(req, resp);
    }

    private void buildModelAndRenderTemplate(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");

        // peek runs the lambda only when a provider was found, so the model is filled only in the
        // branch that renders.
        final Option<IdpConfiguration> maybeIdpConfiguration = idpConfManager.findIdentityProviderByIdFromPath(req)
            .peek(idpConfiguration -> {
                // True only when anonymous browsing is on and unknown users are created: enabled
                // plus CREATE gives true, while enabled plus REJECT gives false.
                final boolean authenticatedAnonymousBrowsingAndCreateEnabledSimultaneously = idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled() && idpConfiguration.getUserNotFoundPolicy().equals(IdpConfiguration.UserNotFoundPolicy.CREATE);

                model.put("warningAuthenticatedAnonymousBrowsingEnabled", authenticatedAnonymousBrowsingAndCreateEnabledSimultaneously);
                model.put("idp", idpConfiguration);
                // -1 stands in the model for no JIT directory being set.
                model.put("jitDirectory", idpConfiguration.getJitDirectory().orElse(-1L));
                model.put("displayName", applicationProperties.getDisplayName());
                model.put("canAddUser", hostApp.canAddUser());
                model.put("writableUserDirectories", hostApp.getWritableUserDirectories());
                model.put("topMenu", "SAML");
                model.put("menuItem", "jit");
                model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idpConfiguration.getKind()));
            });

        if (maybeIdpConfiguration.isDefined()) {

            getTemplateRenderer().render("templates/saml/idp-JIT.vm", model, resp.getWriter());

        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String id = idpConfManager.getIdPIdFromPath(req);

        String action = req.getParameter("action");
        if ("editUserLookupSettings".equals(action)) {

            // These are checkbox fields: any non-empty value counts as checked. An absent field,
            // as an unchecked box sends nothing, selects REJECT or NONE.
            final IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy = StringUtils.isNotEmpty(req.getParameter("createJITUsers")) ? IdpConfiguration.UserNotFoundPolicy.CREATE : IdpConfiguration.UserNotFoundPolicy.REJECT;

            final IdpConfiguration.UserUpdatePolicy userUpdatePolicy = StringUtils.isNotEmpty(req.getParameter("updateJITUsers")) ? IdpConfiguration.UserUpdatePolicy.UPDATE : IdpConfiguration.UserUpdatePolicy.NONE;

            final IdpConfiguration.UserActivatePolicy userActivatePolicy = StringUtils.isNotEmpty(req.getParameter("activateJITUsers")) ? IdpConfiguration.UserActivatePolicy.ACTIVATE : IdpConfiguration.UserActivatePolicy.NONE;

            // trimToNull turns a blank field into null, so clearing the box sets the custom
            // attribute to null.
            final String customNameAttribute = StringUtils.trimToNull(req.getParameter("customNameAttribute"));

            final String customEmailAttribute = StringUtils.trimToNull(req.getParameter("customEmailAttribute"));

            final IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfManager.getIdentityProviderById(id));

            builder.setUserNotFoundPolicy(userNotFoundPolicy);
            builder.setUserUpdatePolicy(userUpdatePolicy);
            builder.setUserUpdatePolicy(userUpdatePolicy);
            builder.setUserActivatePolicy(userActivatePolicy);
            builder.setCustomNameAttribute(customNameAttribute);
            builder.setCustomEmailAttribute(customEmailAttribute);

            // A missing JITDirectory keeps the stored directory. A non-numeric value makes
            // parseLong throw NumberFormatException before anything is saved.
            Option.of(req.getParameter("JITDirectory"))
                .map(Long::parseLong)
                .peek(builder::setJitDirectory);

            idpConfManager.updateIdpConfiguration(builder.build());
        }

        // Runs for any action; actions other than editUserLookupSettings save nothing and only
        // redirect.
        final String testId = req.getParameter("test");
        if (testId != null) {
            resp.sendRedirect(idpConfManager.getServiceProviderEvaluateTestURL(req, id) + "?id=" + testId);
        } else {
            resp.sendRedirect("jit");
        }
    }
}
