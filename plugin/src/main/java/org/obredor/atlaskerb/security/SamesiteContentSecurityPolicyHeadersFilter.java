/*
 * When the configured SameSite policy is anything but DEFAULT, the filter extends the
 * Content-Security-Policy response header with each configured host name. It then passes the rest
 * of the chain a SetSameSiteCookieInResponseWrapper built from the request, the response and that
 * policy. A request attribute records that wrapping has happened, so a later pass of the same
 * request through this filter keeps the response it was given. Under DEFAULT the request and
 * response go down the chain unchanged.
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

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public final class SamesiteContentSecurityPolicyHeadersFilter extends FilterFacade {
    private static final Logger log = LoggerFactory.getLogger(SamesiteContentSecurityPolicyHeadersFilter.class);

    private final KerbConfManager kerbConfManager;
    /**
     * Request attribute key, made unique by the class name, that marks a request whose response
     * has already been wrapped.
     */
    private static final String ALREADY_MATCHED_ATTR = SamesiteContentSecurityPolicyHeadersFilter.class.getName() + "_alreadyMatched";

    @Inject
    public SamesiteContentSecurityPolicyHeadersFilter(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {

    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {

        if (kerbConfManager.getSameSiteCookiePolicy() != SameSiteCookiePolicy.DEFAULT) {

            if (response != null) {

                for (String hostName : kerbConfManager.getContentSecurityPolicyHostNames()) {
                    // Remove trailing '/'
                    if (StringUtils.endsWith(hostName, "/")) {
                        hostName = StringUtils.substringBeforeLast(hostName, "/");
                    }

                    String contentSecurityPolicy = response.getHeader("Content-Security-Policy");

                    if (contentSecurityPolicy == null) {
                        response.setHeader("Content-Security-Policy", "frame-ancestors 'self' " + hostName);
                    } else {
                        response.setHeader("Content-Security-Policy", contentSecurityPolicy + " " + hostName);
                    }
                }
            }

            // The header step above still runs on a repeated pass. Only the wrapping is skipped.
            if (request.getAttribute(ALREADY_MATCHED_ATTR) != null) {
                // No need to rewrap
                chain.doFilterKsso(request, response);
            } else {
                // Mark the request so the response is only wrapped once
                request.setAttribute(ALREADY_MATCHED_ATTR, true);
                // The policy is read from the configuration again here and handed to the wrapper.
                chain.doFilterKsso(request, HttpServletResponseFacade.of(new SetSameSiteCookieInResponseWrapper(request, response, kerbConfManager.getSameSiteCookiePolicy())));
            }

        } else {
            chain.doFilterKsso(request, response);
        }
    }

    @Override
    public void destroy() {

    }
}
