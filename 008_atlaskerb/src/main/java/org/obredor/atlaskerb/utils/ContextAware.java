/*
 * Wraps one HttpServletRequest to add the servlet context path to paths and to strip it from the
 * request URI.
 */
package org.obredor.atlaskerb.utils;

import javax.servlet.http.HttpServletRequest;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Utility class to get app context stuff
 */
public class ContextAware {

    private final HttpServletRequest request;

    public ContextAware(@NonNull HttpServletRequest request) {
        this.request = request;
    }

    public static ContextAware of(@NonNull HttpServletRequest request) {
        return new ContextAware(request);
    }

    public String path(String path) {
        return request.getContextPath() + path;
    }

    public String getUriWithContextPath() {
        return request.getRequestURI();
    }

    public String getUriWithoutContextPath() {
        // Removes the context path by its length, so the URI must start with it: context "/app"
        // and URI "/app/admin" give "/admin".
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
