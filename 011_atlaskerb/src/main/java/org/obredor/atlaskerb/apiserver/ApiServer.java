/*
 * Runs an embedded Jetty server that serves a Crowd-style REST API under /rest, a SCIM endpoint
 * under /scim and Prometheus metrics under /metrics. Spring builds it, then calls
 * afterPropertiesSet, which applies the stored configuration; destroy stops the server at
 * shutdown. configChanged is the single path that stops, rebuilds and restarts the server, and the
 * volatile fields server, startException and config record its outcome for readers on other
 * threads. restoreSettings ties a settings restore to this cycle: it collects Crowd directories
 * pointing at the configured URL, re-applies the configuration, then writes the manager's URL back
 * into those directories.
 */
package org.obredor.atlaskerb.apiserver;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.obtetro.jetty.ContextHandlerCollectionFacade;
import com.obtetro.jetty.ContextHandlerFacade;
import com.obtetro.jetty.ServletHandlerFacade;
import com.obtetro.jetty.ServletHolderFacade;
import com.obtetro.prometheus.MetricsServletFacade;
import com.valvotra.scim.ScimServlet;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.azure.AzureConnectorPropUtil;
import org.obredor.atlaskerb.connector.crowdserver.CrowdApiHandler;
import org.obredor.atlaskerb.connector.crowdserver.CrowdServlet;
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
     * Non-null only after a successful start and until stop; isRunning reports exactly this.
     */
    private volatile Server server;
    /**
     * Failure from the most recent start attempt; cleared by a successful start or by stop.
     */
    private volatile Exception startException;
    /**
     * Last configuration passed to configChanged, set before the server is started, so it is
     * recorded even if that start fails.
     */
    private volatile ApiServerConfigState config;
    private static final Logger log = LoggerFactory.getLogger(ApiServer.class);
    private final TransactionTemplate transactionTemplate;
    private final PluginAccessor pluginAccessor;
    /**
     * Setter-injected, so it stays null until Spring calls the setter; Spring does this before
     * afterPropertiesSet, which is the first point where initCrowdContext reads it.
     */
    private AzureConnectorPropUtil azureConnectorPropUtil;

    @Inject
    public ApiServer(@ComponentImport PluginLicenseManager pluginLicenseManager,
                     @ComponentImport TransactionTemplate transactionTemplate,
                     @ComponentImport PluginAccessor pluginAccessor,
                     ScimConfManager scimConfManager,
                     ConnectorConfManager connectorConfManager,
                     ApiServerConfManager apiServerConfManager,
                     HostAppFactory hostAppFactory) {
        this.scimConfManager = scimConfManager;
        this.connectorConfManager = connectorConfManager;
        this.apiServerConfManager = apiServerConfManager;
        // The host application is resolved once here and shared with the Crowd handler and the
        // directory lookups.
        this.hostApp=hostAppFactory.getInstance();
        this.pluginLicenseManager=pluginLicenseManager;
        this.transactionTemplate = transactionTemplate;
        this.pluginAccessor = pluginAccessor;
    }

    @Autowired
    public void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
        this.azureConnectorPropUtil = azureConnectorPropUtil;
    }

    /**
     * If server.stop throws, the exception is wrapped unchecked and server and startException keep
     * their previous values, because they are only cleared after a successful stop.
     */
    private void stop() {
        try {
            if (server != null) {
                server.stop();
                server=null;
                startException=null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void destroy()  {
        stop();
    }

    public void afterPropertiesSet() {
        this.configChanged(apiServerConfManager.getConfig());
    }


    /**
     * Acts only on the first call or when the new state id is not current. For example, two calls
     * carrying the same state id rebuild the server once, and a failed start is not retried until
     * the state id changes. A disabled configuration stops any running server and leaves server
     * null.
     */
    public void configChanged(ApiServerConfigState config) {
        if (this.config==null || !this.config.isCurrent(config.getStateId())) {
            this.config = config;
            if (this.server!=null) {
                stop();
            }

            this.server=null;
            if (config.isEnabled()) {
                try {
                    // The listener binds to the configured address and port; port conflicts show
                    // up in server.start below.
                    Server server = new Server(new InetSocketAddress(config.getAddress(), config.getPort()));

                    ContextHandlerFacade crowdContext = initCrowdContext();
                    ContextHandlerFacade scimContext = initScimContext();
                    ContextHandlerFacade promContext = initPrometheusContext();
                    // Each context handles requests under its own path prefix, so the three
                    // endpoints share one port.
                    ContextHandlerCollectionFacade contextHandlerCollection = ContextHandlerCollectionFacade.ofHandlers(
                            new ServletContextHandler[]{
                                    crowdContext.getServletContextHandler(),
                                    scimContext.getServletContextHandler(),
                                    promContext.getServletContextHandler()
                            }
                    );
                    server.setHandler(contextHandlerCollection);

                    // A failed start is followed by stop so that a partly started server releases
                    // its resources; any failure from that stop is attached as suppressed to the
                    // original start exception.
                    try {
                        server.start();
                    } catch (Exception e) {
                        try {
                            server.stop();
                        } catch (Exception stopException) {
                            e.addSuppressed(stopException);
                        }
                        throw e;
                    }


                    // Published only after start succeeds, so isRunning never reports a server
                    // that failed to start.
                    this.server=server;
                    startException=null;
                } catch (Exception e) {
                    startException=e;
                    log.error("Failed starting Jetty on " + config.getAddress() + ":"  + config.getPort(), e);

                    throw new RuntimeException(e);
                }
            }
        }
    }

    public boolean isRunning()  {
        return server!=null;
    }

    public Exception getStartException()  {
        return startException;
    }

    public ApiServerConfigState getConfig() {
        return config;
    }

    /**
     * A null set, or a set without CLOUD_USER_PROVISIONING, does nothing.
     */
    public void restoreSettings(Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if(configOptions == null) { return; }
        if(configOptions.contains(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)) {
            // Directories are collected before configChanged runs; the URL written into them is
            // read from the manager afterwards.
            List<Directory> needsUpdate = this.findConnectorDirectoriesToUpdate();
            this.configChanged(apiServerConfManager.getConfig());
            this.updateConnectorDirectories(needsUpdate, apiServerConfManager.getCrowdServerUrl());
        }
    }

    /**
     * Each directory is updated in its own transaction. Its attributes are copied into a new map
     * and only crowd.server.url is replaced, so all other attributes carry over. An empty list
     * makes no calls.
     */
    public void updateConnectorDirectories(List<Directory> needsUpdate, String serverURL) {
                for(Directory directory : needsUpdate) {
                    transactionTemplate.execute(() -> {
                    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                    HashMap<String,String> attrs = new HashMap<>(directory.getAttributes());
                    attrs.put("crowd.server.url", serverURL);
                    builder.setAttributes(attrs);
                    Directory updatedDirectory = builder.toDirectory();
                    return hostApp.getCrowdDirectoryService().updateDirectory(updatedDirectory);
                });
        }
    }

    /**
     * Looks up the Crowd directory for each connector directory id and keeps only those whose
     * crowd.server.url equals the manager's URL exactly. Ids with no matching Crowd directory are
     * skipped.
     */
    public List<Directory> findConnectorDirectoriesToUpdate() {
        List<Directory> result = new ArrayList<>();
        String serverURL = apiServerConfManager.getCrowdServerUrl();
        for (org.obredor.atlaskerb.connector.model.Directory directory : connectorConfManager.getDirectories()) {
            Directory cwd =
                    new CrowdDirectoryFinder(hostApp).findDirectory(directory.getId());
            if (cwd != null) {
                if(serverURL.equals(cwd.getAttributes().get("crowd.server.url"))) {
                    result.add(cwd);
                }
            }
        }
        return result;
    }

    /**
     * Maps the metrics servlet to every path under /metrics and initializes its handler once it is
     * inserted into the context.
     */
    private ContextHandlerFacade initPrometheusContext() throws Exception {
        ContextHandlerFacade ctx = ContextHandlerFacade.ofServletContextHandler("/metrics");

        MetricsServletFacade servlet  =new MetricsServletFacade();
        ServletHandlerFacade servlethandler = new ServletHandlerFacade();
        servlethandler.addServletWithMapping(new ServletHolderFacade(servlet.getMetricsServlet()), "/*");
        ctx.insertServletHandler(servlethandler);
        servlethandler.initialize();
        return ctx;
    }

    /**
     * Builds the SCIM servlet from the SCIM configuration and license manager and maps it to every
     * path under /scim.
     */
    private ContextHandlerFacade initScimContext() throws Exception {
        ContextHandlerFacade ctx = ContextHandlerFacade.ofServletContextHandler("/scim");

        ScimServlet servlet = new AtlScimServlet(scimConfManager, pluginLicenseManager, true);
        ServletHandlerFacade servlethandler = new ServletHandlerFacade();
        servlethandler.addServletWithMapping(new ServletHolderFacade(servlet), "/*");
        ctx.insertServletHandler(servlethandler);
        servlethandler.initialize();
        return ctx;

    }

    /**
     * Builds the /rest context. Here a CrowdApiHandler, built from the connector configuration,
     * host app, license manager and plugin accessor, acts as the servlet handler, and it is given
     * the Azure property helper.
     */
    private ContextHandlerFacade initCrowdContext() {
        ContextHandlerFacade sch = ContextHandlerFacade.ofServletContextHandler("/rest");
        CrowdServlet crowdServlet = new CrowdServlet(true);
        CrowdApiHandler servletHandler = new CrowdApiHandler(connectorConfManager, hostApp, pluginLicenseManager, pluginAccessor);
        servletHandler.addServletWithMapping(new ServletHolderFacade(crowdServlet),"/*");
        servletHandler.setAzureConnectorPropUtil(azureConnectorPropUtil);
        sch.insertServletHandler(servletHandler);

        return sch;
    }
}
