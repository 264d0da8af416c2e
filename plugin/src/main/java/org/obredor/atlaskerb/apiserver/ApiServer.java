/*
 * Runs an embedded HTTP server that serves a Crowd-style REST API under /rest, a SCIM endpoint
 * under /scim and Prometheus metrics under /metrics, and rebuilds it whenever the configuration's
 * state id changes. Spring calls afterPropertiesSet, which reads the stored configuration from
 * ApiServerConfManager and passes it to configChanged, and calls destroy to stop the server. The
 * current config, the running server and the last start failure sit in volatile fields that
 * isRunning, getStartException and getConfig read. restoreSettings gathers the host directories
 * that point at this server, reconfigures, and then rewrites their server URL attribute.
 */
package org.obredor.atlaskerb.apiserver;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.obtetro.prometheus.MetricsServletFacade;
import com.obtetro.servlet.PlatformServer;
import com.obtetro.servlet.PlatformServletHandler;
import com.obtetro.servlet.PlatformServletHandlers;
import com.valvotra.scim.ScimServlet;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.azure.AzureConnectorPropUtil;
import org.obredor.atlaskerb.connector.crowdserver.CrowdApiHandler;
import org.obredor.atlaskerb.connector.crowdserver.CrowdServlet;
import org.obredor.atlaskerb.connector.runlog.ConnectorRunLogService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.scim.AtlScimServlet;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiServer implements InitializingBean, DisposableBean {
    private final ScimConfManager scimConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ApiServerConfManager apiServerConfManager;

    private final HostApp hostApp;
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Null while the server is disabled, stopped or failed to start, which is all isRunning
     * checks.
     */
    private volatile PlatformServer server;
    /**
     * Set only when configChanged fails to start the server; a successful start or a stop clears
     * it.
     */
    private volatile Exception startException;
    /**
     * Last config handed to configChanged, kept even when the start failed; its state id decides
     * whether a later call is skipped.
     */
    private volatile ApiServerConfigState config;
    private static final Logger log = LoggerFactory.getLogger(ApiServer.class);
    private final TransactionTemplate transactionTemplate;
    private final PluginAccessor pluginAccessor;
    private final ConnectorRunLogService connectorRunLogService;

    /**
     * Setter-injected by Spring, so it is in place before afterPropertiesSet; buildCrowdContext
     * passes it to each new CrowdApiHandler.
     */
    private AzureConnectorPropUtil azureConnectorPropUtil;

    @Inject
    public ApiServer(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport TransactionTemplate transactionTemplate,
                     @ComponentImport PluginAccessor pluginAccessor,
                     ScimConfManager scimConfManager,
                     ConnectorConfManager connectorConfManager, ApiServerConfManager apiServerConfManager, HostAppFactory hostAppFactory,
                     ConnectorRunLogService connectorRunLogService) {
        this.scimConfManager = scimConfManager;
        this.connectorConfManager = connectorConfManager;
        this.apiServerConfManager = apiServerConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.pluginLicenseManager = pluginLicenseManager;
        this.transactionTemplate=transactionTemplate;
        this.pluginAccessor = pluginAccessor;
        this.connectorRunLogService = connectorRunLogService;
    }

    @Autowired
    public void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
        this.azureConnectorPropUtil = azureConnectorPropUtil;
    }

    /**
     * Does nothing without a running server; if server.stop throws, the checked exception is
     * wrapped and server and startException keep their values.
     */
    private void stop() {
        try {
            if (server!=null) {
                server.stop();
                this.server =null;
                this.startException =null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void destroy() {
        stop();
    }


    public void afterPropertiesSet() {
        configChanged(apiServerConfManager.getConfig());
    }

    public void configChanged(ApiServerConfigState config) {
        // The first call always proceeds because this.config is null; after that,
        // setApiServerConfig writes a fresh UUID on each save, so every save forces a rebuild
        // while repeated calls with the same snapshot return here.
        if (this.config != null && this.config.isCurrent(config.getStateId())){
            //We are up to date - so no need to reconfigure the server
            return;
        }
        // Stored before starting, so after a failed start a second call with the same state id
        // returns early instead of retrying.
        this.config = config;
        if (this.server != null){
            stop();
        }
        // Cleared so isRunning reports false while disabled or when the start below fails.
        this.server = null;
        if (config.isEnabled()) {
            try {
                // Each context gets a newly built handler, so nothing from a previous server
                // instance is reused across restarts.
                PlatformServer server = PlatformServer.bind(config.getAddress(), config.getPort());
                server.addContext("/rest", buildCrowdContext() );
                server.addContext("/scim", buildScimContext() );
                server.addContext("/metrics", buildPrometheusContext() );
                server.start();

                // Published only after start succeeds, so a half-built server is never visible to
                // isRunning.
                this.server = server;
                this.startException = null;
            } catch (Exception e) {
                // The failure is kept for getStartException, logged and rethrown; called from
                // afterPropertiesSet, this aborts bean initialization.
                this.startException = e;
                log.error("Failed starting embedded HTTP server on "+ config.getAddress()+":"+config.getPort(), e);
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    public Exception getStartException() {
        return startException;
    }

    public ApiServerConfigState getConfig() {
        return config;
    }

    /**
     * A null set, or one without CLOUD_USER_PROVISIONING, leaves everything unchanged.
     */
    public void restoreSettings(Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if (configOptions ==null) return;
        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING) ) {
            // Matching runs before reconfiguring, against the Crowd URL read at this moment; the
            // URL written afterwards is read again once configChanged has run.
            List<Directory> needsUpdate = findConnectorDirectoriesToUpdate();
            //Trigger reconfiguration of the API-Server
            this.configChanged(apiServerConfManager.getConfig());
            //update crowd directories to point to new server
            updateConnectorDirectories(needsUpdate, apiServerConfManager.getCrowdServerUrl());
        }
    }

    /**
     * Each directory is updated in its own transaction; its attributes are copied into a mutable
     * map so only crowd.server.url changes and the rest are kept.
     */
    public void updateConnectorDirectories(List<Directory> needsUpdate, String serverURL) {
        for (Directory directory : needsUpdate) {
            transactionTemplate.execute(
                    () -> {
                        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                        HashMap<String,String> attrs = new HashMap<> (directory.getAttributes());
                        attrs.put("crowd.server.url", serverURL);
                        builder.setAttributes(attrs);
                        Directory updatedDirectory = builder.toDirectory();
                        return hostApp.getCrowdDirectoryService().updateDirectory(updatedDirectory);
                    }
            );
        }
    }

    public List<Directory> findConnectorDirectoriesToUpdate() {
        List<Directory> result = new ArrayList<>();
        String serverURL = apiServerConfManager.getCrowdServerUrl();
        for (org.obredor.atlaskerb.connector.model.Directory directory : connectorConfManager.getDirectories()) {
            Directory crowdDirectory = new CrowdDirectoryFinder(hostApp).findDirectory(directory.getId());
            // Calling equals on serverURL means a directory without the attribute simply does not
            // match.
            if (crowdDirectory != null && serverURL.equals(crowdDirectory.getAttributes().get("crowd.server.url"))) {
                result.add(crowdDirectory);
            }
        }
        return result;
    }

    private PlatformServletHandler buildPrometheusContext() {
        PlatformServletHandler handler = PlatformServletHandlers.create();
        // The metrics servlet takes every path below /metrics.
        handler.addServletWithMapping( new MetricsServletFacade().getMetricsServlet(), "/*" );
        return handler;
    }


    private PlatformServletHandler buildScimContext() {
        PlatformServletHandler handler = PlatformServletHandlers.create();
        ScimServlet servlet = new AtlScimServlet(scimConfManager, pluginLicenseManager, true);
        handler.addServletWithMapping( servlet, "/*" );
        return handler;
    }

    /**
     * A new CrowdApiHandler is built for each server start, with the current managers and the
     * Azure helper set before it becomes a handler.
     */
    private PlatformServletHandler buildCrowdContext() {
        CrowdApiHandler crowdApiHandler = new CrowdApiHandler(connectorConfManager, hostApp, pluginLicenseManager, pluginAccessor, connectorRunLogService);
        crowdApiHandler.setAzureConnectorPropUtil(azureConnectorPropUtil);
        return crowdApiHandler.toPlatformHandler(new CrowdServlet(true));
    }
}
