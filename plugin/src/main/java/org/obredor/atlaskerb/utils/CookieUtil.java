/*
 * Builds Set-Cookie headers and reads cookies from the request facade, mainly for one cookie that
 * remembers the last identity provider id and, optionally, a username as "idpId:username". The
 * setter writes that value through getCookieString, and the two getters split it at the first
 * colon, so writer and readers must keep that format. A request with no cookie array is treated as
 * having no cookies.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CookieUtil {

	private static final String PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE = "idp_last_account";

	public static final String IDP_SESSION_DATA = "ksso_idp_session_data";

	/**
	 * Allowed cookie-value characters are printable ASCII except space, double quote, comma,
	 * semicolon and backslash. The colon is allowed, and the star lets an empty string match.
	 */
	private static final Pattern COOKIE_VALUE_OCTETS = Pattern.compile("[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]*");

	/**
	 * The cookie lives one year. Max-Age is 365 days in seconds (31536000), and Expires is now
	 * plus the same span in GMT with US day and month names. The value is wrapped in double quotes
	 * through toString, so a null cookieValue throws. Each call creates its own formatter because
	 * SimpleDateFormat is not thread-safe.
	 */
	public static String getCookieString(String cookieName, Object cookieValue, String cookiePath) {
		final long maxAge = TimeUnit.DAYS.toMillis(365);
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date expiresDate = new Date(System.currentTimeMillis() + maxAge);
		return cookieName + "=\"" + cookieValue.toString() + "\"; "
				+ "Version: 1; Comment=HttpOnly; Max-Age=" + TimeUnit.MILLISECONDS.toSeconds(maxAge) + "; "
				+ "Expires=" + df.format(expiresDate) + "; Path=" + cookiePath + ";";
	}

	public static void setPreviouslyUsedIdpAndUsernameCookie(String idpId, String username, HttpServletRequestFacade request, HttpServletResponseFacade response) {
		request.getSessionKsso(true);
		// A username with characters outside the cookie-value set is discarded, and then only the
		// IdP id is stored.
		if (username != null && !COOKIE_VALUE_OCTETS.matcher(username).matches()) {
			username = null;
		}
		String cookieVal = username == null ? idpId : (idpId + ":" + username);
		// A blank context path falls back to "/", so the cookie always gets a path.
		String cookiePath = StringUtils.isBlank(request.getContextPath()) ? "/" : request.getContextPath();
		// A header is written when a username is stored, or when the IdP differs from the one
		// already in the request's cookie. Saving the same IdP again without a username adds no
		// header.
		if (username != null || !StringUtils.equals(idpId, getPreviouslyUsedIdpId(request).getOrNull())) {
			response.addHeader("Set-Cookie", getCookieString(PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE, cookieVal, cookiePath));
		}
	}

	public static void setTraditionalLoginCookie(HttpServletRequestFacade req, HttpServletResponseFacade response) {
		response.addHeader("Set-Cookie", getCookieString("hasUsedTraditionalLogin", true, "/"));
	}

	/**
	 * Returns the first cookie with the given name. head() on an empty stream throws
	 * NoSuchElementException, which is turned into null, so a request with no cookies and a
	 * request with no match both return null.
	 */
	public static CookieFacade getCookie(HttpServletRequestFacade req, String cookieName) {
		try {
			return Option.of(req.getCookiesKsso())
					.map(Stream::of)
					.getOrElse(Stream.empty())
					.filter(cookie -> cookie.getName().equals(cookieName))
					.head();
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	/**
	 * Expires only the first cookie with that name by sending it back with max-age 0. The method
	 * does nothing when the request has no cookies.
	 */
	public static void removeCookie(HttpServletRequestFacade req, HttpServletResponseFacade response, String cookieName) {
		CookieFacade[] cookies = req.getCookiesKsso();
		if (cookies == null) {
			return;
		}
		for (CookieFacade cookie : cookies) {
			if (cookie.getName().equals(cookieName)) {
				cookie.setMaxAge(0);
				response.addCookie(cookie);
				return;
			}
		}
	}

	public static Option<String> getPreviouslyUsedUsername(HttpServletRequestFacade req) {
		// Takes the text after the first colon, so "idp1:jane" gives "jane". A value with no
		// colon, which holds only an IdP id, gives an empty string rather than an empty Option.
		return Option.of(req.getCookiesKsso())
				.map(Stream::of)
				.getOrElse(Stream.empty())
				.filter(cookie -> PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE.equals(cookie.getName()))
				.map(CookieFacade::getValue)
				.map(val -> val.contains(":") ? val.substring(val.indexOf(":") + 1) : "")
				.headOption();
	}

	public static Option<String> getPreviouslyUsedIdpId(HttpServletRequestFacade req) {
		// Takes the text before the first colon, or the whole value when there is no colon, so
		// "idp1:jane" gives "idp1". Only the first matching cookie counts.
		return Option.of(req.getCookiesKsso())
				.map(Stream::of)
				.getOrElse(Stream.empty())
				.filter(cookie -> PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE.equals(cookie.getName()))
				.map(CookieFacade::getValue)
				.map(val -> val.contains(":") ? val.substring(0, val.indexOf(":")) : val)
				.headOption();
	}

}
