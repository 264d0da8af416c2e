package com.obtetro.servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

/** An embedded HTTP server (Jetty) of the product's own, bound to one address and port. */
public class PlatformServer {

    private final Server server;
    private final ContextHandlerCollection contexts = new ContextHandlerCollection();

    private PlatformServer(String address, int port) {
        this.server = new Server();
        ServerConnector connector = new ServerConnector(server);
        if (address != null && !address.isBlank()) {
            connector.setHost(address);
        }
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(contexts);
    }

    /** A server for the address (all interfaces when blank) and port; nothing listens before start(). */
    public static PlatformServer bind(String address, int port) {
        return new PlatformServer(address, port);
    }

    public void addContext(String contextPath, PlatformServletHandler handler) {
        contexts.addHandler(handler.toContextHandler(contextPath));
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

}
