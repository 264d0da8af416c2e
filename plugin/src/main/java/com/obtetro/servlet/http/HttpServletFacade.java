package com.obtetro.servlet.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Base of the product's servlets: the host calls service, the product's code gets serviceKsso,
 * which hands GET (and HEAD) to doGetKsso and POST to doPostKsso. Anything else, and any hook not
 * overridden, answers 405 Method Not Allowed.
 */
public class HttpServletFacade extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // the request has arrived: a SCIM client's Authorization header is for this servlet
        req.setAttribute(WrappedScimAuthHeaderRequest.REVEALED_ATTRIBUTE, Boolean.TRUE);
        serviceKsso(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(resp));
    }

    protected void serviceKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String method = req.getMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) {
            doGetKsso(req, resp);
        } else if ("POST".equals(method)) {
            doPostKsso(req, resp);
        } else {
            methodNotAllowed(resp);
        }
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        methodNotAllowed(resp);
    }

    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        methodNotAllowed(resp);
    }

    private static void methodNotAllowed(HttpServletResponseFacade resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
