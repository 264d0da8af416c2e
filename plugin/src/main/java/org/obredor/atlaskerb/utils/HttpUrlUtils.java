/*
 * Stateless static helpers for servlet requests and URLs, in four groups: checking link targets
 * against the base URL, cleaning and canonicalising paths, reading Basic Authorization
 * credentials, and building query strings or simple responses. The Basic auth readers share
 * getCredentialsFromBasicAuthHeader for decoding, and the path helpers share tryNormalizeURI. Most
 * Try-based helpers turn any exception, including NullPointerException, into a fallback value such
 * as null, false, "" or the input instead of throwing.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.Array;
import io.vavr.control.Option;
import io.vavr.control.Try;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class HttpUrlUtils {

    /**
     * Any failure gives false, for example a null base URL or one without a scheme. The scheme
     * comparison ignores case.
     */
    public static boolean applicationUsesHttps(ApplicationProperties appProps) {
        return Try.of(() -> new URI(appProps.getBaseUrl(UrlMode.ABSOLUTE)))
                .mapTry(uri -> uri.getScheme().equalsIgnoreCase("https"))
                .getOrElse(false);
    }

    /**
     * Returns the link as a string when it passes the absolute or relative check below, and null
     * otherwise. A null or unparseable link also gives null.
     */
    public static String getTargetLinkUrl(String urlString, String baseUrl) {
        return Try.of(() -> urlString)
                .mapTry(URI::new)
                .filterTry(uri -> uri.isAbsolute() ? validateAbsoluteUri(uri, baseUrl) : validateRelativeUri(uri))
                .map(URI::toString)
                .getOrNull();
    }

    /**
     * Leading and trailing slashes are ignored, so "/a/b/" equals "a/b". Two nulls compare equal.
     */
    public static boolean pathsAreEqual(String pathA, String pathB) {
        final String cleanedA = StringUtils.strip(pathA, "/");
        final String cleanedB = StringUtils.strip(pathB, "/");
        return StringUtils.equals(cleanedA, cleanedB);
    }

    private static boolean validateAbsoluteUri(URI uri, String baseUrl) {
        return Try.of(() -> uri)
                .mapTry(URI::toURL)
                .filterTry(url -> Array.of("http", "https").contains(url.getProtocol()))
                .mapTry(URL::toString)
                .filterTry(urlString -> StringUtils.startsWith(urlString, baseUrl)
                        && (urlString.length() == baseUrl.length() || StringUtils.endsWith(baseUrl, "/")
                        || "/?#".indexOf(urlString.charAt(baseUrl.length())) >= 0))
                .filterTry(uriString -> !StringUtils.contains(uriString, "javascript:"))
                .filterTry(uriString -> !StringUtils.contains(uriString, "<script"))
                .mapTry(urlString -> true).getOrElse(false);
    }

    /**
     * A relative link passes only if it has no authority, no "//" at the start and no "://"
     * anywhere, and it must also pass the same script-text checks. "/page?x=1" passes and
     * "//host/p" fails.
     */
    private static boolean validateRelativeUri(URI uri) {
        return Try.of(() -> uri)
                .filterTry(relativeUri -> relativeUri.getRawAuthority() == null)
                .mapTry(URI::toString)
                .filterTry(uriString -> !StringUtils.startsWith(uriString, "//"))
                .filterTry(uriString -> !StringUtils.contains(uriString, "://"))
                .filterTry(uriString -> !StringUtils.contains(uriString, "javascript:"))
                .filterTry(uriString -> !StringUtils.contains(uriString, "<script"))
                .mapTry(urlString -> true)
                .getOrElse(false);
    }

    /**
     * True only for the exact lowercase schemes http and https, because URI keeps the scheme's
     * case. A null url throws NullPointerException, since only URISyntaxException is caught.
     */
    public static boolean validateURI(String url) {
        try {
            final URI uri = new URI(url);
            final String scheme = uri.getScheme();
            return scheme != null && (scheme.equals("https") || scheme.equals("http"));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Same scheme check as validateURI, except that a syntax error or a null argument is thrown to
     * the caller instead of giving false.
     */
    public static boolean isValidURI(String maybeUri) throws URISyntaxException, NullPointerException {
        final URI uri = new URI(maybeUri);
        final String scheme = uri.getScheme();
        return scheme != null && (scheme.equals("https") || scheme.equals("http"));
    }

    /**
     * All whitespace is removed before parsing, and normalize then resolves "." and ".." segments,
     * so "/a /./b/../c" becomes "/a/c". Any failure stays inside the returned Try.
     */
    public static Try<URI> tryNormalizeURI(String taintedURI) {
        return Try.of(() -> taintedURI)
                .mapTry(uri -> uri.replaceAll("\\s+", ""))
                .mapTry(URI::new)
                .mapTry(URI::normalize);
    }

    /**
     * Removes a leading prefix and returns only the normalised path, so any query or fragment is
     * dropped. With prefix "/ctx", "/ctx/a/../b?x" gives "/b". replaceFirst treats the prefix as a
     * regular expression. A null prefix becomes "" and leaves the path unchanged, and on failure
     * the input is returned.
     */
    public static String stripPrefixFromUri(String uriPath, String maybePrefix) {
        final String prefix = Option.of(maybePrefix).getOrElse("");
        return Try.of(() -> uriPath)
                .mapTry(uri -> uri.startsWith(prefix) ? uri.replaceFirst(prefix, "") : uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    /**
     * One trailing slash is removed first. The prefix is added only when the path does not already
     * start with it, and the normalised path is returned, so "/a/" with "/ctx" gives "/ctx/a". A
     * null path comes back as null.
     */
    public static String addPrefixIfNotInPath(String uriPath, String prefix) {
        return Try.of(() -> uriPath)
                .map(HttpUrlUtils::sanitizeUrlForTrailingSlashes)
                .mapTry(uri -> uri.startsWith(prefix) ? uri : prefix + uri)
                .flatMapTry(HttpUrlUtils::tryNormalizeURI)
                .mapTry(URI::getPath)
                .getOrElse(uriPath);
    }

    public static String extractAuthority(final String url) {
        return Try.of(() -> new URI(url))
                .map(URI::getAuthority)
                .getOrElse("");
    }

    /**
     * The valve is detected only when it is on the current thread's call stack, so the result
     * depends on being called while a request is passing through it.
     */
    public static boolean isRemoteIpValveConfigured() {
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            if (ste.getClassName().contains("RemoteIpValve")) {
                //Stacktrace contains RemoteIPValve class, so remote ip valve is configured
                return true;
            }
        }
        return false;
    }

    /**
     * When no user is logged in, this gives false without checking admin status.
     */
    public static boolean isSystemAdmin(UserManager userManager, HttpServletRequestFacade request) {
        UserKey remoteUser = userManager.getRemoteUserKey(request);
        return remoteUser != null && userManager.isSystemAdmin(remoteUser);
    }

    /**
     * Assumes uri starts with contextPath and cuts off that many characters, so "/ctx/a" with
     * "/ctx" gives "/a". If either argument is null, the result is "".
     */
    public static String getInternalPath(final String uri, final String contextPath) {
        if (uri != null && contextPath != null) {
            return uri.substring(contextPath.length());
        }
        return "";
    }

    /**
     * Keeps the text before the first "?", so "/a?b=1" gives "/a". A null path comes back as null.
     */
    public static String stripQueryStringFromInternalPath(final String internalPath) {
        return Try.of(() -> internalPath)
                .mapTry(uri -> uri.split("\\?")[0])
                .getOrElse(internalPath);
    }

    /**
     * Applies the same split to the request URI. If reading or splitting fails, the URI is read
     * again and returned unchanged.
     */
    public static String stripQueryStringFromUri(HttpServletRequestFacade request) {
        return Try.of(request::getRequestURI)
                .mapTry(uri -> uri.split("\\?")[0])
                .getOrElse(request.getRequestURI());
    }

    public static String getInternalPath(final HttpServletRequestFacade req) {
        if (req == null) {
            return "";
        }
        return getInternalPath(req.getRequestURI(), req.getContextPath());
    }

    public static String contextAwarePath(HttpServletRequestFacade req, String path) {
        return ContextAware.of(req).path(path);
    }

    /**
     * The prefix match ignores case, so "basic x" also matches.
     */
    private static boolean isAuthHeaderValueBasic(final String authzHeaderValue) {
        return org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(authzHeaderValue, "Basic");
    }

    public static boolean requestHasBasicAuthHeader(final HttpServletRequestFacade request) {
        final Enumeration<String> headers = request.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            final String header = headers.nextElement();
            if (isAuthHeaderValueBasic(header)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first Basic value among all Authorization values, or null if there is none.
     */
    public static String getBasicAuthHeader(final HttpServletRequestFacade request) {
        final Enumeration<String> headers = request.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            final String header = headers.nextElement();
            if (isAuthHeaderValueBasic(header)) {
                return header;
            }
        }
        return null;
    }

    /*
        Handles an Authorization header whose values arrive split, with "Basic"
        and the encoded credentials as separate header values; they are joined
        again before decoding.
    */
    public static Option<Tuple2<String, String>> credentialsWithBasicAuthentication(final HttpServletRequestFacade req) {
        final Enumeration<String> headers = req.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            final String basic = headers.nextElement();
            // A Basic value is joined only when another value follows it, so the values "Basic"
            // and "<token>" become "Basic <token>". A complete single value such as "Basic
            // <token>" is skipped when it is the last value, so it yields none here.
            if (headers.hasMoreElements() && isAuthHeaderValueBasic(basic)) {
                String basicBase64Encoded = basic + " " + headers.nextElement();
                return getCredentialsFromBasicAuthHeader(basicBase64Encoded);
            }
        }
        return Option.none();
    }

    public static String appendUriToRequestBaseUrl(HttpServletRequestFacade req, String targetUri) {
        final String uriFirst = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
        final String uriToAppend = targetUri.startsWith(req.getContextPath()) ? targetUri.substring(req.getContextPath().length()) : targetUri;
        return appendUri(uriFirst, uriToAppend);
    }

    /**
     * Adds one "/" only when neither side has a slash at the join: "a" and "b" give "a/b", while
     * "a/" and "/b" keep both slashes as "a//b". If both are blank, the result is "".
     */
    public static String appendUri(String uriFirst, String uriToAppend) {
        if (StringUtils.isBlank(uriFirst) && StringUtils.isBlank(uriToAppend)) {
            return "";
        }
        if (!StringUtils.endsWith(uriFirst, "/") && !StringUtils.startsWith(uriToAppend, "/")) {
            return uriFirst + "/" + uriToAppend;
        }
        return uriFirst + uriToAppend;
    }

    /**
     * Reads only the first Authorization value, through getHeader. A null request gives none.
     */
    public static Option<Tuple2<String, String>> credentialsWithBasicAuthSingleHeader(final HttpServletRequestFacade request) {
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader);
    }

    public static Option<String> extractUsernameFromBasicAuthHeader(final HttpServletRequestFacade request) {
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader)
                .map(Tuple2::_1);
    }

    /**
     * The second element is the text after the first colon, read here as the API token.
     */
    public static Option<String> extractApiTokenFromBasicAuthHeader(final HttpServletRequestFacade request) {
        return credentialsWithBasicAuthSingleHeader(request)
                .map(Tuple2::_2);
    }

    /**
     * Takes the text after the first space, Base64-decodes it as UTF-8 and splits at the first
     * colon only, so "user:pa:ss" gives ("user", "pa:ss"). Both parts are trimmed. A missing colon
     * or a blank user name gives none, while an empty password is kept.
     */
    public static Option<Tuple2<String, String>> getCredentialsFromBasicAuthHeader(String authHeader) {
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

    public static Option<String> getUsernameFromBasicAuthHeader(HttpServletRequestFacade request) {
        return Option.of(request)
                .map(req -> req.getHeader("Authorization"))
                .flatMap(HttpUrlUtils::getCredentialsFromBasicAuthHeader)
                .map(Tuple2::_1);
    }

    public static Option<String> getUsernameFromBasicAuthHeader(String authHeader) {
        return getCredentialsFromBasicAuthHeader(authHeader)
                .map(Tuple2::_1);
    }

    /**
     * Removes at most one trailing slash, so "a//" gives "a/". Null stays null.
     */
    public static String sanitizeUrlForTrailingSlashes(String url) {
        return Option.of(url)
                .toTry()
                .mapTry(candidate -> candidate.endsWith("/") ? candidate.substring(0, candidate.length() - 1) : candidate)
                .getOrElse(url);
    }

    public static boolean isValidAndNonEmptyUri(String maybeValidUri) {
        return Option.of(maybeValidUri)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isNotEmpty)
                .map(HttpUrlUtils::validateURI)
                .getOrElse(false);
    }

    public static String transformToAbsoluteUrl(String url, ApplicationProperties applicationProperties) {
        if (StringUtils.isBlank(url)) {
            return url;
        }

        // A value that parses as both a URL and a URI is treated as already absolute and returned
        // unchanged. Anything else, such as "/browse/X", is joined as a path onto the absolute
        // base URL, and null is returned if that result cannot become a URL.
        try {
            final URL currentUrl = new URL(url);
            currentUrl.toURI();
            return url;
        } catch (MalformedURLException | URISyntaxException e) {
            try {
                return UriBuilder.fromUri(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE))
                        .path(url).build().toURL().toString();
            } catch (MalformedURLException ee) {
                return null;
            }
        }
    }

    /**
     * Opens a connection to the URL. A null, malformed or unreachable URL gives the empty stream
     * instead of an error. The caller must close the returned stream.
     */
    public static InputStream urlToInputStream(String url) {
        return Try.of(() -> url)
                .mapTry(URL::new)
                .mapTry(URL::openStream)
                .orElse(Try.of(IOUtils::getEmptyInputStream))
                .getOrElse(IOUtils.getEmptyInputStream());
    }

    /**
     * Uses form encoding in UTF-8, so a space becomes "+". Null gives "".
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    public static Try<String> tryUrlEncode(String value) {
        return Try.of(() -> urlEncode(value));
    }

    public static String softUrlEncode(String value) {
        return tryUrlEncode(value).getOrElse(value);
    }

    public static String canonicalizeRequestPath(String path) {
        if (path == null) {
            return "";
        }
        // Path parameters are removed first: each ";" together with the text up to the next "/".
        // For example, "/a;jsessionid=1/b" becomes "/a/b".
        String decoded = path.replaceAll(";[^/]*", "");
        try {
            // "+" is escaped before decoding so it stays a literal plus instead of turning into a
            // space.
            decoded = URLDecoder.decode(decoded.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Ignore decoding errors here; the path is then used undecoded.
        }
        // Empty and "." segments are dropped, and ".." removes the last kept segment but never
        // goes above the root. "/a/./b/../c%2Fd" decodes to "/a/./b/../c/d" and ends as "/a/c/d".
        // Decoding runs only once, so "%252e" stays "%2e".
        List<String> segments = new ArrayList<>();
        for (String segment : decoded.split("/")) {
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                segments.add(segment);
            }
        }
        // The result always starts with "/" and never ends with one except for the root. Empty
        // input gives "/".
        return "/" + String.join("/", segments);
    }

    public static String getCanonicalInternalPath(HttpServletRequestFacade req) {
        return canonicalizeRequestPath(getInternalPath(req));
    }

    /**
     * Unlike canonicalizeRequestPath, "+" decodes to a space here. Null gives "".
     */
    public static String urlDecode(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8.name());
    }

    public static Try<String> tryUrlDecode(String value) {
        return Try.of(() -> urlDecode(value));
    }

    /**
     * Invalid escapes such as a lone "%" make decoding throw, and the original value is then
     * returned.
     */
    public static String softUrlDecode(String value) {
        return tryUrlDecode(value).getOrElse(value);
    }

    /**
     * For repeated parameters the last value wins, so "?a=1&a=2" gives "2". An absent parameter
     * gives null.
     */
    public static String getLastParameter(final String parameterName, final HttpServletRequestFacade req) {
        String value = null;
        final String[] pValues = req.getParameterValues(parameterName);
        if (pValues != null && pValues.length > 0) {
            value = pValues[pValues.length - 1];
        }
        return value;
    }

    /**
     * The buffer holds only the query part: an empty buffer gets "?" first, otherwise "&" is used.
     * Blank values are skipped, and the value is URL-encoded.
     */
    public static void keepQueryParameterFromRequest(StringBuffer queryString, String parameterName, HttpServletRequestFacade req) {
        String value = getLastParameter(parameterName, req);
        if (StringUtils.isNotBlank(value)) {
            queryString.append(queryString.length() == 0 ? "?" : "&").append(parameterName).append("=").append(softUrlEncode(value));
        }
    }

    /**
     * Uses "&" if the URL already contains a "?". Leading and trailing "?" are stripped from the
     * value, which is not encoded, so "/p" with ("a", "?x?") gives "/p?a=x". A blank value adds
     * just the parameter name.
     */
    public static void addParameterToUrlQueryString(StringBuffer url, String parameterName, String parameterValue) {
        if (StringUtils.contains(url, "?")) {
            url.append("&");
        } else {
            url.append("?");
        }

        parameterValue = StringUtils.stripStart(parameterValue, "?");
        parameterValue = StringUtils.stripEnd(parameterValue, "?");
        if (StringUtils.isBlank(parameterValue)) {
            url.append(parameterName);
        } else {
            url.append(parameterName).append("=").append(parameterValue);
        }
    }

    /**
     * A plain substring test on the raw query string. A null query gives false.
     */
    public static boolean querystringHas(final String queryStringPart, final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    public static String extractRequestBaseUrlWithContextPath(final HttpServletRequestFacade req) {
        final StringBuffer fullUrl = req.getRequestURL();
        final String uri = req.getRequestURI();
        final String baseUrl = fullUrl.substring(0, fullUrl.length() - uri.length());
        return StringUtils.deleteWhitespace(baseUrl + req.getContextPath());
    }

    public static void sendSaveSuccess(final HttpServletResponseFacade response) throws IOException {
        response.setStatus(200);
        response.getWriter().print("<html>Settings was saved</html>");
    }

    public static void sendSaveError(final HttpServletResponseFacade response, final Exception e) throws IOException {
        response.setStatus(500);
        // The exception text is HTML-escaped before it is placed in the page.
        response.getWriter().print(
                String.format("<html>Settings was not saved. Error was:<br> %s</html>", StringEscapeUtils.escapeHtml4(e.toString()))
        );
    }

    public static HttpServletRequestFacade removeAuthHeader(HttpServletRequestFacade request) {
        // Returns a view of the same underlying request in which Authorization, matched ignoring
        // case, is absent from getHeaderNames, getHeaders and getHeader. Other headers pass
        // through.
        return new HttpServletRequestFacade(request.getHttpServletRequest(), FacadeWrappingPolicy.KEEP_WRAPPED) {
            private Set<String> headerNameSet;

            @Override
            public Enumeration<String> getHeaderNames() {
                // The filtered name set is built on the first call and reused after that.
                if (headerNameSet == null) {
                    headerNameSet = new HashSet<>();
                    final Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        final String headerName = wrappedHeaderNames.nextElement();
                        if (!"Authorization".equalsIgnoreCase(headerName)) {
                            headerNameSet.add(headerName);
                        }
                    }
                }
                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    return Collections.emptyEnumeration();
                }
                return super.getHeaders(name);
            }

            @Override
            public String getHeader(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    return null;
                }
                return super.getHeader(name);
            }
        };

    }

    /***
     * Returns true if the given URIs have the same server name and port
     * @param oneUriString some URI
     * @param anotherUriString another URI
     * @return true if valid URIs and servername and port are the same
     */
    public static boolean servernameEquals(String oneUriString, String anotherUriString) {
        final URI oneUri = Try.of(() -> new URI(oneUriString)).getOrNull();
        final URI anotherUri = Try.of(() -> new URI(anotherUriString)).getOrNull();
        if (oneUri != null && anotherUri != null) {
            if (oneUri.getHost() != null && anotherUri.getHost() != null) {
                final String oneServerNameWithPort = oneUri.getHost() +
                        (oneUri.getPort() > -1 ? (":" +oneUri.getPort()) : "");
                final String anotherServerNameWithPort = anotherUri.getHost() +
                        (anotherUri.getPort() > -1 ? (":"+anotherUri.getPort()) : "");
                return oneServerNameWithPort.equalsIgnoreCase(anotherServerNameWithPort);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removing consecutive forward slashes in a string. Ignores forward slashes after http: and https:
     *
     * @param url the string to clean
     * @return a string with consecutive forward slashes removed.
     */
    public static String turnConsecutiveSlashesIntoSingleSlash(String url) {
        return url.replaceAll("(?<!https?:)/{2,}", "/");
    }

}
