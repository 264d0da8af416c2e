package com.obtetro.servlet;

/** Creates the servlet handlers that a {@link PlatformServer} serves under a context path. */
public final class PlatformServletHandlers {

    private PlatformServletHandlers() {
    }

    public static PlatformServletHandler create() {
        return new PlatformServletHandler(null);
    }

    public static PlatformServletHandler create(PlatformRequestHandler requestHandler) {
        return new PlatformServletHandler(requestHandler);
    }
}
