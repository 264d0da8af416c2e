package com.obtetro.servlet.http;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A response that remembers the status it was given, also through sendError and sendRedirect,
 * so that the status can still be read after the host has handled the request.
 */
public class StatusPreservableHeaderAwareResponse extends HttpServletResponseFacade {

    private int status = SC_OK;

    public StatusPreservableHeaderAwareResponse(HttpServletResponse response) {
        super(response);
        if (response.getStatus() > 0) {
            this.status = response.getStatus();
        }
    }

    public static StatusPreservableHeaderAwareResponse of(HttpServletResponseFacade response) {
        if (response instanceof StatusPreservableHeaderAwareResponse) {
            return (StatusPreservableHeaderAwareResponse) response;
        }
        return new StatusPreservableHeaderAwareResponse(response);
    }

    @Override
    public void setStatus(int sc) {
        this.status = sc;
        super.setStatus(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        this.status = sc;
        super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        this.status = sc;
        super.sendError(sc, msg);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        this.status = SC_FOUND;
        super.sendRedirect(location);
    }

    @Override
    public int getStatus() {
        return status;
    }
}
