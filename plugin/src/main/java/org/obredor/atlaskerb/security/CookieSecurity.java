package org.obredor.atlaskerb.security;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.CookieFacade;

import org.obredor.atlaskerb.utils.HttpUrlUtils;

/**
 * Cookie factories: every cookie made here is HTTP only, so page scripts cannot read it.
 */
public class CookieSecurity {
    public static CookieFacade newHttpOnlyCookie(String name, String value) {
        CookieFacade cookie = new CookieFacade(name, value);
        cookie.setHttpOnly(true);
        // This is set explicitly, so the cookie is also sent over plain http.
        cookie.setSecure(false);
        return cookie;
    }

    public static CookieFacade newSecureHttpOnlyCookie(String name, String value) {
        // Builds on the HTTP only variant, so the secure flag is the only difference.
        CookieFacade cookie = newHttpOnlyCookie(name, value);
        cookie.setSecure(true);
        return cookie;
    }

    /**
     * Just like new {@link com.obtetro.servlet.http.CookieFacade}, but creates an HTTP only cookie
     * and determines whether to set it to be secure (only sent over https) dynamically, depending on whether
     * the application uses https.
     *
     * @param appProps Application properties used to determine whether the application uses https
     * @param name Cookie name
     * @param value Cookie value
     * @return A newly generated cookie, marked as http only. Secure only if the application uses https.
     */
    public static CookieFacade cookieWithDynamicSecurity(ApplicationProperties appProps, String name, String value) {
        return HttpUrlUtils.applicationUsesHttps(appProps) ?
                newSecureHttpOnlyCookie(name, value) : newHttpOnlyCookie(name, value);
    }
}
