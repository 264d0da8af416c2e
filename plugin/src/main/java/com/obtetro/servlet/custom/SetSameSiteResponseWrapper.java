package com.obtetro.servlet.custom;

import com.obtetro.servlet.ServletOutputStreamFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Calls {@link #setSameSiteCookie()} at the last points where headers can still change: before
 * the body stream or writer is handed out, and before an error or a redirect is sent.
 */
public abstract class SetSameSiteResponseWrapper extends HttpServletResponseFacade {

    protected SetSameSiteResponseWrapper(HttpServletResponseFacade response) {
        super(response);
    }

    protected abstract void setSameSiteCookie();

    @Override
    public ServletOutputStreamFacade getOutputStreamFacade() throws IOException {
        setSameSiteCookie();
        return super.getOutputStreamFacade();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        setSameSiteCookie();
        return super.getWriter();
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        setSameSiteCookie();
        super.sendError(sc, msg);
    }

    @Override
    public void sendError(int sc) throws IOException {
        setSameSiteCookie();
        super.sendError(sc);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        setSameSiteCookie();
        super.sendRedirect(location);
    }
}
