/*
 * Wraps one request to add or strip its context path on URIs; of() is shorthand for the
 * constructor.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ContextAware {

    private final HttpServletRequestFacade request;

    public ContextAware(@NonNull HttpServletRequestFacade request) {
        this.request = request;
    }

    public static ContextAware of(@NonNull HttpServletRequestFacade request) {
        return new ContextAware(request);
    }

    public String path(String path) {
        return request.getContextPath() + path;
    }

    public String getUriWithContextPath() {
        return request.getRequestURI();
    }

    /**
     * Cuts by length only, so the URI must start with the context path; context /app with URI
     * /app/login gives /login.
     */
    public String getUriWithoutContextPath() {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

}
