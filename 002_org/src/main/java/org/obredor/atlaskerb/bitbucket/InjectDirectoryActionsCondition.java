/*
 * Web-fragment condition that displays only when the host application matches one of the
 * configured products and the current request URI ends with the configured suffix. init reads both
 * settings from the fragment parameters, and shouldDisplay checks them against the request taken
 * from the SAL HTTP context. If either parameter is missing, the condition never displays.
 */
package org.obredor.atlaskerb.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.web.context.HttpContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

@Scanned
public class InjectDirectoryActionsCondition implements Condition
{
    private final HostApp hostApp;
    private Set<String> products;
    private final HttpContext  httpContext;

    private String urlEndsWith;

    @Inject
    public InjectDirectoryActionsCondition(@ComponentImport HttpContext httpContext, HostAppFactory hostAppFactory)
    {
        this.hostApp = hostAppFactory.getInstance();
        this.httpContext = httpContext;
    }

    @Override
    public void init(Map<String, String> params)
    {
        urlEndsWith = params.get("urlEndsWith");
        String products =  params.get("products");
        // Whitespace around commas is dropped, so "jira , confluence" becomes the set {jira,
        // confluence}.
        if (products != null)
            this.products = new HashSet<>(Arrays.asList(products.trim().split("\\s*,\\s*")));
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context)
    {
        return shouldDoInject(httpContext.getRequest());
    }

    private boolean isProductMatch()
    {
        return products != null && products.stream().anyMatch(hostApp::isProductMatch);
    }

    public boolean shouldDoInject(HttpServletRequest request)
    {
        // A null request, as outside an HTTP call, also means no display.
        return isProductMatch()
                && request != null
                && urlEndsWith != null
                && request.getRequestURI().endsWith(urlEndsWith);
    }
}
