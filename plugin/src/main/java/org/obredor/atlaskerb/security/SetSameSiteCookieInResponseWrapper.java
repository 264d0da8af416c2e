/*
 * Rewrites Set-Cookie headers for session cookies on a wrapped response so they carry the SameSite
 * value of the policy given at construction. The override of setSameSiteCookie copies every
 * Set-Cookie header, picks those that contain a session cookie name and lack the policy's SameSite
 * attribute, appends that attribute, and writes the whole list back in its original order. Over
 * https, a header without "Secure" also gets the policy's additional attributes.
 */
package org.obredor.atlaskerb.security;

import com.obtetro.servlet.custom.SetSameSiteResponseWrapper;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSameSiteCookieInResponseWrapper extends SetSameSiteResponseWrapper {

    private final HttpServletRequestFacade request;
    private final HttpServletResponseFacade response;
    /**
     * Substrings searched for in each Set-Cookie header. They are filled only in the constructor.
     */
    private final ArrayList<String> sessionIdCookieNames = new ArrayList<>();
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final SameSiteCookiePolicy sameSiteCookiePolicy;

    /**
     * Session cookies are recognised by name substring, so "JSESSIONID" also matches any header
     * that merely contains that text.
     */
    public SetSameSiteCookieInResponseWrapper(HttpServletRequestFacade request, HttpServletResponseFacade response, SameSiteCookiePolicy sameSiteCookiePolicy) {
        super(response);

        this.sessionIdCookieNames.add("JSESSIONID");
        this.sessionIdCookieNames.add("BITBUCKETSESSIONID");

        this.request = request;
        this.response = response;
        this.sameSiteCookiePolicy = sameSiteCookiePolicy;
    }

    @Override
    protected void setSameSiteCookie() {

        // DEFAULT leaves every Set-Cookie header unchanged.
        if (sameSiteCookiePolicy == SameSiteCookiePolicy.DEFAULT) {
            return;
        }

        log.trace("KSSO: Changing set-cookie to SameSite=" + sameSiteCookiePolicy.value());

        // Iterate over the session id cookies headers and change them to have "samesite"
        final List<String> allCookieHeaders = new ArrayList<>(response.getHeaders("Set-Cookie"));
        // Headers that already contain this policy's exact SameSite text are skipped, so a
        // repeated call does not append the attribute twice.
        final Collection<String> setSessionIdCookieHeaders = allCookieHeaders.stream()
            .filter(setSessionIdCookieHeader -> sessionIdCookieNames.stream()
                .anyMatch(cookieName -> setSessionIdCookieHeader.contains(cookieName)))
            .filter(header -> !header.contains(String.format("SameSite=%s", sameSiteCookiePolicy.value())))
            .collect(Collectors.toCollection(ArrayList::new));

        for (String cookieHeader : setSessionIdCookieHeaders) {

            // Additional attributes such as Secure are only added over https when the header lacks
            // "Secure". For example, with NONE, "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc;
            // Path=/; SameSite=None; Secure".
            if (!StringUtils.contains(cookieHeader, "Secure") && StringUtils.equals(request.getScheme(), "https")) {
                log.trace("Setting cookie secure");
                // The selected header is replaced at its own position in the list. If two selected
                // headers are identical, indexOf finds the copy that is still unchanged, because
                // the earlier copy has already been replaced.
                allCookieHeaders.set(allCookieHeaders.indexOf(cookieHeader), String.format("%s; SameSite=%s%s", cookieHeader, sameSiteCookiePolicy.value(), sameSiteCookiePolicy.additionalAttributes()));
            } else {

                log.trace("Setting cookie (secure already set or plain HTTP)");
                allCookieHeaders.set(allCookieHeaders.indexOf(cookieHeader), String.format("%s; SameSite=%s", cookieHeader, sameSiteCookiePolicy.value()));
            }
        }

        // The headers are rewritten only when something changed. setHeader replaces all existing
        // Set-Cookie values with the first entry and addHeader appends the rest, so no cookie is
        // lost. get(0) always exists here because at least one header was selected.
        if (!setSessionIdCookieHeaders.isEmpty()) {
            response.setHeader("Set-Cookie", allCookieHeaders.get(0));
            for (String header : allCookieHeaders.subList(1, allCookieHeaders.size())) {
                response.addHeader("Set-Cookie", header);
            }
        }
    }
}
