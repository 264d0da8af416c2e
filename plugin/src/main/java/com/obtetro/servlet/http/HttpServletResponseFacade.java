package com.obtetro.servlet.http;

import com.obtetro.servlet.ServletOutputStreamFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

/**
 * The product's response type. It is a host response wrapper, so it can be handed to host APIs.
 * The body stream goes through {@link #getOutputStreamFacade()}: a subclass that overrides it sees
 * every byte the host writes through {@link #getOutputStream()}.
 */
public class HttpServletResponseFacade extends HttpServletResponseWrapper {

    public HttpServletResponseFacade(HttpServletResponse response) {
        this(response, FacadeWrappingPolicy.KEEP_WRAPPED);
    }

    public HttpServletResponseFacade(HttpServletResponse response, FacadeWrappingPolicy policy) {
        super(policy == FacadeWrappingPolicy.UNWRAP && response instanceof HttpServletResponseFacade
                ? ((HttpServletResponseFacade) response).getHostResponse()
                : response);
    }

    /** The argument itself when it is already a facade, else a facade around it. */
    public static HttpServletResponseFacade of(ServletResponse response) {
        if (response == null) {
            return null;
        }
        if (response instanceof HttpServletResponseFacade) {
            return (HttpServletResponseFacade) response;
        }
        return new HttpServletResponseFacade((HttpServletResponse) response);
    }

    /** The host response interface, for reflective look-ups of host methods. */
    public static Class<?> getHttpServletResponseClass() {
        return HttpServletResponse.class;
    }

    /** The response this facade delegates to. */
    public HttpServletResponse getHttpServletResponse() {
        return (HttpServletResponse) getResponse();
    }

    private HttpServletResponse getHostResponse() {
        HttpServletResponse current = getHttpServletResponse();
        while (current instanceof HttpServletResponseFacade) {
            current = ((HttpServletResponseFacade) current).getHttpServletResponse();
        }
        return current;
    }

    /** The body stream of the response underneath. */
    public ServletOutputStreamFacade getOutputStreamFacade() throws IOException {
        return ServletOutputStreamFacade.of(getResponse().getOutputStream());
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return getOutputStreamFacade().asServletOutputStream();
    }
}
