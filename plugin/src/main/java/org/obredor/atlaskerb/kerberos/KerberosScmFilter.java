/*
 * Servlet filter that, when Kerberos SCM URLs are enabled, rewrites requests under /kerberos-scm
 * to the matching /scm path and forwards them inside the application. When the setting is off,
 * requests continue down the chain unchanged.
 */
package org.obredor.atlaskerb.kerberos;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;

import org.obredor.atlaskerb.KerbConfManager;

@UnrestrictedAccess
public class KerberosScmFilter  extends FilterFacade {
    private final KerbConfManager kerbConfManager;


    @Inject
    public KerberosScmFilter(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfigFacade) {

    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException {
        if (kerbConfManager.isBitbucketKerberosScmUrlsEnabled()) {
            // Intercept requests to the kerberos-scm base URL and forward them as if they were a request to the original scm base url
            String requestURI = request.getRequestURI();
            // The path after the context path must begin with /kerberos-scm. For example, context
            // /bb with URI /bb/kerberos-scm/p/r.git/info/refs is forwarded to
            // /scm/p/r.git/info/refs.
            String requestURIwithoutContextPath = requestURI.substring(request.getContextPath().length());
            String requestURIwithoutScmBasePath = requestURIwithoutContextPath.substring("/kerberos-scm".length());
            try {
                // A forwarded request does not continue down the filter chain. Any exception from
                // the dispatcher is wrapped in a RuntimeException.
                request.getRequestDispatcher("/scm" + requestURIwithoutScmBasePath).forward(request, response);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            chain.doFilterKsso(request, response);
        }
    }

    @Override
    public void destroy() {

    }
}
