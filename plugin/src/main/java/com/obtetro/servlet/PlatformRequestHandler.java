package com.obtetro.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

/**
 * Handles a request ahead of the servlets of a {@link PlatformServletHandler}. The path is the
 * request path inside the context; true means the request has been answered.
 */
@FunctionalInterface
public interface PlatformRequestHandler {
    boolean handle(String path, HttpServletRequestFacade request, HttpServletResponseFacade response) throws IOException;
}
