package com.obtetro.servlet;

import jakarta.servlet.FilterConfig;

/** The product's view of a host filter configuration. */
public class FilterConfigFacade {

    private final FilterConfig config;

    public FilterConfigFacade(FilterConfig config) {
        this.config = config;
    }

    /** Null when the parameter is not set (or there is no configuration). */
    public String getInitParameter(String name) {
        return config == null ? null : config.getInitParameter(name);
    }
}
