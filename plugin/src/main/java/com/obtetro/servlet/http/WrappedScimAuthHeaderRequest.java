package com.obtetro.servlet.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A SCIM request on its way through the filters: its Authorization header carries the SCIM
 * client's credentials, meant for the SCIM servlet and not for a login to the host, so the header
 * is hidden until the request reaches one of the product's servlets ({@link HttpServletFacade}
 * marks it with {@link #REVEALED_ATTRIBUTE}).
 */
public class WrappedScimAuthHeaderRequest extends HttpServletRequestFacade {

    static final String REVEALED_ATTRIBUTE = WrappedScimAuthHeaderRequest.class.getName() + ".revealed";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    protected WrappedScimAuthHeaderRequest(HttpServletRequestFacade request) {
        super(request);
    }

    public static HttpServletRequestFacade of(HttpServletRequestFacade request) {
        if (request instanceof WrappedScimAuthHeaderRequest) {
            return request;
        }
        return new WrappedScimAuthHeaderRequest(request);
    }

    private boolean isHidden(String name) {
        return AUTHORIZATION_HEADER.equalsIgnoreCase(name) && !Boolean.TRUE.equals(getAttribute(REVEALED_ATTRIBUTE));
    }

    @Override
    public String getHeader(String name) {
        return isHidden(name) ? null : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return isHidden(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        List<String> names = new ArrayList<>();
        for (Enumeration<String> e = super.getHeaderNames(); e != null && e.hasMoreElements(); ) {
            String name = e.nextElement();
            if (!isHidden(name)) {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }
}
