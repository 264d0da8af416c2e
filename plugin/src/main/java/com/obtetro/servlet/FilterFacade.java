/*
 * Adapts the host filter lifecycle to the product's facade types. init wraps the configuration and
 * calls initKssoFilter; doFilter wraps the HTTP request, response and chain and calls
 * doFilterKsso. A subclass implements only doFilterKsso, and the other hooks do nothing by
 * default.
 */
package com.obtetro.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Base of the product's servlet filters: the host calls init/doFilter, the product's code gets
 * initKssoFilter/doFilterKsso with facades. Non-HTTP requests pass through untouched.
 */
public abstract class FilterFacade implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        initKssoFilter(new FilterConfigFacade(filterConfig));
    }

    /**
     * Empty by default, so a subclass that reads no init parameters need not override it. The
     * facade it gets returns null for every parameter when the host passed no configuration.
     */
    public void initKssoFilter(FilterConfigFacade filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Both objects must be HTTP types for the casts in the facade factories. Anything else
        // goes down the chain unchanged and never reaches doFilterKsso.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        doFilterKsso(HttpServletRequestFacade.of(request), HttpServletResponseFacade.of(response), FilterChainFacade.of(chain));
    }

    public abstract void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException;

    @Override
    public void destroy() {
    }
}
