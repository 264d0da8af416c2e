package com.obtetro.servlet.http;

import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The product's request type. It is a host request wrapper, so it can be handed to any host API
 * that takes a request, and every standard method can be overridden by a subclass.
 */
public class HttpServletRequestFacade extends HttpServletRequestWrapper {

    public HttpServletRequestFacade(HttpServletRequest request) {
        this(request, FacadeWrappingPolicy.KEEP_WRAPPED);
    }

    public HttpServletRequestFacade(HttpServletRequest request, FacadeWrappingPolicy policy) {
        super(policy == FacadeWrappingPolicy.UNWRAP && request instanceof HttpServletRequestFacade
                ? ((HttpServletRequestFacade) request).getHostRequest()
                : request);
    }

    /** The argument itself when it is already a facade, else a facade around it. */
    public static HttpServletRequestFacade of(ServletRequest request) {
        if (request == null) {
            return null;
        }
        if (request instanceof HttpServletRequestFacade) {
            return (HttpServletRequestFacade) request;
        }
        return new HttpServletRequestFacade((HttpServletRequest) request);
    }

    /** The host request interface, for reflective look-ups of host methods. */
    public static Class<?> getHttpServletRequestClass() {
        return HttpServletRequest.class;
    }

    /**
     * Walks the chain of request wrappers below the facade and returns the first one of the given
     * type, or null.
     */
    public static Object unpackWrappedRequestType(HttpServletRequestFacade request, Class<?> type) {
        ServletRequest current = request;
        while (current != null) {
            if (type.isInstance(current)) {
                return current;
            }
            current = current instanceof ServletRequestWrapper ? ((ServletRequestWrapper) current).getRequest() : null;
        }
        return null;
    }

    /** The request this facade delegates to. */
    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) getRequest();
    }

    /** The class of the host request under all facades. */
    public Class<?> getClassOfDelegate() {
        return getHostRequest().getClass();
    }

    private HttpServletRequest getHostRequest() {
        HttpServletRequest current = getHttpServletRequest();
        while (current instanceof HttpServletRequestFacade) {
            current = ((HttpServletRequestFacade) current).getHttpServletRequest();
        }
        return current;
    }

    public HttpSessionFacade getSessionKsso() {
        return HttpSessionFacade.of(getSession());
    }

    /** Null when there is no session and create is false. */
    public HttpSessionFacade getSessionKsso(boolean create) {
        return HttpSessionFacade.of(getSession(create));
    }

    /** Null when the request carries no cookies, as getCookies(). */
    public CookieFacade[] getCookiesKsso() {
        Cookie[] cookies = getCookies();
        if (cookies == null) {
            return null;
        }
        CookieFacade[] result = new CookieFacade[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            result[i] = CookieFacade.of(cookies[i]);
        }
        return result;
    }
}
