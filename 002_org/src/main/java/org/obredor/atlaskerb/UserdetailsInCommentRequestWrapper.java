/*
 * Wraps a servlet request so that submitted comment text ends with a "Posted by: <userdetails>"
 * line. For form submissions, the comment parameter gets the line appended, or is nulled when no
 * user details were given. When overrideInputstream is set, getInputStream reads the whole
 * original body, rewrites the JSON "body" string, and serves the result from memory. getReader is
 * built on getInputStream, so both see the same rewritten content.
 */
package org.obredor.atlaskerb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This wrapper appends the details of the authenticated user to the 'comment'
 * parameter, or to the body of a JSON comment posted in the request.
 */
public class UserdetailsInCommentRequestWrapper extends HttpServletRequestWrapper {

	private static final String COMMENT_PARAMETER = "comment";
	private final String userdetails;
	private final String postedUserDetails;
	private final boolean overrideInputstream;
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final HttpServletRequest request;


	public UserdetailsInCommentRequestWrapper(HttpServletRequest request, String userdetails, boolean overrideInputstream) throws IOException {
		super(request);
		this.userdetails = userdetails;
		this.overrideInputstream = overrideInputstream;
		this.postedUserDetails = "Posted by: " + userdetails;
		this.request = request;
	}

	@Override
	public String[] getParameterValues(String name) {
		String ret[] = request.getParameterValues(name);
		if(COMMENT_PARAMETER.equals(name) && ret!=null && ret.length>0) {
			if(userdetails != null) {
				// Only the first value changes: "hi" becomes "hi\r\n\r\nPosted by: X". With null
				// userdetails the first value becomes null and any further values are left as they
				// are.
				ret[0] = ret[0] + "\r\n\r\n" + postedUserDetails;
			} else {
				ret[0] = null;
			}
		}
		return ret;
	}

	@Override
	public String getParameter(String name) {
		String parameter = request.getParameter(name);
		if (COMMENT_PARAMETER.equals(name) && parameter != null) {
			// Null userdetails make the comment look absent to callers, while every other
			// parameter passes through unchanged.
			return userdetails != null ? parameter + "\r\n\r\n" + postedUserDetails : null;
		}
		return parameter;
	}

	/**
	 * Modifies the json-content of anonymous comment adding user details to the comment body.
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (overrideInputstream) {
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = null;
			String body;
			try {
				InputStream inputStream = request.getInputStream();
				if (inputStream != null) {
					// No charset is given here, and getBytes below also uses none, so decoding and
					// re-encoding both use the platform default.
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					char[] charBuffer = new char[128];
					int bytesRead = -1;
					// read returns -1 at end of stream, which ends the loop.
					while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
						stringBuilder.append(charBuffer, 0, bytesRead);
					}
				} else {
					stringBuilder.append("");
				}
			} catch (IOException ex) {
				throw ex;
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException ex) {
						throw ex;
					}
				}
				body = stringBuilder.toString();
			}

			// The check spans line breaks, so a multi-line body is handled too. Example:
			// {"body":"hi"} becomes {"body":"hi\r\n\r\nPosted by: X"}, with \r\n written as JSON
			// escapes.
			if (userdetails != null && body.matches("(?s).*\"body\".*:.*\".*\".*")) {
				log.debug("Adding user details to anonymous comment: " + userdetails);
				// Group 1 runs up to and including the opening quote of the first "body" value,
				// group 2 is its content with escaped characters allowed, and group 3 is the
				// closing quote and the rest. The user details are JSON-escaped first, then
				// protected with quoteReplacement so that "$" and "\" stay literal.
				body = body.replaceFirst("(.*?\"body\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\".*)", "$1$2\\\\r\\\\n\\\\r\\\\n"
						+ Matcher.quoteReplacement(postedUserDetails.replace("\\", "\\\\").replace("\"", "\\\"")) + "$3");
			} else if (userdetails == null) {
				// With no identity found, an empty body is sent on instead of the original
				// comment.
				body = "";
				log.debug("Storing empty anonymous comment (which is not saved) since userdetails are null which indicates no identity was found using Kerberos");
			} else {
				// A body with no recognisable "body" string is also emptied, and the warning logs
				// its full content.
				log.warn("Storing empty anonymous comment since comment format was of unknown type: " + body);
				body = "";
			}
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body.getBytes());
			ServletInputStream servletInputStream = new ServletInputStream() {
				@Override
				public boolean isFinished() {
					// isFinished and isReady both always report false, and the read listener is
					// ignored, so data can only be pulled through the blocking read().
					return false;
				}

				@Override
				public boolean isReady() {
					return false;
				}

				@Override
				public void setReadListener(ReadListener readListener) {

				}

				@Override
				public int read() throws IOException {
					// This returns -1 once the in-memory buffer is used up.
					return byteArrayInputStream.read();
				}
			};
			return servletInputStream;
		}
		return request.getInputStream();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// The reader goes through getInputStream, so the overridden body also reaches callers that
		// read characters.
		return new BufferedReader(new InputStreamReader(this.getInputStream()));
	}
}
