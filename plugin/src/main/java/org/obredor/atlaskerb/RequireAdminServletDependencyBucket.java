/*
 * Collects, by constructor injection, the host-platform services marked @ComponentImport and the
 * plugin's own managers, and hands each back through a plain getter. Admin servlets in this
 * package take the whole object as their only constructor argument and pass it to super(bucket).
 * UnusedJSMCleanupAction and UsageCountersAction also pull single services from it, such as the
 * template renderer and KerbConfManager. Every reference is set once in the constructor and no
 * method here reassigns one, so all callers share the same instances for the life of the
 * component.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapperFactory;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.resourceserver.config.model.mapper.OAuthResourceServerConfigMapper;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class RequireAdminServletDependencyBucket {
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final WebSudoManager webSudoManager;
    private final UserLookupService userLookupService;
    private final PluginLicenseManager pluginLicenseManager;
    private final ApplicationProperties applicationProperties;
    private ApiTokenService apiTokenService;
    private TokenEndpointService tokenEndpointService;
    /**
     * Not injected directly: it is filled once from HostAppFactory.getInstance() during
     * construction.
     */
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ResourceServerConfManager resourceServerConfManager;
    private final OAuthResourceServerConfigMapper resourceServerConfigMapper;
    private final ConnectorConfManager connectorConfManager;
    private final ScimConfManager scimConfManager;
    private final JsonWrapper jsonWrapper;
    private final OidcLibWrapperFactory oidcLibWrapperFactory;
    private final PluginAccessor pluginAccessor;
    private final KssoUpgradeManager kssoUpgradeManager;
    private final ApiServerConfManager apiServerConfManager;

    @Inject
    public RequireAdminServletDependencyBucket(
            @ComponentImport UserManager userManager,
            @ComponentImport LoginUriProvider loginUriProvider,
            @ComponentImport TemplateRenderer templateRenderer,
            @ComponentImport WebSudoManager webSudoManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PluginAccessor pluginAccessor,
            TokenEndpointService tokenEndpointService,
            ApiTokenService apiTokenService,
            HostAppFactory hostAppFactory,
            UserLookupService userLookupService,
            KerbConfManager kerbConfManager,
            IdpConfManager idpConfManager,
            ResourceServerConfManager resourceServerConfManager,
            OAuthResourceServerConfigMapper resourceServerConfigMapper,
            ConnectorConfManager connectorConfManager,
            ScimConfManager scimConfManager,
            JsonWrapper jsonWrapper,
            OidcLibWrapperFactory oidcLibWrapperFactory,
            KssoUpgradeManager kssoUpgradeManager,
            ApiServerConfManager apiServerConfManager) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.webSudoManager = webSudoManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        // The factory is asked only here, so every getHostApp() caller gets the one HostApp chosen
        // when this component was created, not a fresh lookup per call.
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
        this.userLookupService = userLookupService;
        this.idpConfManager = idpConfManager;
        this.resourceServerConfManager = resourceServerConfManager;
        this.resourceServerConfigMapper = resourceServerConfigMapper;
        this.connectorConfManager = connectorConfManager;
        this.scimConfManager = scimConfManager;
        this.jsonWrapper = jsonWrapper;
        this.oidcLibWrapperFactory = oidcLibWrapperFactory;
        this.pluginAccessor = pluginAccessor;
        this.kssoUpgradeManager = kssoUpgradeManager;
        this.apiServerConfManager = apiServerConfManager;
    }


    public UserManager getUserManager() {
        return userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    /**
     * UnusedJSMCleanupAction and UsageCountersAction read this renderer at construction and keep
     * their own reference to it.
     */
    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public WebSudoManager getWebSudoManager() {
        return webSudoManager;
    }

    public UserLookupService getUserLookupService() {
        return userLookupService;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public HostApp getHostApp() {
        return hostApp;
    }

    /**
     * Both UnusedJSMCleanupAction and UsageCountersAction take their KerbConfManager from here, so
     * the configuration they read and write goes through this one instance.
     */
    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    public ResourceServerConfManager getResourceServerConfManager() {
        return resourceServerConfManager;
    }

    public OAuthResourceServerConfigMapper getResourceServerConfigMapper() {
        return resourceServerConfigMapper;
    }

    public ConnectorConfManager getConnectorConfManager() {
        return connectorConfManager;
    }

    /**
     * UnusedJSMCleanupAction reads the display name shown on its page from this object.
     */
    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public ApiTokenService getApiTokenService() {
        return apiTokenService;
    }

    public TokenEndpointService getTokenEndpointService() {
        return tokenEndpointService;
    }

    public ScimConfManager getScimConfManager() {
        return scimConfManager;
    }

    public OidcLibWrapperFactory getOidcLibWrapperFactory() {
        return oidcLibWrapperFactory;
    }

    public JsonWrapper getJsonWrapper() {
        return jsonWrapper;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public KssoUpgradeManager getKssoUpgradeManager() {
        return kssoUpgradeManager;
    }

    public ApiServerConfManager getApiServerConfManager() {
        return apiServerConfManager;
    }
}
