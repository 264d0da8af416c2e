/*
 * Wraps a host HTTP session and forwards each attribute, lifecycle and timing call to it
 * unchanged. of maps a missing session to null, so callers test the facade for null as they would
 * the session itself.
 */
package com.obtetro.servlet.http;

import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;

/** The product's view of a host HTTP session. */
public class HttpSessionFacade {

    private final HttpSession session;

    protected HttpSessionFacade(HttpSession session) {
        this.session = session;
    }

    /** Null in, null out, so that an absent session stays absent. */
    public static HttpSessionFacade of(HttpSession session) {
        return session == null ? null : new HttpSessionFacade(session);
    }

    public HttpSession getHttpSession() {
        return session;
    }

    public Object getAttribute(String name) {
        return session.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        session.setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        session.removeAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        return session.getAttributeNames();
    }

    /**
     * After this call the servlet API makes the attribute calls on the same session throw
     * IllegalStateException, so this facade should not be used again.
     */
    public void invalidate() {
        session.invalidate();
    }

    public boolean isNew() {
        return session.isNew();
    }

    public String getId() {
        return session.getId();
    }

    public int getMaxInactiveInterval() {
        return session.getMaxInactiveInterval();
    }

    public long getLastAccessedTime() {
        return session.getLastAccessedTime();
    }
}
