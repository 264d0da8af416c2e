package com.obtetro.servlet.http;

import jakarta.servlet.http.Cookie;

/** A cookie as the product handles it; it is a host cookie, so it can be added to any response. */
public class CookieFacade extends Cookie {

    public CookieFacade(String name, String value) {
        super(name, value);
    }

    static CookieFacade of(Cookie cookie) {
        if (cookie instanceof CookieFacade) {
            return (CookieFacade) cookie;
        }
        CookieFacade facade = new CookieFacade(cookie.getName(), cookie.getValue());
        cookie.getAttributes().forEach(facade::setAttribute);
        return facade;
    }
}
