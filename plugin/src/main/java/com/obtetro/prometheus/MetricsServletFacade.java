package com.obtetro.prometheus;

import io.prometheus.client.servlet.jakarta.exporter.MetricsServlet;

import jakarta.servlet.Servlet;

/** The Prometheus exposition servlet over the default registry. */
public class MetricsServletFacade {

    private final MetricsServlet servlet = new MetricsServlet();

    public Servlet getMetricsServlet() {
        return servlet;
    }
}
