/*
 * Wraps a host FilterChain so product code can pass its request and response facades down the
 * chain. It can be used through doFilterKsso, which reports only IOException, or as a plain
 * FilterChain.
 */
package com.obtetro.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/** The product's view of a host filter chain. */
public class FilterChainFacade implements FilterChain {

    private final FilterChain chain;

    public FilterChainFacade(FilterChain chain) {
        this.chain = chain;
    }

    public static FilterChainFacade of(FilterChain chain) {
        // Reuses an existing facade instead of wrapping it a second time.
        return chain instanceof FilterChainFacade ? (FilterChainFacade) chain : new FilterChainFacade(chain);
    }

    /** Passes the request on; a servlet exception further down arrives as an IOException. */
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException {
        try {
            chain.doFilter(request, response);
        } catch (ServletException e) {
            // The servlet exception is kept as the cause, so its details are not lost.
            throw new IOException(e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        // Unlike doFilterKsso, this passes servlet exceptions through unchanged.
        chain.doFilter(request, response);
    }
}
