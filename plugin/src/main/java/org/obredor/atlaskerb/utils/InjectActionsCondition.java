/*
 * Decides whether a web fragment is shown: it shows only when the host app matches one of the
 * configured products and, if a URL suffix is configured, the current request URI ends with it.
 * init must run first to store the parameters, and each display check then reads the live request
 * from HttpContext.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;

public class InjectActionsCondition extends ConditionWrapper {

    private final HostApp hostApp;
    private Set<String> products;
    private final HttpContext httpContext;
    private String urlEndsWith;

    @Inject
    public InjectActionsCondition(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
        this.httpContext = httpContext;
    }

    @Override
    public void init(Map<String, String> params) {
        urlEndsWith = params.get("urlEndsWith");
        final String products = params.get("products");
        if (products != null) {
            // Trimming first keeps outer spaces out of the first and last names, e.g. " jira ,
            // confluence " gives {"jira", "confluence"}.
            this.products = new HashSet<>(Arrays.asList(products.trim().split("\\s*,\\s*")));
        }
    }

    @Override
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        // The request is fetched anew on every check rather than stored.
        return shouldDoInject(HttpServletRequestFacade.of(httpContext.getRequest()));
    }

    private boolean isProductMatch() {
        // Without a "products" parameter the set stays null, so nothing is ever shown.
        return products != null && products.stream().anyMatch(hostApp::isProductMatch);
    }

    /**
     * At least one listed product must match the host. A null urlEndsWith accepts any URI, and a
     * null request gives false.
     */
    public boolean shouldDoInject(HttpServletRequestFacade request) {
        return isProductMatch() && request != null && (urlEndsWith == null || request.getRequestURI().endsWith(urlEndsWith));
    }

}
