/*
 * Wraps a request so that comment text read through it carries an appended "Posted by:" line with
 * the user details. Parameter reads append that line to the first comment value on every call. In
 * stream mode the body is read once from the wrapped request, rewritten and cached, and each later
 * getInputStream or getReader call replays the cached copy. The overrideInputstream flag, fixed at
 * construction, chooses between passing the body through and rewriting it, and also decides
 * whether the content length is reported as unknown. Without user details, the comment becomes
 * null or an empty body.
 */
package com.obtetro.servlet.http;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends the details of the authenticated user to the 'comment' parameter, or to the body of a
 * JSON comment posted to the REST comment endpoint.
 */
public class UserdetailsInCommentRequestWrapper extends HttpServletRequestFacade {

    private static final String COMMENT_PARAMETER = "comment";
    private static final Logger log = LoggerFactory.getLogger(UserdetailsInCommentRequestWrapper.class);

    private final String userdetails;
    private final String postedUserDetails;
    /**
     * When true, getInputStream and getReader serve the rewritten body and both content-length
     * getters return -1; when false, the body and its length pass through untouched.
     */
    private final boolean overrideInputstream;
    /**
     * Filled on the first stream read and reused afterwards, so repeated calls see the same bytes
     * without reading the wrapped stream again.
     */
    private byte[] rewrittenBody;

    public UserdetailsInCommentRequestWrapper(HttpServletRequest request, String userdetails, boolean overrideInputstream) {
        super(request);
        this.userdetails = userdetails;
        this.overrideInputstream = overrideInputstream;
        this.postedUserDetails = "Posted by: " + userdetails;
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (COMMENT_PARAMETER.equals(name) && values != null && values.length > 0) {
            // Cloned so the array held by the wrapped request is left as it was; only element 0
            // gets the suffix, e.g. {"Nice", "x"} with details u1 becomes {"Nice\r\n\r\nPosted by:
            // u1", "x"}.
            values = values.clone();
            // With no user details the first comment value becomes null.
            values[0] = userdetails != null ? values[0] + "\r\n\r\n" + postedUserDetails : null;
        }
        return values;
    }

    @Override
    public String getParameter(String name) {
        String parameter = super.getParameter(name);
        if (COMMENT_PARAMETER.equals(name) && parameter != null) {
            // Same rule as getParameterValues: the suffix is added on each call, and missing user
            // details turn the comment into null.
            return userdetails != null ? parameter + "\r\n\r\n" + postedUserDetails : null;
        }
        return parameter;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (!overrideInputstream) {
            return super.getInputStream();
        }
        if (rewrittenBody == null) {
            // Decoded as UTF-8 whatever encoding the request declares.
            String body = new String(super.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Looks for a "body" key followed by a complete JSON string, allowing escapes such as
            // \" inside it; (?s) lets . span newlines and the possessive quantifiers stop the scan
            // from backtracking.
            if (userdetails != null && body.matches("(?s).*\"body\"\\s*:\\s*\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\".*")) {
                log.debug("Adding user details to anonymous comment: {}", userdetails);
                // Group 1 is the key plus the string up to its closing quote and group 2 that
                // quote, so the text lands just before it: "body":"Hi" becomes
                // "body":"Hi\r\n\r\nPosted by: u1", with \r\n written as JSON escapes. Only the
                // first match changes, and quoteReplacement keeps $ and \ in the details from
                // acting as group references.
                body = body.replaceFirst("(\"body\"\\s*:\\s*\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)(\")",
                        "$1\\\\r\\\\n\\\\r\\\\n" + Matcher.quoteReplacement(escapeJson(postedUserDetails)) + "$2");
            } else if (userdetails == null) {
                log.debug("Storing empty anonymous comment (which is not saved) since no identity was found");
                body = "";
            } else {
                log.warn("Storing empty anonymous comment since comment format was of unknown type: {}", body);
                // A body with no recognisable "body" string is also replaced by an empty one, but
                // logged at warn level.
                body = "";
            }
            rewrittenBody = body.getBytes(StandardCharsets.UTF_8);
        }
        // A new stream for each call, so each caller starts at the first byte of the cached body.
        ByteArrayInputStream in = new ByteArrayInputStream(rewrittenBody);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // All bytes are in memory, so reads never block and the read listener is not used.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }

            @Override
            public int read() {
                // Returns -1 once the cached bytes are used up, as InputStream requires.
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Goes through getInputStream, so the reader sees the same rewritten body.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    /** The rewritten body has another length than the posted one. */
    @Override
    public int getContentLength() {
        return overrideInputstream ? -1 : super.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        // Kept in step with getContentLength so both getters agree; -1 means unknown length.
        return overrideInputstream ? -1 : super.getContentLengthLong();
    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
