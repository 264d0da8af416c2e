/*
 * Helpers for servlet requests and URL strings: http/https scheme checks, URI normalization, path
 * prefix handling, reading Basic credentials from Authorization headers, and turning relative
 * paths into absolute URLs against the application base URL. Most methods wrap parsing in vavr Try
 * or Option, so bad or null input yields a fallback value or an empty Option instead of an
 * exception; isValidURI is the throwing counterpart of validateURL. The prefix helpers pass their
 * result through tryNormalizeURI and return only its path. credentialsWithBasicAuthentication and
 * credentialsWithBasicAuthSingleHeader both decode through getCredentialsFromBasicAuthHeader.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

import shaded.org.apache.commons.codec.binary.Base64;

public class HttpUrlUtils {

    /**
     * Returns true if the string parses as a URI with an http or https scheme.
     */
    public static boolean validateURL(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();

            return (scheme != null) && (scheme.equals("https") || scheme.equals("http"));
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    /**
     * Validates and ensures string given is valid URI with protocol
     */
    public static boolean isValidURI(String maybeUri) throws URISyntaxException, NullPointerException {
        // Syntax errors and a null argument reach the caller as exceptions instead of being mapped
        // to false.
        URI uri = new URI(maybeUri);
        String scheme = uri.getScheme();

        return (scheme != null) && (scheme.equals("https") || scheme.equals("http"));
    }

    public static Try<URI> tryNormalizeURI(String taintedURI) {
        return Try.of(() -> taintedURI)
                .mapTry(uri -> uri.replaceAll("\\s+", ""))
                .mapTry(URI::new)
                .mapTry(URI::normalize);
    }

    public static String getIdPIdFromPath(HttpServletRequest req) {
        return Try.of(() -> {
            // Returns the second-to-last path segment: "/idp/abc/config" is cut to "/idp/abc",
            // then "abc" is taken. A null path info or one without a slash throws inside the Try
            // and gives "".
            String path = req.getPathInfo();
            path = path.substring(0, path.lastIndexOf("/"));
            return path.substring(path.lastIndexOf("/") + 1);
        }).getOrElse("");
    }

    public static String getPluginAdminBase(HttpServletRequest request) {
        return request.getContextPath() + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    }

    public static String stripPrefixFromUri(String uriPath, String maybePrefix) {
        // A null prefix becomes "", so startsWith matches and replaceFirst("", "") leaves the path
        // unchanged.
        String prefix = Option.of(maybePrefix).getOrElse("");
        // The prefix is passed to replaceFirst as a regular expression. Example:
        // "/plugins/servlet/x?a=1" with prefix "/plugins/servlet" becomes "/x?a=1", and getPath
        // drops the query to give "/x". Any failure returns uriPath as given.
        return Try.of(() -> uriPath)
                .mapTry(uri -> uri.startsWith(prefix)
                        ? uri.replaceFirst(prefix, "")
                        : uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static String addPrefixIfNotInPath(String uriPath, String prefix) {
        // One trailing slash is removed before the prefix test: "/admin/" with prefix "/plugins"
        // becomes "/admin" and then "/plugins/admin". A null prefix makes startsWith throw, so
        // uriPath is returned unchanged.
        return Try.of(() -> uriPath)
                .map(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(uri -> uri.startsWith(prefix)
                        ? uri
                        : prefix + uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static boolean isRemoteIpValveConfigured() {
        // Detects a RemoteIpValve by looking for it on the current call stack
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().contains("RemoteIpValve")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSystemAdmin(UserManager userManager, HttpServletRequest request) {
        UserKey remoteUser = userManager.getRemoteUserKey(request);
        // An anonymous request has no user key and gives false without calling isSystemAdmin.
        return remoteUser != null && userManager.isSystemAdmin(remoteUser);
    }

    public static String getInternalPath(String uri, String contextPath) {
        // Assumes uri starts with contextPath: "/ctx/plugins/x" with "/ctx" gives "/plugins/x",
        // and an empty context path returns the whole URI.
        return uri.substring(contextPath.length());
    }

    public static String getInternalPath(HttpServletRequest req) {
        return getInternalPath(req.getRequestURI(), req.getContextPath());
    }

    private static boolean isAuthHeaderValueBasic(String authzHeaderValue) {
        // Case-insensitive prefix match, so "basic ..." also counts; a null value gives false.
        return StringUtils.startsWithIgnoreCase(authzHeaderValue, "Basic");
    }

    public static boolean requestHasBasicAuth(HttpServletRequest request) {
        Enumeration<String> headers = request.getHeaders("Authorization");
        // Scans every Authorization header value, not only the first one.
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            if (isAuthHeaderValueBasic(header)) {
                return true;
            }
        }
        return false;
    }

    public static String getBasicAuthHeader(HttpServletRequest request) {
        Enumeration<String> headers = request.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            // Returns the first Basic value found, or null when none matches.
            String header = headers.nextElement();
            if (isAuthHeaderValueBasic(header)) {
                return header;
            }
        }
        return null;
    }

    public static Option<Tuple2<String, String>> credentialsWithBasicAuthentication(HttpServletRequest req) {
        Enumeration<String> headers = req.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            String basic = headers.nextElement();
            // A Basic-prefixed value is used only when another Authorization value follows; the
            // two are joined with a space and parsed, so values "Basic" and "<body>" become "Basic
            // <body>". A Basic value that comes last gives none.
            if (headers.hasMoreElements() && isAuthHeaderValueBasic(basic)) {
                String basicBase64Encoded = basic + " " + headers.nextElement();
                return getCredentialsFromBasicAuthHeader(basicBase64Encoded);
            }
        }
        return Option.none();
    }
    public static Option<Tuple2<String, String>> credentialsWithBasicAuthSingleHeader(HttpServletRequest request) {
        // Reads only the first Authorization header; a null request or a missing header gives
        // none.
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader);
    }


    /**
     * @param authHeader Full value of HTTP request header - including type "Basic"
     */
    public static Option<Tuple2<String, String>> getCredentialsFromBasicAuthHeader(String authHeader) {
        // The body is the text after the first space. It is Base64-decoded as UTF-8 and split at
        // the first colon only, so decoded text " user : a:b " gives (user, a:b) after trimming.
        // Decoded text without a colon, or a blank user name, gives none.
        return Option.of(authHeader)
                .filter(HttpUrlUtils::isAuthHeaderValueBasic)
                .map(basicAuthHeader -> StringUtils.substringAfter(basicAuthHeader, " "))
                .map(basicAuthBody -> Base64.decodeBase64(basicAuthBody.getBytes(StandardCharsets.UTF_8)))
                .map(bytes -> StringUtils.toEncodedString(bytes, StandardCharsets.UTF_8))
                .filter(credentials -> credentials.contains(":"))
                .map(credentials -> Tuple.of(StringUtils.substringBefore(credentials, ":"), StringUtils.substringAfter(credentials, ":")))
                .map(tuple -> tuple.map(String::trim, String::trim))
                .filter(tuple -> StringUtils.isNotBlank(tuple._1()));
    }

    public static String sanitizeUrlForTrailingSlashes(String taintedUrl) {
        return Try.of(() -> taintedUrl)
                .mapTry(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                .getOrElse(taintedUrl);
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        // A null value gives "" instead of an exception; spaces are encoded as "+".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }


    public static boolean isValidAndNonEmptyUri(String maybeValidUri) {
        // Null, empty and whitespace-only strings give false before the http/https scheme check
        // runs.
        return Option.of(maybeValidUri)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isNotEmpty)
                .map(HttpUrlUtils::validateURL).getOrElse(false);
    }

    /*
     *  Transforms application-specific paths (eg. /oauth2/) to absolute urls based on the
     *  application's base url. Urls that are already absolute are returned unchanged.
     * */
    public static String transformToAbsoluteUrl(String url, ApplicationProperties applicationProperties) {
        if (StringUtils.isBlank(url)) {
            return url;
        }

        try {
            // Counts as absolute only when URL accepts the protocol and toURI parses it;
            // "/oauth2/" has no protocol and falls through to the base-URL branch.
            new URL(url).toURI();
            return url;
        } catch (MalformedURLException | URISyntaxException e) {
            try {
                return UriBuilder.fromUri(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))
                        .path(url)
                        .build()
                        .toURL()
                        .toString();
            } catch (MalformedURLException ex) {
                // Callers receive null when the built URI cannot be converted to a URL.
                return null;
            }
        }
    }

}
