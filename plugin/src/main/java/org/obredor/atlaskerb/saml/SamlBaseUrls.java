/*
 * Canonicalizes configured base URLs and checks whether the current request's base URL is one of
 * them. parse turns a configured string into distinct normalized entries. matching rebuilds the
 * request's scheme, host, port and context path and normalizes it the same way, so plain string
 * equality decides the match.
 */
package org.obredor.atlaskerb.saml;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.CheckedFunction0;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

final class SamlBaseUrls {
    private SamlBaseUrls() { }

    static List<String> parse(String configured) {
        return Arrays.stream(StringUtils.defaultString(configured).split("[\\s,]+"))
                .map(SamlBaseUrls::normalize).filter(Option::isDefined).map(Option::get).distinct().collect(Collectors.toList());
    }

    /**
     * With nothing allowed, the request is not inspected at all.
     */
    static Option<String> matching(HttpServletRequestFacade req, List<String> allowed) {
        if (allowed.isEmpty()) {
            return Option.none();
        }

        // Query string and servlet path are left out; if the request URL cannot be parsed, the
        // result is empty.
        return Try.of((CheckedFunction0<URI>) () -> URI.create(req.getRequestURL().toString()))
                .toOption().flatMap(url -> normalize(url.getScheme() + "://" + url.getHost()
                + (url.getPort() < 0 ? "" : ":" + url.getPort()) + StringUtils.defaultString(req.getContextPath())))
                .filter(allowed::contains);
    }

    static Option<String> normalize(String url) {
        return Try.of((CheckedFunction0<URI>) () -> URI.create(url.trim())).toOption()
                .filter(uri -> uri.getHost() != null)
                .filter(uri -> "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                .map(uri -> {
                    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                    boolean defaultPort = uri.getPort() < 0 || ("http".equals(scheme) && uri.getPort() == 80)
                            || ("https".equals(scheme) && uri.getPort() == 443);
                    return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                            + (defaultPort ? "" : ":" + uri.getPort())
                            + StringUtils.removeEnd(StringUtils.defaultString(uri.getRawPath()), "/");
                });
    }
}
