package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;
import org.springframework.stereotype.Component;

/**
 * This condition is used to determine if the login-script JS will be loaded
 * on the login page or not.
 * 
 */
 @Component
public class SSOScriptLoginHookCondition extends ConditionWrapper {
    private final HttpContext httpContext;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;

    /**
     * Null means no product restriction; an empty set means no product matches.
     */
    private Set<String> products;

    @Inject
    public SSOScriptLoginHookCondition(
            @ComponentImport HttpContext httpContext,
            HostAppFactory hostAppFactory,
            IdpConfManager idpConfManager
    ) {
        this.httpContext = httpContext;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
    }

    /**
     * Initialize the condition, based on passed params
     *
     * @param params params which this condition will use.
     * @throws PluginParseException
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Without a "products" param every product matches. A present but blank value such as " ,
        // " yields an empty set, so nothing matches.
        final String products = params.get("products");

        if (products != null) {
            this.products = new HashSet<>();
            // Entries are comma separated, trimmed, and blanks are dropped, so "a, b," gives {a,
            // b}.
            for (String product : products.split(",")) {
                product = product.trim();
                if (!product.isEmpty()) {
                    this.products.add(product);
                }
            }
        }
    }

    @Override
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        final HttpServletRequestFacade request = HttpServletRequestFacade.of(httpContext.getRequest());

        return (shouldAddLoginScripts(request));
    }

    /**
     * Check if federated SSO should be done for this request.
     *
     * @param request the HTTP request
     * @return true - should do federated SSO
     */
    public boolean shouldDoFederatedSSO(final HttpServletRequestFacade request) {
        // Of the bypass parameters only "nosso" is checked here, not "nosaml" or "noredirect". The
        // cheap request checks short-circuit before the configuration and licence lookups.
        return !queryStringHasNoSso(request) &&
                !hostApp.isRestApi(HttpUrlUtils.getInternalPath(request)) &&
                isProductMatch() &&
                idpConfManager.isFederatedSsoEnabled() &&
                idpConfManager.isLicenseValid() &&
                (idpConfManager.countActiveProviders() > 0);
    }

    private boolean querystringHasNosaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    public boolean shouldAddLoginScripts(HttpServletRequestFacade request) {
        // With no request in context the login script is never added.
        if (request == null) {
            return false;
        }

        HttpUrlUtils.getInternalPath(request);
        final boolean isLoginPage = hostApp.isPageWithLoginForm(request);
        final boolean isLogoutPage = hostApp.isLogoutPage(request);

        // Logout pages qualify as well as login-form pages.
        return (isLogoutPage || isLoginPage) &&
                shouldDoFederatedSSO(request);
    }

    /**
     * Check the querystring for 'nosaml'
     *
     * @param req the HTTP request
     * @return true if querystring contains nosaml
     */
    private static boolean querystringHasNoSaml(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    /**
     * Check the querystring for 'nosso'
     *
     * @param req the HTTP request
     * @return true if querystring contains nosso
     */
    private static boolean queryStringHasNoSso(HttpServletRequestFacade req) {
        // This is a plain substring test on the raw query string, so "nosso" anywhere, even inside
        // a value, counts. A null query string gives false.
        return StringUtils.contains(req.getQueryString(), "nosso");
    }

    /**
     * Do not do SSO if one of the bypass parameters is found in the querystring
     *
     * @param req the HTTP request
     * @return whether or not to abort single sign-on
     */
    public static boolean shouldAbortSso(HttpServletRequestFacade req) {
        // Any one of the three bypass markers is enough to abort.
        return querystringHasNoSaml(req) || queryStringHasNoSso(req) || querystringHasNoredirect(req);
    }

    /**
     * Check if the querystring has parameter 'noredirect'.
     */
    public static boolean querystringHasNoredirect(HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "noredirect");
    }

    /**
     * Check if the condition should be active for this product
     *
     * @return true if should run condition for this product
     */
    private boolean isProductMatch() {
        if (products == null) {
            return true;
        }
        for (String product : products) {
            if( hostApp.isProductMatch(product) ){
                return true;
            }
        }

        return false;
    }

}
