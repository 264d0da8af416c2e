package com.obtetro.servlet.http;

import java.security.Principal;

/**
 * A request that keeps the authentication the product established (remote user, principal, auth
 * type) when the request is passed further down the chain, where the host may wrap it again.
 */
public class AuthContextPreservableHttpServletRequest extends HttpServletRequestFacade {

    private final String remoteUser;
    private final Principal principal;
    private final String authType;

    protected AuthContextPreservableHttpServletRequest(HttpServletRequestFacade request) {
        super(request);
        this.remoteUser = request.getRemoteUser();
        this.principal = request.getUserPrincipal();
        this.authType = request.getAuthType();
    }

    public static HttpServletRequestFacade of(HttpServletRequestFacade request) {
        if (request instanceof AuthContextPreservableHttpServletRequest) {
            return request;
        }
        return new AuthContextPreservableHttpServletRequest(request);
    }

    @Override
    public String getRemoteUser() {
        String current = super.getRemoteUser();
        return current != null ? current : remoteUser;
    }

    @Override
    public Principal getUserPrincipal() {
        Principal current = super.getUserPrincipal();
        return current != null ? current : principal;
    }

    @Override
    public String getAuthType() {
        String current = super.getAuthType();
        return current != null ? current : authType;
    }
}
