/*
 * Decides whether the SSO login scripts are added to the page, in two phases. While the page
 * renders, addToUrlInternal checks the current request and writes true or false into the resource
 * URL. When the resource is fetched, shouldDisplayInternal reads only that flag back. The scripts
 * are added for login-form or logout pages, and only when federated SSO applies: no "nosso"
 * marker, not a REST path, not the upgrade warning page, and the product matches. SSO must also be
 * enabled, the license valid, and at least one provider active. The static query-string helpers
 * are public for other callers.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.filter.AtlasKerberosMainAuthFilter;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;
import org.springframework.stereotype.Component;

@Component
public class SsoScriptLoginHookUrlReadingCondition extends UrlReadingConditionWrapper {

    /**
     * The query parameter name both phases share; the value written in one phase must be read
     * under the same name in the other.
     */
    private static final String ADD_LOGIN_SCRIPTS = "addLoginScripts";

    private final HttpContext httpContext;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    /**
     * Null when init got no "products" parameter, which lets every product match; otherwise it
     * holds the trimmed, non-empty names.
     */
    private Set<String> products;

    @Inject
    public SsoScriptLoginHookUrlReadingCondition(
            final @ComponentImport HttpContext httpContext,
            final HostAppFactory hostAppFactory,
            final IdpConfManager idpConfManager,
            final KerbConfManager kerbConfManager
    ) {
        this.httpContext = httpContext;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * For example, " a, b,,c " gives {a, b, c}. A parameter made only of commas or spaces gives an
     * empty set rather than null, so isProductMatch then rejects every product.
     */
    public void init(final Map<String, String> params) {
        final String products = params.get("products");
        if (products != null) {
            this.products = new HashSet<>();
            for (String product : products.split(",")) {
                product = product.trim();
                if (!product.isEmpty()) {
                    this.products.add(product);
                }
            }
        }
    }

    /**
     * Runs while the page renders, so the decision reads the page request from the HTTP context
     * and is carried in the resource URL.
     */
    public void addToUrlInternal(final UrlBuilderWrapperAPI urlBuilderWrapperAPI) {
        final HttpServletRequestFacade request = HttpServletRequestFacade.of(httpContext.getRequest());
        urlBuilderWrapperAPI.addToQueryString(ADD_LOGIN_SCRIPTS, String.valueOf(shouldAddLoginScripts(request)));
    }

    /**
     * Runs again when the resource is downloaded, so it reads the decision from the URL, not the
     * current request.
     */
    public boolean shouldDisplayInternal(final QueryParamWrapperAPI params) {
        // Boolean.parseBoolean returns false for null or any text other than "true", so a URL
        // without the flag never shows the scripts.
        return Boolean.parseBoolean(params.get(ADD_LOGIN_SCRIPTS));
    }

    /**
     * The request checks come first, so && stops before the configuration manager is asked about
     * enablement, the license or provider counts.
     */
    public boolean shouldDoFederatedSSO(final HttpServletRequestFacade request) {
        return !hostApp.isUpgradeWarningPage(request)
            && !queryStringHasNoSso(request)
            && !hostApp.isRestApi(HttpUrlUtils.getInternalPath(request))
            && isProductMatch()
            && idpConfManager.isFederatedSsoEnabled()
            && idpConfManager.isLicenseValid()
            && idpConfManager.countActiveProviders() > 0;
    }

    /**
     * Blocking needs all four: the request is mapped for forced login, login is required, the path
     * is not excluded, and it is a REST path.
     */
    public boolean shouldBlockRestRequest(final HttpServletRequestFacade request) {
        return hostApp.isForceLoginRequestMapped(request)
            && kerbConfManager.isRequireLogin()
            && !AtlasKerberosMainAuthFilter.isPreemptivePathExcluded(request, kerbConfManager)
            && hostApp.isRestApi(HttpUrlUtils.getInternalPath(request));
    }

    private boolean querystringHasNosaml(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    public boolean shouldAddLoginScripts(final HttpServletRequestFacade request) {
        // A null request, as when no request is bound to the HTTP context, means no scripts.
        if (request == null) {
            return false;
        }
        final boolean isLoginPage = hostApp.isPageWithLoginForm(request);
        final boolean isLogoutPage = hostApp.isLogoutPage(request);

        return (isLogoutPage || isLoginPage) && shouldDoFederatedSSO(request);
    }

    private static boolean querystringHasNoSaml(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    /**
     * This is a plain substring test on the whole query string, so "nosso" found inside any
     * parameter name or value also matches. A null query string gives false.
     */
    private static boolean queryStringHasNoSso(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosso");
    }

    /**
     * Any one of the three markers, "nosaml", "nosso" or "noredirect", in the query string is
     * enough to abort.
     */
    public static boolean shouldAbortSso(final HttpServletRequestFacade req) {
        return querystringHasNoSaml(req) || queryStringHasNoSso(req) || querystringHasNoredirect(req);
    }

    public static boolean querystringHasNoredirect(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "noredirect");
    }

    /**
     * The host app is tried against each configured name in turn, and the first match wins; an
     * empty set never matches.
     */
    private boolean isProductMatch() {
        if (products == null) {
            return true;
        }
        for (final String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

}
