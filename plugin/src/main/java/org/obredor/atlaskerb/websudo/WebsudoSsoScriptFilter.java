/*
 * Servlet filter that adds the plugin's "entrypoint-websudo-sso" web resource to the host
 * product's own re-authentication pages, then always continues the chain. The host product is
 * resolved once; each request URI is then matched by suffix against that product's page list.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Set;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.wrapper.model.webresource.WebResourceManagerWrapperAPI;

@UnrestrictedAccess
public class WebsudoSsoScriptFilter extends FilterFacade {
    /**
     * Matched with endsWith on the request URI. Bitbucket's "/websudo" thus matches any path that
     * ends with it.
     */
    private static final Set<String> JIRA_URL_SUFFIXES = Set.of("WebSudoAuthenticate.jspa", "WebSudoAuthenticate!default.jspa");
    private static final Set<String> CONFLUENCE_URL_SUFFIXES = Set.of("/authenticate.action", "/doauthenticate.action");
    private static final Set<String> BAMBOO_URL_SUFFIXES = Set.of("admin/webSudoRequired.action");
    private static final Set<String> BITBUCKET_URL_SUFFIXES = Set.of("/websudo");

    private final HostApp hostApp;
    private final WebResourceManagerWrapperAPI webResourceManagerWrapper;

    @Inject
    public WebsudoSsoScriptFilter(HostAppFactory hostAppFactory, WebResourceManagerWrapperAPI webResourceManagerWrapper) {
        // Resolved once, so the product check inside shouldInject makes no factory call per
        // request.
        this.hostApp = hostAppFactory.getInstance();
        this.webResourceManagerWrapper = webResourceManagerWrapper;
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {

    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain)
            throws IOException {
        if (shouldInject(request)) {
            // Required before the chain runs, so the page rendered further down can include the
            // resource.
            webResourceManagerWrapper.requireResource(PluginKey.getPluginKey() + ":entrypoint-websudo-sso");
        }
        chain.doFilterKsso(request, response);
    }

    private boolean shouldInject(HttpServletRequestFacade request) {
        String uri = request.getRequestURI();

        // "&&" binds tighter than "||", so each product is paired only with its own suffix set; a
        // URI matching another product's suffix does not inject.
        return hostApp.isProductMatch("jira") && endsWithAny(uri, JIRA_URL_SUFFIXES) ||
                hostApp.isProductMatch("confluence") && endsWithAny(uri, CONFLUENCE_URL_SUFFIXES) ||
                hostApp.isProductMatch("bamboo") && endsWithAny(uri, BAMBOO_URL_SUFFIXES) ||
                hostApp.isProductMatch("bitbucket") && endsWithAny(uri, BITBUCKET_URL_SUFFIXES);
    }

    private static boolean endsWithAny(String value, Set<String> suffixes) {
        // An empty set gives false.
        return suffixes.stream().anyMatch(value::endsWith);
    }

    @Override
    public void destroy() {

    }
}
