/*
 * Groups the services the admin servlets need into one Spring component, so each servlet subclass
 * takes a single constructor argument instead of eleven. The constructor receives them through
 * injection, stores them unchanged, and each getter hands back the stored instance, so all
 * servlets built from one bucket share the same service objects. Parameters marked
 * @ComponentImport are services imported from the host application through the Atlassian Spring
 * scanner. The rest are the plugin's own components.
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

import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.update.KssoUpdateManagerCleanup;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class RequireAdminServletDependencyBucketCleanup {
    /**
     * One final field per constructor parameter. None is reassigned after construction, so the
     * bucket is read-only once built.
     */
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final WebSudoManager webSudoManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final ApplicationProperties applicationProperties;
    /**
     * Exposed through getHostAppFactory. RequireAdminServletCleanup does not read it; it receives
     * its host app through setHostApp instead.
     */
    private final CleanupHostAppFactoryV1 hostAppFactory;

    private final KerbConfManager kerbConfManager;
    /**
     * Exposed through getJsonWrapper; RequireAdminServletCleanup and UnusedJSMCleanupAction do not
     * read it.
     */
    private final JsonWrapper jsonWrapper;
    private final PluginAccessor pluginAccessor;
    private final KssoUpdateManagerCleanup kssoUpdateManager;

    @Inject
    public RequireAdminServletDependencyBucketCleanup(@ComponentImport UserManager userManager,
                                                      @ComponentImport LoginUriProvider loginUriProvider,
                                                      @ComponentImport TemplateRenderer templateRenderer,
                                                      @ComponentImport WebSudoManager webSudoManager,
                                                      @ComponentImport PluginLicenseManager pluginLicenseManager,
                                                      @ComponentImport ApplicationProperties applicationProperties,
                                                      @ComponentImport PluginAccessor pluginAccessor,
                                                      CleanupHostAppFactoryV1 hostAppFactory,
                                                      KerbConfManager kerbConfManager,
                                                      JsonWrapper jsonWrapper,
                                                      KssoUpdateManagerCleanup kssoUpdateManager) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.webSudoManager = webSudoManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
        this.hostAppFactory = hostAppFactory;
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
        this.pluginAccessor = pluginAccessor;
        this.kssoUpdateManager = kssoUpdateManager;
    }

    /**
     * Each getter below returns its field unchanged.
     */
    public UserManager getUserManager() {
        return userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public WebSudoManager getWebSudoManager() {
        return webSudoManager;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public CleanupHostAppFactoryV1 getHostAppFactory() {
        return hostAppFactory;
    }

    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public JsonWrapper getJsonWrapper() {
        return jsonWrapper;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public KssoUpdateManagerCleanup getKssoUpdateManager() {
        return kssoUpdateManager;
    }
}
