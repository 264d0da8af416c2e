/*
 * Collects servlets by path spec and turns them into a Jetty servlet context for a given context
 * path. When a request handler was given, it is installed as a filter on every path in front of
 * the servlets. The filter works out the path inside the context and offers the request to the
 * handler. It continues the chain to the servlets only when the handler returns false, meaning the
 * request is still unanswered.
 */
package com.obtetro.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * The servlets (and an optional request handler that goes first) served under one context path of
 * a {@link PlatformServer}.
 */
public class PlatformServletHandler {

    private final PlatformRequestHandler requestHandler;
    /**
     * Insertion order is kept, so servlets are registered in the order they were added. Adding a
     * second servlet for the same spec replaces the first but keeps its place.
     */
    private final Map<String, Servlet> servlets = new LinkedHashMap<>();

    PlatformServletHandler(PlatformRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public void addServletWithMapping(Servlet servlet, String pathSpec) {
        servlets.put(pathSpec, servlet);
    }

    /**
     * Each call builds a new context from the servlets present at that moment, so servlets added
     * afterwards are not in a context already built.
     */
    ServletContextHandler toContextHandler(String contextPath) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(contextPath);
        if (requestHandler != null) {
            Filter filter = new FilterFacade() {
                @Override
                public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain)
                        throws java.io.IOException {
                    if (!requestHandler.handle(pathInContext(request), request, response)) {
                        chain.doFilterKsso(request, response);
                    }
                }
            };
            // Only plain REQUEST dispatches go through the handler; forwards, includes and error
            // dispatches reach the servlets directly.
            context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        List<String> specs = new ArrayList<>(servlets.keySet());
        for (String spec : specs) {
            context.addServlet(new ServletHolder(servlets.get(spec)), spec);
        }
        return context;
    }

    private static String pathInContext(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // For the URI /app/login under context path /app this gives /login. A URI that does not
        // start with the context path is returned whole.
        return contextPath != null && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
    }
}
