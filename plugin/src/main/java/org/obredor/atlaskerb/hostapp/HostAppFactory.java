/*
 * Builds the single HostApp for the running product and wires it into the Kerberos configuration
 * and the debug-info writer. The injected constructor reads the platform id and creates the Jira,
 * Confluence, Bitbucket or Bamboo implementation; any other id makes construction fail with
 * IllegalStateException. After that it links kerbConfManager, debugInfoWriter and the new host app
 * to each other. Callers then get that same instance from getInstance.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class HostAppFactory {
    /**
     * Set once in a constructor and never reassigned; it stays null only on an instance made with
     * the no-arg constructor.
     */
    private final HostApp hostApp;

    @SuppressWarnings("unused")
    public HostAppFactory() {
        this.hostApp = null;
    }

    @Inject
    public HostAppFactory(@ComponentImport final TransactionTemplate transactionTemplate,
                          @ComponentImport final ApplicationProperties applicationProperties,
                          @ComponentImport final EventPublisher eventPublisher,
                          @ComponentImport final CrowdDirectoryService crowdDirectoryService,
                          @ComponentImport final CrowdService crowdService,
                          @ComponentImport final AuthenticationController authenticationController,
                          @ComponentImport final AuthenticationListener authenticationListener,
                          @ComponentImport final PluginAccessor pluginAccessor,
                          final SafeRedirect safeRedirect,
                          final KerbConfManager kerbConfManager,
                          final JsonWrapper jsonWrapper,
                          final DebugInfoWriter debugInfoWriter) {
        // The platform id alone decides which implementation is built, for example "conf" gives
        // ConfluenceHostApp.
        final String productId = applicationProperties.getPlatformId();
        final HostApp hostApp;
        // All four implementations receive the same eleven arguments in the same order;
        // debugInfoWriter is not among them and is wired in afterwards.
        if (productId.equals("jira")) {
            hostApp = new JiraHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        } else if (productId.equals("conf")) {
            hostApp = new ConfluenceHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        } else if (productId.equals("bitbucket")) {
            hostApp = new BitbucketHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        } else if (productId.equals("bamboo")) {
            hostApp = new BambooHostApp(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        } else {
            // Any unrecognised platform, such as "crowd", ends here. The constructor then throws,
            // so no factory exists and no host app is created; the message uses the product's
            // display name.
            throw new IllegalStateException("This plugin does not work on " + applicationProperties.getDisplayName());
        }
        // The method reference lets kerbConfManager ask the chosen host app for its home directory
        // whenever needed, rather than receiving a File fixed at this point.
        kerbConfManager.setHomeDirectoryResolver(hostApp::getHomeDirectory);
        // This wiring must follow the branch above, because debugInfoWriter needs the finished
        // hostApp; kerbConfManager and debugInfoWriter then each hold a reference to the other.
        debugInfoWriter.setKerbConfManager(kerbConfManager);
        debugInfoWriter.setHostApp(hostApp);
        kerbConfManager.setDebugInfoWriter(debugInfoWriter);
        // Assigned last, after all wiring, so a factory that finishes construction always holds a
        // fully connected host app.
        this.hostApp = hostApp;
    }

    /**
     * Returns the same instance on every call; nothing here creates a new one.
     */
    public HostApp getInstance() {
        return hostApp;
    }

}
