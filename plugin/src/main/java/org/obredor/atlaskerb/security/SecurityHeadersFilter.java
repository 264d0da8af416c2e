/*
 * Adds CORS response headers when the request's Referer or Origin, with one trailing slash
 * removed, exactly equals a configured allowed host name, also stripped of one trailing slash. The
 * headers are added only when a license is present and valid. The first matching host ends the
 * search. Every request continues down the chain, whether or not headers were added.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public final class SecurityHeadersFilter extends FilterFacade {
    private static final Logger log = LoggerFactory.getLogger(SecurityHeadersFilter.class);


    private final KerbConfManager kerbConfManager;

    @Inject
    public SecurityHeadersFilter(RequireAdminServletDependencyBucket bucket) {
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {

    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {

        if (response != null) {

            String referer = request.getHeader("referer");

            // Remove trailing '/' before comparing with the allowed host names
            if (StringUtils.endsWith(referer, "/")) {
                referer = StringUtils.substringBeforeLast(referer, "/");
            }

            String origin = request.getHeader("origin");
            if (StringUtils.endsWith(origin, "/")) {
                origin = StringUtils.substringBeforeLast(origin, "/");
            }

            // A missing Referer or Origin stays null, and StringUtils.equals returns false when
            // comparing null with a host name.
            for (String hostName : kerbConfManager.getSecurityHeaderAllowedHostNames()) {

                // Remove trailing '/'
                if (StringUtils.endsWith(hostName, "/")) {
                    hostName = StringUtils.substringBeforeLast(hostName, "/");
                }

                if (StringUtils.equals(referer, hostName) || StringUtils.equals(origin, hostName)) {

                    // With no license, or an invalid one, a match still stops the loop but adds no
                    // headers.
                    boolean licenseValid = kerbConfManager.getLicenseManager().getLicense().isDefined()
                            && kerbConfManager.getLicenseManager().getLicense().get().isValid();

                    if (licenseValid) {
                        // Skips setting the origin when the response already carries an
                        // Access-Control-Allow-Origin value equal to this host.
                        if (!hasHeaderAlready(hostName, response)) {
                            response.setHeader("Access-Control-Allow-Origin", hostName);
                        }

                        // Credentials are allowed only together with this specific origin, never
                        // with a wildcard. Browsers reject credentialed CORS responses that use
                        // "*".
                        response.setHeader("Access-Control-Allow-Credentials", "true");

                        // Headers and methods allowed in CORS preflight checks
                        response.setHeader("Access-Control-Allow-Headers", "X-Atlassian-Token, Authorization, Content-Type");
                        response.setHeader("Access-Control-Allow-Methods", "OPTIONS, GET, PUT, DELETE, POST");
                    }

                    // Stops at the first match, so later duplicate entries have no effect.
                    break;
                }
            }
        }

        chain.doFilterKsso(request, response);
    }

    private boolean hasHeaderAlready(String hostName, HttpServletResponseFacade response) {
        // A null header collection is treated the same as no existing headers.
        Collection<String> headers = response.getHeaders("Access-Control-Allow-Origin");
        if (headers != null) {
            for (String header : headers) {
                if (StringUtils.equals(header, hostName)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void destroy() {
    }
}
