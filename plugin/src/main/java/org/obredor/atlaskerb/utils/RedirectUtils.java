package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.DiscoverIdpHelper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;

/**
 * Static helpers that turn identity provider settings into string maps and JSON objects for the
 * login page.
 */
public class RedirectUtils {

    /**
     * Every provider gets an entry. The value is the first known domain only when the policy is
     * KNOWN_DOMAIN and domains exist; otherwise it is the empty string.
     */
    public static Map<String, String> getIdpIdHostedDomainMap(IdpConfManager idpConfigManager) {
        Map<String, String> idpIdHostedDomainMap = new HashMap<>();
        for (IdpConfiguration idp : idpConfigManager.getIdentityProviders()) {
            if (idp.getRedirectProperties().getRedirectPolicy().equals(IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN) && !idp.getKnownDomains().isEmpty()) {
                idpIdHostedDomainMap.put(idp.getId(), idp.getKnownDomains().stream().findFirst().orElse(""));
            } else {
                idpIdHostedDomainMap.put(idp.getId(), "");
            }
        }
        return idpIdHostedDomainMap;
    }

    /**
     * Values are the strings "true" and "false", not booleans, and every provider gets an entry.
     */
    public static Map<String, String> getLoginHintMapForIdentityProviders(IdpConfManager idpConfigManager) {
        Map<String, String> loginHintMap = new HashMap<>();
        for (IdpConfiguration idp : idpConfigManager.getIdentityProviders()) {
            if (idp.getRedirectProperties().isSendLoginHint()) {
                loginHintMap.put(idp.getId(), "true");
            } else {
                loginHintMap.put(idp.getId(), "false");
            }
        }
        return loginHintMap;
    }

    /**
     * True only when the cookie names an enabled provider whose redirect properties allow known
     * auto redirect and whose policy is not NONE. The lookup can yield null, so the nonNull filter
     * must stay ahead of the property checks that dereference it.
     */
    public static boolean hasPreviouslyKnownLogin(HttpServletRequestFacade req, IdpConfManager idpConfigManager, DiscoverIdpHelper discoverIdpHelper){
        return CookieUtil.getPreviouslyUsedIdpId(req)
                .map(idpConfigManager::getEnabledIdentityProviderById)
                .filter(Objects::nonNull)
                .filter(idpConfiguration ->  discoverIdpHelper.getRedirectProperties(idpConfiguration).isKnownAutoRedirect())
                .filter(idp -> discoverIdpHelper.getRedirectPolicy(idp) != IdpConfiguration.RedirectPolicy.NONE)
                .map(_idp -> true).getOrElse(false);
    }

    /**
     * With no remembered provider id this returns an empty map. createProviderMap dereferences the
     * looked-up provider, so callers here only reach it after hasPreviouslyKnownLogin has returned
     * true. The account value may be null.
     */
    public static Map<String, String> getPreviousIdentityProvider(HttpServletRequestFacade req, IdpConfManager idpConfigManager, DiscoverIdpHelper discoverIdpHelper, KerbConfManager kerbConfManager) {
        String loginId = CookieUtil.getPreviouslyUsedIdpId(req).getOrElse("");
        if (StringUtils.isBlank(loginId))
            return new HashMap<>();

        Map<String, String> providerMap = createProviderMap(idpConfigManager.getEnabledIdentityProviderById(loginId), req, discoverIdpHelper, idpConfigManager, kerbConfManager);
        providerMap.put("account", CookieUtil.getPreviouslyUsedUsername(req).getOrNull());
        return providerMap;
    }

    /**
     * All flags are stored as "true" or "false" strings. The hostedDomain key is present only when
     * the provider has known domains. sendLoginHint is read through discoverIdpHelper here, while
     * getLoginHintMapForIdentityProviders reads the provider's own redirect properties.
     */
    public static Map<String, String> createProviderMap(IdpConfiguration idp, HttpServletRequestFacade req, DiscoverIdpHelper discoverIdpHelper, IdpConfManager idpConfigManager, KerbConfManager kerbConfManager) {
        RedirectProperties redirectProperties = discoverIdpHelper.getRedirectProperties(idp);
        Map<String, String> map = new HashMap<>();
        map.put("id", idp.getId());
        map.put("name", idp.getName());
        map.put("useHostedDomain", Boolean.valueOf(idp.isHostedDomain()).toString());
        map.put("sendLoginHint", Boolean.valueOf(redirectProperties.isSendLoginHint()).toString());
        map.put("useIcon", Boolean.valueOf(idpConfigManager.isUseIcon()).toString());
        map.put("pluginAdminPath", "/plugins/servlet/" + PluginKey.getPluginKeyBasepart());
        map.put("kssoPluginKey", kerbConfManager.getLicenseManager().getPluginKey());
        map.put("loginUrl", idpConfigManager.getServiceProviderLoginUrl(req, idp.getId()));
        map.put("kind", idp.getKind().toString());
        if (!idp.getKnownDomains().isEmpty()) {
            map.put("hostedDomain", idp.getKnownDomains().stream().findFirst().orElse(""));
        }
        return map;
    }

    /**
     * Returns false as soon as a visible provider uses USER_DIRECTORY, USER_GROUP or KNOWN_DOMAIN,
     * unless a previously known login exists. Otherwise the configured setting decides, which also
     * covers an empty provider list.
     */
    public static boolean shouldHideUsernameField(HttpServletRequestFacade req, DiscoverIdpHelper discoverIdpHelper, KerbConfManager kerbConfManager, IdpConfManager idpConfigManager) {
        List<IdpConfiguration> activeIdps = discoverIdpHelper.getVisibleProviders();

        for (IdpConfiguration idp : activeIdps) {
            IdpConfiguration.RedirectPolicy redirectPolicy = discoverIdpHelper.getRedirectPolicy(idp);
            // && binds tighter than ||, so this reads as (none of the three policies) || known
            // login. The known-login check does not depend on idp, so when it is true no iteration
            // returns false.
            if (redirectPolicy != IdpConfiguration.RedirectPolicy.USER_DIRECTORY
                    && redirectPolicy != IdpConfiguration.RedirectPolicy.USER_GROUP
                    && redirectPolicy != IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN
                    || hasPreviouslyKnownLogin(req, idpConfigManager, discoverIdpHelper))
                continue;
            return false;
        }

        return kerbConfManager.shouldHideUsernameField();
    }

    /**
     * autoWithHtml holds ALL-policy providers, manualWithHtml the three username-driven policies,
     * and visibleWithHtml what discoverIdpHelper shows. lastWithHtml is added only when the
     * remembered provider is enabled and redirectable.
     */
    public static Map<String, Object> getProviderMapForIdentityProviders(HttpServletRequestFacade request, DiscoverIdpHelper discoverIdpHelper, IdpConfManager idpConfigManager, KerbConfManager kerbConfManager) {
        Map<String, Object> map = new HashMap<>();
        map.put("autoWithHtml", turnListOfIdpMapsIntoJson(getProviderMapForIdentityProviders(getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy.ALL, idpConfigManager, discoverIdpHelper), request, discoverIdpHelper, idpConfigManager, kerbConfManager)));
        map.put("manualWithHtml", turnListOfIdpMapsIntoJson(getProviderMapForIdentityProviders(getProvidersByRedirectPolicy(EnumSet.of(IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN, IdpConfiguration.RedirectPolicy.USER_DIRECTORY, IdpConfiguration.RedirectPolicy.USER_GROUP), idpConfigManager, discoverIdpHelper), request, discoverIdpHelper, idpConfigManager, kerbConfManager)));
        map.put("visibleWithHtml", turnListOfIdpMapsIntoJson(getProviderMapForIdentityProviders(discoverIdpHelper.getVisibleProviders(), request, discoverIdpHelper, idpConfigManager, kerbConfManager)));
        if (hasPreviouslyKnownLogin(request, idpConfigManager, discoverIdpHelper)) {
            map.put("lastWithHtml", turnIdpMapIntoJson(getPreviousIdentityProvider(request, idpConfigManager, discoverIdpHelper, kerbConfManager)));
        }

        return map;
    }

    public static List<Map<String, String>> getProviderMapForIdentityProviders(List<IdpConfiguration> idpConfigurations, HttpServletRequestFacade req, DiscoverIdpHelper discoverIdpHelper, IdpConfManager idpConfigManager, KerbConfManager kerbConfManager) {
        return idpConfigurations.stream()
                .map(idp -> createProviderMap(idp, req, discoverIdpHelper, idpConfigManager, kerbConfManager))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the order of getSortedIdentityProviders and drops disabled providers. The policy is
     * read through discoverIdpHelper, not from the provider directly.
     */
    public static List<IdpConfiguration> getProvidersByRedirectPolicy(EnumSet<IdpConfiguration.RedirectPolicy> redirectPolicies, IdpConfManager idpConfigManager, DiscoverIdpHelper discoverIdpHelper) {
        return idpConfigManager.getSortedIdentityProviders().stream()
                .filter(idp -> redirectPolicies.contains(discoverIdpHelper.getRedirectProperties(idp).getRedirectPolicy()))
                .filter(IdpConfiguration::isEnabled)
                .collect(Collectors.toList());
    }

    public static List<IdpConfiguration> getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy redirectPolicy, IdpConfManager idpConfigManager, DiscoverIdpHelper discoverIdpHelper) {
        return getProvidersByRedirectPolicy(EnumSet.of(redirectPolicy), idpConfigManager, discoverIdpHelper);
    }

    /**
     * Automatic redirect is allowed if all of the following conditions are met:
     *  - global setting allows a positive countdown time
     *  - redirect is not disabled
     *  - the user is not authenticated
     *  - login is not manual, unless a provider forces re-login after logout
     *  - the user is not browsing anonymously
     *  - the user agent is not one disabled for IDPs
     * @param automaticRedirectLength time length user is granted on the login page before redirection commences
     * @param shouldDisableRedirect is true when there has been an error or user should otherwise not be immediately redirected
     * @param isAuthenticated is true when user is authenticated
     * @param shouldLoginManually is true when the redirecting IDP is manual
     * @param isAnyProviderForcingReLoginAfterLogout is true when any provider forces re-login after logout
     * @param kssoAuthAnonymousBrowsingUser is check for anonymous browsing
     * @param isIdpDisabledUserAgent is check for a user agent disabled for IDPs
     * @return true if the user should be automatically redirected without taking user interaction into consideration
     */
    public static boolean isAutomaticRedirectAllowed(
            int automaticRedirectLength,
            boolean shouldDisableRedirect,
            boolean isAuthenticated,
            boolean shouldLoginManually,
            boolean isAnyProviderForcingReLoginAfterLogout,
            boolean kssoAuthAnonymousBrowsingUser,
            boolean isIdpDisabledUserAgent) {
        return automaticRedirectLength > 0 &&                           // global setting allows the user time to cancel the redirection
                !shouldDisableRedirect &&                               // redirect is not disabled
                !isAuthenticated &&                                     // This cannot be performed when the user is authenticated
                !(shouldLoginManually && !isAnyProviderForcingReLoginAfterLogout) &&  // This cannot be performed for manual login, unless re-login is forced
                !kssoAuthAnonymousBrowsingUser &&                       // This cannot be performed for users browsing anonymously
                !isIdpDisabledUserAgent;                                // This cannot be performed for user agents disabled for IDPs
    }

    public static JSONObject turnIdpMapIntoJson(Map<String, String> idpMap) {
        return new JSONObject(idpMap);
    }

    public static List<JSONObject> turnListOfIdpMapsIntoJson(List<Map<String, String>> idpMaps) {
        return idpMaps.stream().map(JSONObject::new).collect(Collectors.toList());
    }

}
