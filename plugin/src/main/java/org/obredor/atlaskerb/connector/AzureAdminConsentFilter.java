/*
 * Servlet filter that answers every request with a redirect to the Azure admin consent page under
 * this plugin's servlet path, and never passes the request down the chain. The target is relative
 * and starts with "../", so it resolves against the requested URL. Init and destroy do nothing.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;

import org.obredor.atlaskerb.PluginKey;

@UnrestrictedAccess
public class AzureAdminConsentFilter extends FilterFacade
{
    @Inject
    public AzureAdminConsentFilter()
    {

    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterFacade) {

    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade httpServletRequestFacade, HttpServletResponseFacade httpServletResponseFacade, FilterChainFacade chainFacade) throws IOException {
        // The path segment comes from the plugin key's base part, so the redirect target follows
        // that key.
        httpServletResponseFacade.sendRedirect("../plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/connectors/azure-admin-consent");
    }

    @Override
    public void destroy() {

    }
}
