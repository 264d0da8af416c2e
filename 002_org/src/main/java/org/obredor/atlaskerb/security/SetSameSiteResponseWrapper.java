/*
 * Wraps a servlet response so that session ID cookies get a SameSite attribute from the given
 * policy just before the body stream or writer is obtained, or an error or redirect is sent. Each
 * of those five overrides calls setSameSiteCookie and then delegates to the wrapped response.
 * setSameSiteCookie reads the wrapped response's Set-Cookie headers, appends the attribute to the
 * matching ones, and writes the whole list back in its original order.
 */
package org.obredor.atlaskerb.security;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SetSameSiteResponseWrapper extends HttpServletResponseWrapper {

  private final HttpServletRequest request;
  private final HttpServletResponse response;

  /**
   * A header is picked when its text contains any of these names anywhere, not only as the cookie
   * name.
   */
  private final ArrayList<String> sessionIdCookieNames = new ArrayList<>();

  private final Logger log = LoggerFactory.getLogger(this.getClass());
  private final SameSiteCookiePolicy sameSiteCookiePolicy;

  /**
   * Wraps a response so that the "Set-Cookie" headers of session ID cookies get the SameSite
   * attribute of the given policy before the response body, an error or a redirect is sent.
   *
   * @param request
   * @param response
   * @param sameSiteCookiePolicy
   */
  public SetSameSiteResponseWrapper(
      HttpServletRequest request,
      HttpServletResponse response,
      SameSiteCookiePolicy sameSiteCookiePolicy) {
    super(response);
    sessionIdCookieNames.add("JSESSIONID");
    sessionIdCookieNames.add("BITBUCKETSESSIONID");
    this.request = request;
    this.response = response;
    this.sameSiteCookiePolicy = sameSiteCookiePolicy;
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    setSameSiteCookie();
    return super.getOutputStream();
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    setSameSiteCookie();
    return super.getWriter();
  }

  @Override
  public void sendError(int sc, String msg) throws IOException {
    setSameSiteCookie();
    super.sendError(sc, msg);
  }

  @Override
  public void sendError(int sc) throws IOException {
    setSameSiteCookie();
    super.sendError(sc);
  }

  @Override
  public void sendRedirect(String location) throws IOException {
    setSameSiteCookie();
    super.sendRedirect(location);
  }

  private void setSameSiteCookie() {
    // Don't change anything if KSSO isn't supposed to manage samesite attributes
    if (sameSiteCookiePolicy == SameSiteCookiePolicy.DEFAULT) {
      return;
    }
    log.trace("KSSO: Changing set-cookie to SameSite=" + sameSiteCookiePolicy.value());

    // Headers that already contain "SameSite=<value>" are skipped, so later calls, such as
    // getWriter followed by sendError, don't append the attribute twice.
    Collection<String> setSessionIdCookieHeaders =
        response.getHeaders("Set-Cookie").stream()
            .filter(
                setSessionIdCookieHeader ->
                    sessionIdCookieNames.stream().anyMatch(setSessionIdCookieHeader::contains))
            .filter(
                header ->
                    !header.contains(String.format("SameSite=%s", sameSiteCookiePolicy.value())))
            .collect(Collectors.toCollection(ArrayList::new));

    ArrayList<String> allSetCookieHeaders = new ArrayList<>(response.getHeaders("Set-Cookie"));
    for (String cookieHeader : setSessionIdCookieHeaders) {
      // The policy's additional attributes are added only when the header lacks "Secure" and the
      // request came over https. For example, "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc;
      // Path=/; SameSite=<value><additionalAttributes>".
      if (!StringUtils.contains(cookieHeader, "Secure")
          && StringUtils.equals(request.getScheme(), "https")) {
        log.trace("Setting cookie secure");
        // indexOf finds the first equal string; once that entry is replaced, an identical later
        // header is found on the next pass.
        allSetCookieHeaders.set(
            allSetCookieHeaders.indexOf(cookieHeader),
            String.format(
                "%s; SameSite=%s%s",
                cookieHeader,
                sameSiteCookiePolicy.value(),
                sameSiteCookiePolicy.additionalAttributes()));
      } else {
        log.trace("Setting cookie (secure already set or plain HTTP)");
        // Over plain HTTP, or when "Secure" is already present, only the SameSite attribute is
        // appended.
        allSetCookieHeaders.set(
            allSetCookieHeaders.indexOf(cookieHeader),
            String.format("%s; SameSite=%s", cookieHeader, sameSiteCookiePolicy.value()));
      }
    }
    // setHeader on the first entry clears every existing Set-Cookie header, and addHeader then
    // restores the rest in order. Headers are rewritten only when some header was changed.
    if (!setSessionIdCookieHeaders.isEmpty()) {
      for (int i = 0; i < allSetCookieHeaders.size(); i++) {
        if (i == 0) {
          response.setHeader("Set-Cookie", allSetCookieHeaders.get(i));
        } else {
          response.addHeader("Set-Cookie", allSetCookieHeaders.get(i));
        }
      }
    }
  }
}
