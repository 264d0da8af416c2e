/*
 * Builds the variable map for the login-page template that decides on and drives redirects to
 * identity providers. The ContextProvider entry point wraps the current request and response from
 * the injected HttpContext and creates a DiscoverIdpHelper flagged for JSM login pages. It then
 * passes every collaborator to the static getContextMap, which fills the map from host-app,
 * Kerberos-config and IdP-config lookups. A large group of keys is added only when the host app
 * does not use the legacy login experience. init does nothing, so the constructor-set fields are
 * the only state.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.RedirectUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;

/**
 * Decides and populates variables for our autoredirect vm page.
 */

public class SSOLoginHookContextProvider implements ContextProvider {
    /**
     * Resolved once from the factory at construction and shared by every later call of both
     * getContextMap methods.
     */
    private final HostApp hostApp;
    private final IdpConfManager idpConfigManager;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final HttpContext httpContext;

    @Inject
    public SSOLoginHookContextProvider(
            @ComponentImport HttpContext httpContext,
            HostAppFactory hostAppFactory,
            IdpConfManager idpConfigManager,
            KerbConfManager kerbConfManager,
            RequireAdminServletDependencyBucket bucket) {
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfigManager = idpConfigManager;
        this.kerbConfManager = kerbConfManager;
        // The user lookup service comes from the dependency bucket rather than being injected
        // directly.
        this.userLookupService = bucket.getUserLookupService();
        this.httpContext= httpContext;
    }

    /**
     * Parameters are ignored; all configuration comes from the injected managers.
     */
    @Override
    public void init(Map<String, String> map) throws PluginParseException {

    }

    /**
     * Prepares and creates a map of different context models needed for different displays within our IDP Redirect
     * VM page
     *
     * @return Model map with all the prepared contexts.
     */
    public static Map<String, Object> getContextMap(
            HttpServletRequestFacade request,
            HttpServletResponseFacade response,
            KerbConfManager kerbConfManager,
            IdpConfManager idpConfigManager,
            HostApp hostApp,
            UserLookupService userLookupService,
            DiscoverIdpHelper discoverIdpHelper
    ) {
        // Kept non-final because the custom-login-texts step below replaces the reference with the
        // map it returns.
        Map<String, Object> model = new HashMap<>();

        model.put("shouldLoginManually", hostApp.shouldLoginManually(request, response));
        model.put("shouldDisableRedirect", hostApp.shouldDisableRedirect(request));
        model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
        model.put("nextButtonText", kerbConfManager.getNextButtonText());
        model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
        model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
        model.put("forgotPasswordUrl", hostApp.getForgotPasswordUrl());
        model.put("forgotPasswordLinkHrefPattern", hostApp.getForgotPasswordLinkHrefPattern());
        model.put("shouldDoSsoAfterLogout", idpConfigManager.isAnyProviderForcingReLoginAfterLogout());
        model.put("loginPageUrl", hostApp.getLoginPage());
        model.put("shouldUseLegacyLoginExperience", hostApp.shouldUseLegacyLoginExperience());

        // The configured delay is in seconds and the template gets milliseconds, e.g. 3 becomes
        // 3000.
        model.put("redirectProgressDelay", TimeUnit.SECONDS.toMillis(idpConfigManager.getRedirectProgressDelay()));

        model.put("showCustomTextBoxOnLoginPage", kerbConfManager.isCustomTextBoxOnLoginPageEnabled());
        model.put("anonymousBrowsingLogoutPagePath", hostApp.getAnonymousBrowsingLogoutPagePath());
        model.put("customTextOnLoginPageWithHtml", kerbConfManager.getCustomTextBoxOnLoginPageContent());


        // Computed before the legacy check because both the prevention block and the
        // username/password flag below depend on it.
        final boolean isAllTraditionalLoginPrevented = TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(kerbConfManager, userLookupService, hostApp, request);
        final boolean isAtLeastOneManualRedirect = idpConfigManager.isAtLeastOneManualRedirect();
        // The username/password option is offered only when traditional login is not prevented for
        // this page and the link is enabled in IdP config.
        final boolean shouldShowLoginWithUsernamePassword = !isAllTraditionalLoginPrevented && idpConfigManager.isUsernamePasswordLinkEnabled();
        // Keeps the login-display ordering and drops providers that are disabled or whose redirect
        // properties mark them invisible.
        model.put("visibleIdentityProviders", idpConfigManager.getIdentityProvidersSortedByLoginDisplayPosition().stream()
                .filter(IdpConfiguration::isEnabled)
                .filter(idp -> idp.getRedirectProperties().isVisible())
                .collect(Collectors.toList()));
        model.put("isUseIcon", idpConfigManager.isUseIcon());
        // True when either general or JSM traditional-login prevention is set; the three keys
        // below exist only in that case, so the template must tolerate their absence.
        final boolean isTraditionalLoginPreventedForSomeUsers = kerbConfManager.isTraditionalLoginPrevented() || kerbConfManager.isTraditionalLoginJsmPrevented();
        model.put("isTraditionalLoginPrevented", isTraditionalLoginPreventedForSomeUsers);
        if (isTraditionalLoginPreventedForSomeUsers) {
            model.put("isAllTraditionalLoginPrevented", isAllTraditionalLoginPrevented);
            model.put("traditionalLoginPreventedMessageWithHtml", kerbConfManager.getTraditionalLoginDisabledMessage());
            model.put("allTraditionalLoginPreventedMessageWithHtml", kerbConfManager.getAllTraditionalLoginDisabledMessage());
        }

        // None of the keys in this block are present when the legacy login experience is used.
        if (!hostApp.shouldUseLegacyLoginExperience()) {
            model.put("pluginAdminPath", "/plugins/servlet/" + PluginKey.getPluginKeyBasepart());
            model.put("pluginKey", PluginKey.getPluginKeyBasepart());

            model.put("isAtLeastOneManualRedirect", isAtLeastOneManualRedirect);
            model.put("idpIdHostedDomainMap", RedirectUtils.getIdpIdHostedDomainMap(idpConfigManager));
            model.put("shouldShowLoginWithUsernamePassword", shouldShowLoginWithUsernamePassword);
            model.put("loginHintMap", RedirectUtils.getLoginHintMapForIdentityProviders(idpConfigManager));
            // Later puts go into whatever map this call returns, not necessarily the original
            // HashMap.
            model = kerbConfManager.populateModelWithCustomLoginTexts(model);
            model.put("isAuthenticated", hostApp.isLoggedIn(request));
            // A missing session counts as false, so the attribute is read only when a session
            // exists.
            final boolean kssoAuthAnonymousBrowsingUser = (request.getSessionKsso() != null && request.getSessionKsso().getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER") != null);
            model.put("kssoAuthAnonymousBrowsingUser", kssoAuthAnonymousBrowsingUser); 

            final boolean isIdpDisabledUserAgent = kerbConfManager.isIdpDisabledUserAgent(request.getHeader("User-Agent"));
            model.put("isIdpDisabledUserAgent", isIdpDisabledUserAgent);

            // GENERATE THE PROVIDER MAP
            model.putAll(RedirectUtils.getProviderMapForIdentityProviders(request, discoverIdpHelper, idpConfigManager, kerbConfManager));
            // Depends on "autoWithHtml" from the provider-map step just above, so this must stay
            // after that putAll; a missing key gives 0 automatic redirects.
            final int automaticRedirectLength = model.get("autoWithHtml") != null ? ((List) model.get("autoWithHtml")).size() : 0;
            model.put("shouldHideUsernameField", RedirectUtils.shouldHideUsernameField(request, discoverIdpHelper, kerbConfManager, idpConfigManager));
            // Host-app checks are evaluated again against the request here instead of reusing the
            // values already stored in the model.
            model.put("isAutomaticRedirectAllowed", RedirectUtils.isAutomaticRedirectAllowed(
                    automaticRedirectLength,
                    hostApp.shouldDisableRedirect(request),
                    hostApp.isLoggedIn(request),
                    hostApp.shouldLoginManually(request, response),
                    idpConfigManager.isAnyProviderForcingReLoginAfterLogout(),
                    kssoAuthAnonymousBrowsingUser,
                    isIdpDisabledUserAgent)
            );
        }

        // Set in both legacy and non-legacy modes, after everything else.
        final String destinationAfterRedirect = hostApp.getTargetAfterRedirect(request);
        model.put("destinationAfterRedirect", destinationAfterRedirect);

        return model;
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {
        // Wrapped per call from the current HttpContext so the map reflects the request being
        // rendered.
        final HttpServletRequestFacade req = HttpServletRequestFacade.of(httpContext.getRequest());
        final HttpServletResponseFacade resp = HttpServletResponseFacade.of(httpContext.getResponse());
        final boolean isJsm = hostApp.isJsmLoginPage(req);
        // A fresh helper per call carries whether this request is for the JSM login page.
        final DiscoverIdpHelper discoverIdpHelper = new DiscoverIdpHelper(hostApp, userLookupService, idpConfigManager, isJsm);

        return getContextMap(req, resp, this.kerbConfManager, this.idpConfigManager, hostApp, this.userLookupService, discoverIdpHelper);
    }

}
