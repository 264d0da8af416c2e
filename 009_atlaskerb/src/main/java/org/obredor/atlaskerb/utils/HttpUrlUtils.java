/*
 * Stateless helpers for request URLs, link targets and HTTP Basic credentials on servlet request
 * facades. getTargetLinkUrl accepts absolute http(s) URLs only when they sit under a given base
 * URL. It accepts relative ones only when they lack "://", and it rejects both kinds if they
 * contain a script marker. The credential helpers pass an Authorization header value to
 * getCredentialsFromBasicAuthHeader, which decodes the Base64 body and splits it at the first
 * colon. The path helpers combine prefix handling with tryNormalizeURI. removeAuthHeader returns a
 * wrapper that hides the Authorization header from name lookups and from the header-name list.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.Array;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class HttpUrlUtils {

    /**
     * Any failure yields false. This includes a null base URL and one without a scheme, where the
     * null getScheme throws inside mapTry.
     */
    public static boolean applicationUsesHttps(ApplicationProperties appProps) {

        return Try.of(() -> new URI(appProps.getBaseUrl(UrlMode.ABSOLUTE)))
                .mapTry(uri -> uri.getScheme().equalsIgnoreCase("https"))
                .getOrElse(false);
    }
    
    /**
     * Returns the parsed URI's text when validation passes, and null when parsing fails or
     * validation rejects it. A null urlString makes the URI constructor throw, so it also gives
     * null.
     */
    public static String getTargetLinkUrl(String urlString, String baseUrl) {

        return Try.of(() -> urlString)
                .mapTry(link -> new URI(link))
                .filterTry(uri -> uri.isAbsolute() ? validateAbsoluteUri(uri, baseUrl) : validateRelativeUri(uri))
                .map(URI::toString)
                .getOrNull();
    }

    /**
     * First converts to a URL and keeps only http or https. The full URL text must then start with
     * baseUrl on a boundary: the text equals baseUrl, baseUrl ends in "/", or the next character
     * is "/", "?" or "#". For base B, both B/x and B?q pass, while B followed by "le" fails. A
     * null baseUrl fails the startsWith test.
     */
    private static boolean validateAbsoluteUri(URI uri, String baseUrl) {

        // Any exception in the chain, such as toURL failing for a protocol without a handler, ends
        // in false just like a failed filter.
        return Try.of(()->uri)
                .mapTry(URI::toURL)
                .filterTry(url -> Array.of("http", "https").contains(url.getProtocol()))
                .mapTry(URL::toString)
                .filterTry(urlString -> StringUtils.startsWith(urlString, baseUrl)
                        && (urlString.length() == baseUrl.length() || StringUtils.endsWith(baseUrl, "/")
                        || "/?#".indexOf(urlString.charAt(baseUrl.length())) >= 0))
                .filterTry(urlString -> !StringUtils.contains(urlString, "javascript:"))
                .filterTry(urlString -> !StringUtils.contains(urlString, "<script"))
                .mapTry(urlString -> true)
                .getOrElse(false);

    }

    /**
     * Relative references reach this method only because they have no scheme. Rejecting "://"
     * anywhere also catches that sequence inside the path or query.
     */
    private static boolean validateRelativeUri(URI uri) {

        return Try.of(()->uri)
                .mapTry(URI::toString)
                .filterTry(uriString -> !StringUtils.contains(uriString, "://"))
                .filterTry(uriString -> !StringUtils.contains(uriString, "javascript:"))
                .filterTry(uriString -> !StringUtils.contains(uriString, "<script"))
                .mapTry(urlString -> true)
                .getOrElse(false);

    }

    /**
     * Syntax errors give false instead of throwing. Only a lowercase http or https scheme counts,
     * because getScheme keeps the case as written. Null input throws NullPointerException from the
     * URI constructor.
     */
    public static boolean validateURI(String url) {

        try {

            URI uri = new URI(url);
            String scheme = uri.getScheme();

            return scheme != null && (scheme.equals("https") || scheme.equals("http"));

        } catch (URISyntaxException e) {
            return false;
        }

    }

    /**
     * Checks that the given URI parses and uses the http or https scheme.
     *
     * @param maybeUri a tainted URI
     * @return True if the uri is valid and has supported protocol
     * @throws URISyntaxException
     * @throws NullPointerException
     */
    public static boolean isValidURI(String maybeUri) throws URISyntaxException, NullPointerException {

        // Unlike validateURI, syntax errors reach the caller as URISyntaxException.
        URI uri = new URI(maybeUri);

        String scheme = uri.getScheme();

        return scheme != null && (scheme.equals("https") || scheme.equals("http"));
    }

    /**
     * All whitespace is removed before parsing, not just trimmed, so "a b/c" becomes "ab/c".
     * normalize then drops "." segments and resolves ".." against earlier segments. Null input
     * fails inside the Try.
     */
    public static Try<URI> tryNormalizeURI(String taintedURI) {
        return Try.of(() -> taintedURI)
                .mapTry(uri -> uri.replaceAll("\\s+", ""))
                .mapTry(uri -> new URI(uri))
                .mapTry(URI::normalize);
    }

    /**
     * A null prefix becomes empty, which every path starts with, so nothing is stripped. Only the
     * path component is returned, so any query or fragment is dropped. For example, prefix /app
     * and /app/a/../b?x=1 give /b. On any failure, including a null uriPath, uriPath comes back
     * unchanged.
     */
    public static String stripPrefixFromUri(String uriPath, String maybePrefix) {
        final String prefix = Option.of(maybePrefix).getOrElse("");  //NOSONAR
        return Try.of(() -> uriPath)
                .mapTry(uri -> uri.startsWith(prefix) ? uri.replaceFirst(prefix, "") : uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    /**
     * Add a prefix to a URI path unless it already starts with it
     *
     * @param uriPath URI path
     * @param prefix  prefix to add
     * @return URI
     */
    public static String addPrefixIfNotInPath(String uriPath, String prefix) {
        // Drops one trailing slash, adds the prefix when it is missing, then normalizes and keeps
        // only the path. For example, prefix /app and /x/ give /app/x. On failure, including a
        // null prefix that makes startsWith throw, the input path is returned.
        return Try.of(() -> uriPath)
                .map(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(uri -> uri.startsWith(prefix) ? uri : prefix + uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    /**
     * Returns user info, host and port together, for example user@h:8080. Parse failures give an
     * empty string. A URI without an authority gives null, because map carries the null through
     * and getOrElse keeps it.
     */
    public static String extractAuthority(String url) {

        return Try.of(()-> new URI(url))
                .map(URI::getAuthority)
                .getOrElse("");
    }

    /**
     * The valve is found only if the current thread entered through it, so calls made on threads
     * outside request handling return false.
     */
    public static boolean isRemoteIpValveConfigured() {
        // The valve shows up on the current call stack when it is configured
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            if (ste.getClassName().contains("RemoteIpValve")) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the request has no logged-in user, the method returns false without asking about admin
     * rights.
     */
    public static boolean isSystemAdmin(UserManager userManager, HttpServletRequestFacade request) {

        UserKey remoteUser = userManager.getRemoteUserKey(request);

        return remoteUser != null && userManager.isSystemAdmin(remoteUser);

    }

    /**
     * Cuts off contextPath.length() characters without checking that uri starts with contextPath.
     * For example, /ctx/a/b with /ctx gives /a/b. A contextPath longer than uri throws
     * StringIndexOutOfBoundsException.
     */
    public static String getInternalPath(String uri, String contextPath) {

        if (uri != null && contextPath != null) {

            return uri.substring(contextPath.length());

        } else {

            return "";

        }

    }
    /**
     * Keeps the text before the first "?". A null path fails inside the Try and is returned as
     * null.
     */
    public static String stripQueryStringFromInternalPath(String internalPath){

        return Try.of(()->internalPath)
                .mapTry(uri -> uri.split("\\?")[0])
                .getOrElse(internalPath);
    }

    /**
     * Servlet request URIs exclude the query string, so for a standard request the split returns
     * the URI unchanged.
     */
    public static String stripQueryStringFromUri(HttpServletRequestFacade request) {

        return Try.of(request::getRequestURI)
                .mapTry(uri -> uri.split("\\?")[0])
                .getOrElse(request.getRequestURI());
    }

    /**
     * A null request gives an empty string instead of throwing.
     */
    public static String getInternalPath(HttpServletRequestFacade req) {

        if (req == null) {

            return "";

        } else {

            return getInternalPath(req.getRequestURI(), req.getContextPath());
        }


    }

    public static String contextAwarePath(HttpServletRequestFacade req, String path) {

        return ContextAware.of(req).path(path);

    }
    
    /**
     * A case-insensitive prefix test, so "basic" and "BASIC" both match. A null value never
     * matches.
     */
    private static boolean isAuthHeaderValueBasic(String authzHeaderValue){
        return StringUtils.startsWithIgnoreCase(authzHeaderValue,"Basic");
    }

    /**
     * Examines every Authorization header value, not only the first, and returns true at the first
     * Basic one.
     */
    public static boolean requestHasBasicAuthHeader(HttpServletRequestFacade request) {

        for (Enumeration<String> headers = request.getHeaders("Authorization"); headers.hasMoreElements(); ) {

            String header = headers.nextElement();

            if (isAuthHeaderValueBasic(header)) return true;

        }

        return false;
    }
    
    /**
     * Returns the whole first Basic header value, scheme word included, or null when there is
     * none.
     */
    public static String getBasicAuthHeader(HttpServletRequestFacade request){
        for (Enumeration<String> headers = request.getHeaders("Authorization"); headers.hasMoreElements(); ) {

            final String header = headers.nextElement();

            if (isAuthHeaderValueBasic(header)) return header;
        }
        return null;
    }

    /**
     * <p>Extract Username and Password from basic authentication header if multiple authentication headers are
     * found</p>
     *
     * @param req {@link HttpServletRequestFacade}
     * @return Option of username and password .
     */
    public static Option<Tuple2<String, String>> credentialsWithBasicAuthentication(final HttpServletRequestFacade req) {

        // Iterates over the values of all Authorization headers
        for (Enumeration<String> headers = req.getHeaders("Authorization"); headers.hasMoreElements(); ) {
            final String basic = headers.nextElement();
            // The basic authentication is composed out of two parts
            if (headers.hasMoreElements() && isAuthHeaderValueBasic(basic)) {
                // Joins the scheme value with the next header value using one space. Values Basic
                // and T become "Basic T", the form that getCredentialsFromBasicAuthHeader expects.
                final String basicBase64Encoded = basic + ' ' + headers.nextElement();
                return getCredentialsFromBasicAuthHeader(basicBase64Encoded);
            }
        }
        // Also reached when the only Basic value is the last header, because no second part
        // follows it.
        return Option.none();
    }

    /**
     * <p>Extract Username and Password if no multiple authentication headers are found</p>
     *
     * @param request {@link HttpServletRequestFacade}
     * @return Option of username and password tuple.
     */
    public static Option<Tuple2<String, String>> credentialsWithBasicAuthSingleHeader(final HttpServletRequestFacade request) {

        // getHeader returns only the first Authorization value, so a Basic header that comes after
        // another scheme is never seen here.
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader);
    }

    /**
     * Same chain as credentialsWithBasicAuthSingleHeader, keeping only the trimmed, non-blank
     * username.
     */
    public static Option<String> extractUsernameFromBasicAuthHeader(final HttpServletRequestFacade request) {

        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader)
                .map(Tuple2::_1);
    }
    /**
     * The token is the trimmed text after the first colon and may be empty, so "user:" gives
     * Some("").
     */
    public static Option<String> extractApiTokenFromBasicAuthHeader(final HttpServletRequestFacade request) {

        return credentialsWithBasicAuthSingleHeader(request).map(Tuple2::_2);
    }

    /**
     * Builds a tuple of username and password from the provided basic authentication header.
     *
     * If the decoded header has no ':' separator or the username is blank, an empty Option is
     * returned
     *
     * @param authHeader the basic authentication header which contains the base64 encoded
     *                   username and password
     * @return Option of username and password tuple
     */
    public static Option<Tuple2<String, String>> getCredentialsFromBasicAuthHeader(final String authHeader) {

        // Splitting at the first colon lets the password contain colons: "u:a:b" gives ("u",
        // "a:b"). A value with no space after the scheme word has an empty body, which decodes to
        // an empty string and fails the colon filter. Both parts are trimmed before the
        // blank-username check.
        return Option.of(authHeader)
                .filter(HttpUrlUtils::isAuthHeaderValueBasic)
                .map(basicAuthHeader -> StringUtils.substringAfter(basicAuthHeader, " "))
                .map(basicAuthBody -> Base64.decodeBase64(basicAuthBody.getBytes(StandardCharsets.UTF_8)))
                .map(bytes -> StringUtils.toEncodedString(bytes, StandardCharsets.UTF_8))
                .filter(credentials -> StringUtils.contains(credentials, ":"))
                .map(credentials -> Tuple.of(
                        StringUtils.substringBefore(credentials, ":"),
                        StringUtils.substringAfter(credentials, ":")
                ))
                .map(tuple -> tuple.map(String::trim, String::trim))
                .filter(tuple -> StringUtils.isNotBlank(tuple._1()));
    }

    /**
     * <p>Extract the username from the Authorization header</p>
     *
     * @param request {@link HttpServletRequestFacade}
     * @return Option of the username.
     */
    public static Option<String> getUsernameFromBasicAuthHeader(final HttpServletRequestFacade request) {

        // Same result as extractUsernameFromBasicAuthHeader. Only the first Authorization value is
        // examined.
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader)
                .map(Tuple2::_1);
    }

    /**
     * Takes a raw header value. A null or non-Basic value gives an empty Option.
     */
    public static Option<String> getUsernameFromBasicAuthHeader(final String authHeader) {

        return getCredentialsFromBasicAuthHeader(authHeader)
                .map(Tuple2::_1);
    }

    /**
     * Removes exactly one trailing slash, so "a//" becomes "a/". Null comes back as null.
     */
    public static String sanitizeUrlForTrailingSlashes(final String url) {

        return Option.of(url).toTry()
                .mapTry(value -> value.endsWith("/") ? value.substring(0, value.length() - 1) : value)
                .getOrElse(url);
    }

    /**
     * Null or blank input gives false before parsing, so validateURI never receives null here.
     */
    public static boolean isValidAndNonEmptyUri(String maybeValidUri){

        return Option.of(maybeValidUri)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isNotEmpty)
                .map(HttpUrlUtils::validateURI)
                .getOrElse(false);

    }

    /**
     * Null or blank input and already-valid absolute URLs are returned unchanged. Anything else is
     * treated as a path joined onto the absolute base URL by UriBuilder.path. The method returns
     * null when that result cannot become a URL.
     */
    public static String transformToAbsoluteUrl(String url, ApplicationProperties applicationProperties) {

        if(StringUtils.isBlank(url)){
            return url;
        }

        try {

            // This conversion only tests validity, and its result is discarded.
            new URL(url).toURI();
            return url;

        } catch (MalformedURLException | URISyntaxException e) {

            try {
                final URL stageWiseUrl = UriBuilder
                        .fromUri(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))
                        .path(url)
                        .build()
                        .toURL();
                return stageWiseUrl.toString();
            } catch (MalformedURLException ee){
                return null;
            }

        }

    }

    /**
     * If the URL is null or malformed, or opening the stream fails, the result falls back to
     * IOUtils.getEmptyInputStream(). The caller must close the returned stream.
     */
    public static InputStream urlToInputStream(String url){

        return Try.of(()->url)
                .mapTry(link -> new URL(link))
                .mapTry(URL::openStream)
                .orElse(Try.of(IOUtils::getEmptyInputStream))
                .getOrElse(IOUtils.getEmptyInputStream());


    }

    /**
     * Uses form encoding, so spaces become "+" rather than %20. Null becomes an empty string.
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return (value == null) ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Reverses urlEncode, so "+" decodes to a space. A malformed % escape throws
     * IllegalArgumentException.
     */
    public static String urlDecode(String value) throws UnsupportedEncodingException {
        return (value == null) ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Turns the checked exception of urlEncode into a failed Try.
     */
    public static Try<String> tryUrlEncode(String value){
        return Try.of(()->
                urlEncode(value)
        );

    }

    /**
     * The last value wins when a parameter repeats, so ?a=1&a=2 gives 2. An absent parameter gives
     * null.
     */
    public static String getLastParameter(String parameterName, HttpServletRequestFacade req) {
        String value = null;
        String[] pValues = req.getParameterValues(parameterName);
        if (pValues != null && pValues.length > 0)
            value = pValues[pValues.length - 1];
        return value;
    }

    /**
     * Puts "?" before the first pair and "&" before each later one. Starting from an empty buffer,
     * a=1 then b=2 give ?a=1&b=2. Blank or missing values add nothing.
     */
    public static void buildQueryString(StringBuffer queryString, String parameterName, HttpServletRequestFacade req) {
        String value = getLastParameter(parameterName, req);
        if (StringUtils.isNotBlank(value)) {
            queryString.append(queryString.length() == 0 ? "?" : "&");
            queryString.append(parameterName + "=" + value);
        }
    }

    /**
     * A plain substring test on the raw query string. A request without a query string returns
     * false.
     */
    public static boolean querystringHas(String queryStringPart, HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    /**
     * Removes the part of the URI after the context path from the full request URL, leaving
     * scheme, host, port and context path. A URL S/ctx/a with context /ctx gives S/ctx.
     */
    public static String getRequestBaseUrl(HttpServletRequestFacade req) {
        String uriWithoutContextPath = req.getRequestURI().replaceFirst(req.getContextPath(), "");
        return StringUtils.replace(req.getRequestURL().toString(), uriWithoutContextPath, "");
    }

    public static void sendSaveSuccess(HttpServletResponseFacade response) throws IOException {
        response.setStatus(200);
        response.getWriter().print("<html>Settings was saved</html>");
    }

    /**
     * The exception text is HTML-escaped before it is placed in the page.
     */
    public static void sendSaveError(HttpServletResponseFacade response, Exception e) throws IOException {
        response.setStatus(500);
        response.getWriter().print(String.format("<html>Settings was not saved. Error was:<br> %s</html>",
                StringEscapeUtils.escapeHtml4(String.valueOf(e))));
    }

    /**
     * Checks a custom client-address header first, then X-Forwarded-For, and returns whichever is
     * present as written, which may be a comma-separated proxy chain. The socket address is used
     * only when both are missing.
     */
    public static String getRemoteIpXForwardedFor(HttpServletRequestFacade req) {
        String forwardedFor = req.getHeader("[IP::client_addr]");

        if(forwardedFor!=null){
            return forwardedFor;
        }

        forwardedFor = req.getHeader("X-Forwarded-For");

        if (forwardedFor != null) {
            return forwardedFor;
        }

        return req.getRemoteAddr();
    }

    public static HttpServletRequestFacade removeAuthHeader(HttpServletRequestFacade request) {
        // The wrapper reads the same underlying servlet request. Only the three overridden header
        // methods hide Authorization.
        return new HttpServletRequestFacade(request.getHttpServletRequest()) {

            private Set<String> headerNameSet;

            @Override
            public Enumeration<String> getHeaderNames() {
                // The filtered name set is built on first call and cached in this wrapper
                // instance. Later calls return a new enumeration over the same set.
                if (headerNameSet == null) {
                    headerNameSet = new HashSet<>();
                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();
                        // The comparison ignores case, so the header is dropped from the name list
                        // under any casing.
                        if (!"Authorization".equalsIgnoreCase(headerName)) {
                            headerNameSet.add(headerName);
                        }
                    }
                }
                return Collections.enumeration(headerNameSet);

            }

            @Override
            public Enumeration<String> getHeaders(String name) {

                // Returns an empty enumeration instead of null, so loops such as
                // requestHasBasicAuthHeader simply find nothing.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return Collections.emptyEnumeration();
                }
                return super.getHeaders(name);
            }

            @Override
            public String getHeader(String name) {

                // Returning null makes the single-header credential helpers see no Authorization
                // header on this wrapper.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return null;
                }

                return super.getHeader(name);
            }

        };
    }
}
