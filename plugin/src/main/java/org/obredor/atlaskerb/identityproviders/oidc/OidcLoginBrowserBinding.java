package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.CookieUtil;

/**
 * Cookie-based binding of an OIDC login flow to the browser that started it.
 * On flow initiation a short-lived cookie named ksso_oidc_{hex of the first 16 bytes of sha256(state)} is set.
 * On callback, presence of that cookie shows the callback comes from the same browser that
 * initiated the flow. {@link #clear} expires the cookie again.
 * <p>
 * Uses SameSite=None; Secure over HTTPS and SameSite=Lax otherwise.
 */
public final class OidcLoginBrowserBinding {
    static final String COOKIE_PREFIX = "ksso_oidc_";
    private static final long MAX_AGE_SECONDS = TimeUnit.MINUTES.toSeconds(30);

    private OidcLoginBrowserBinding() {}

    public static void bind(final HttpServletRequestFacade req,
                            final HttpServletResponseFacade resp,
                            final String oidcIdpKsid,
                            final boolean https) {
        resp.addHeader("Set-Cookie",
                cookieHeader(req, oidcIdpKsid, MAX_AGE_SECONDS, https));
    }

    public static boolean isBound(final HttpServletRequestFacade req, final String oidcIdpKsid) {
        // A blank ksid counts as unbound, so it is never hashed, and hashing a null ksid would
        // throw. Only the cookie's presence is checked, not its value.
        return StringUtils.isNotBlank(oidcIdpKsid) &&
                CookieUtil.getCookie(req, cookieName(oidcIdpKsid)) != null;
    }

    /**
     * Max-Age=0 removes the cookie only if its name and Path match the ones set by bind.
     */
    public static void clear(final HttpServletRequestFacade req,
                             final HttpServletResponseFacade resp,
                             final String oidcIdpKsid,
                             final boolean https) {
        resp.addHeader("Set-Cookie",
                cookieHeader(req, oidcIdpKsid, 0L, https));
    }

    /**
     * The name depends only on oidcIdpKsid, so bind, isBound and clear agree. 16 digest bytes give
     * 32 hex digits after the prefix. %02x adds 256 to a negative byte, so each byte is always two
     * digits.
     */
    static String cookieName(final String oidcIdpKsid) {
        try {
            final byte[] hashBytes = MessageDigest.getInstance("SHA-256")
                    .digest(oidcIdpKsid.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(COOKIE_PREFIX);
            for (int i = 0; i < 16; i++) {
                hex.append(String.format("%02x", hashBytes[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static String cookieHeader(final HttpServletRequestFacade req,
                                       final String oidcIdpKsid,
                                       final long maxAgeSeconds,
                                       final boolean https) {
        // An empty context path would give an empty Path attribute, so the root is used instead.
        final String cookiePath = StringUtils.isBlank(req.getContextPath()) ? "/" : req.getContextPath();
        // Browsers reject SameSite=None without Secure, so plain HTTP uses Lax. Under Lax, a
        // cross-site POST callback arrives without the cookie.
        return cookieName(oidcIdpKsid) + "=1; Max-Age=" + maxAgeSeconds
                + "; Path=" + cookiePath
                + "; HttpOnly"
                + (https ? "; SameSite=None; Secure" : "; SameSite=Lax");
    }
}
