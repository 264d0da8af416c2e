/*
 * Ties a SAML login to the browser that started it, using a random token kept in a cookie. bind
 * reuses or creates the token, sets the cookie and also stores the token on the request, so later
 * reads in the same request see it before the browser returns the cookie. bound wraps an
 * AuthnStateCache so that every key is the AuthnRequest id plus that token. A request without the
 * same token therefore cannot remove state that another browser stored. isRequired decides whether
 * this binding applies at all.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;

/**
 * Binds a SAML login browser request to the currently open browser session.
 */
public final class SamlLoginBrowserBinding {

    static final String COOKIE_NAME = "ksso_saml_browser";

    private static final String TOKEN_ATTRIBUTE = SamlLoginBrowserBinding.class.getName() + ".token";

    /**
     * 30 minutes, written into Max-Age as 1800 seconds.
     */
    private static final long MAX_AGE_SECONDS = TimeUnit.MINUTES.toSeconds(30);

    private static final SecureRandom RANDOM = new SecureRandom();

    private SamlLoginBrowserBinding() {
    }

    public static boolean isRequired(KerbConfManager kerbConfManager, ApplicationProperties applicationProperties) {
        return !kerbConfManager.isAllowSamlLoginWithoutBrowserBinding() && StringUtils.startsWithIgnoreCase(applicationProperties.getBaseUrl(UrlMode.CANONICAL), "https://");
    }

    /**
     * An existing well-formed token is reused, so a repeated login keeps its key and only the
     * cookie's lifetime is renewed. Otherwise 32 random bytes encode to 43 unpadded URL-safe
     * Base64 characters, the shape tokenFromCookie accepts.
     */
    public static void bind(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        String token = tokenFromCookie(req);
        if (token == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        // An empty context path becomes "/", so the cookie covers the whole site.
        String path = StringUtils.isBlank(req.getContextPath()) ? "/" : req.getContextPath();
        // SameSite=None lets the cookie go with a cross-site request such as an IdP posting back,
        // and browsers accept SameSite=None only with Secure.
        resp.addHeader("Set-Cookie", COOKIE_NAME + "=" + token + "; Max-Age=" + MAX_AGE_SECONDS + "; Path=" + path + "; HttpOnly; Secure; SameSite=None");
        // The new cookie reaches the request only on the browser's next call, so the token is also
        // kept here for later reads within this request.
        req.setAttribute(TOKEN_ATTRIBUTE, token);
    }

    /**
     * The token is looked up on each put or remove, not when the wrapper is made, so a bind later
     * in the same request still takes effect.
     */
    public static AuthnStateCache bound(AuthnStateCache cache, HttpServletRequestFacade req) {
        return new AuthnStateCache() {
            @Override
            public void put(String authnRequestId, AuthnState state) {
                cache.put(key(authnRequestId, token(req)), state);
            }

            @Override
            public Object remove(String authnRequestId) {
                String token = token(req);
                // With no token, remove returns null without looking in the cache.
                return token == null ? null : cache.remove(key(authnRequestId, token));
            }
        };
    }

    /**
     * For example, id "abc" with token "tok" gives "abc:tok", and a null token gives "abc:".
     */
    static String key(String authnRequestId, String token) {
        return authnRequestId + ":" + StringUtils.defaultString(token);
    }

    static boolean hasToken(HttpServletRequestFacade req) {
        return tokenFromCookie(req) != null;
    }

    private static String token(HttpServletRequestFacade req) {
        Object token = req.getAttribute(TOKEN_ATTRIBUTE);
        // A token set by bind in this request wins; otherwise the cookie is used.
        return token instanceof String ? (String) token : tokenFromCookie(req);
    }

    // Only accepts values shaped like a token issued by bind (32 bytes, unpadded URL-safe Base64)
    private static String tokenFromCookie(HttpServletRequestFacade req) {
        CookieFacade cookie = CookieUtil.getCookie(req, COOKIE_NAME);
        String value = cookie == null ? null : cookie.getValue();
        // Padded, too short or too long values, or values with other characters, yield null, so
        // bind issues a fresh token for them.
        return value != null && value.matches("[A-Za-z0-9_-]{43}") ? value : null;
    }
}
