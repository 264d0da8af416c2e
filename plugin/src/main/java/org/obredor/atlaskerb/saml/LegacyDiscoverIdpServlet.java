/*
 * Answers a login-page POST with a JSON object that describes which identity providers to offer,
 * and how, for an optional username. Each request builds a fresh LegacyDiscoverIdpHelper for
 * either the JSM or the normal login type and stores it in a field. Every private method then
 * reads redirect properties and visibility through that helper, so they must run after it is set
 * and before another request replaces it. The finished map gets its provider lists,
 * traditional-login flags and page settings, and is then serialized with the JSON wrapper.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;

/**
 * Marked for unrestricted access, so the login page can call it before the visitor is
 * authenticated.
 */
@UnrestrictedAccess
public class LegacyDiscoverIdpServlet extends HttpServletFacade {

    private final JsonWrapper jsonWrapper;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    /**
     * Replaced on every POST and null until the first one; only read inside the synchronized block
     * of doPostKsso, by the helper methods it calls.
     */
    private LegacyDiscoverIdpHelper discoverIdpHelper;

    @Inject
    public LegacyDiscoverIdpServlet(JsonWrapper jsonWrapper,
                                    IdpConfManager idpConfManager,
                                    KerbConfManager kerbConfManager,
                                    UserLookupService userLookupService,
                                    HostAppFactory hostAppFactory) {
        this.jsonWrapper = jsonWrapper;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.userLookupService = userLookupService;
        // The host application is resolved once, here, and shared by all requests.
        this.hostApp = hostAppFactory.getInstance();
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        String username = req.getParameter("username");
        // Only the exact string "true" selects JSM login; a missing parameter or any other value,
        // such as "TRUE", selects the normal login properties.
        boolean isJsmLogin = StringUtils.equals("true", req.getParameter("isJsmLogin"));

        Map<String, Object> map;
        // The helper lives in a shared field, so without this lock a concurrent request could swap
        // it halfway through building the map and mix JSM and normal redirect properties in one
        // response.
        synchronized (this) {
            this.discoverIdpHelper = new LegacyDiscoverIdpHelper(hostApp, userLookupService, idpConfManager, isJsmLogin);

            map = getProviderMapForIdentityProviders(username, req);
            map.put("isIdpDisabledUserAgent", kerbConfManager.isIdpDisabledUserAgent(req.getHeader("User-Agent")));
            // The configured delay is multiplied by 1000 before sending, so a stored 3 reaches the
            // client as 3000.
            map.put("redirectProgressDelay", 1000 * idpConfManager.getRedirectProgressDelay());
            // Added after the provider entries; its keys differ from those already in the map, so
            // nothing is overwritten.
            map.putAll(getTraditionalLoginValues(username));
            // True when at least one enabled IdP, read through this login type's redirect
            // properties, uses any of the five listed policies.
            map.put("enableWorkAccount", !getProvidersByRedirectPolicy(
                    EnumSet.of(
                            IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN,
                            IdpConfiguration.RedirectPolicy.USER_DIRECTORY,
                            IdpConfiguration.RedirectPolicy.USER_GROUP,
                            IdpConfiguration.RedirectPolicy.FALLBACK,
                            IdpConfiguration.RedirectPolicy.ALL
                    )).isEmpty());
            map.put("isAuthenticated", hostApp.isLoggedIn(req));
            map.put("kssoAuthAnonymousBrowsingUser", req.getSessionKsso().getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER"));
            map.put("shouldHideUsernameField", shouldHideUsernameField(req));
        }

        try {
            // Status 200 is set only after the whole map has been written; any exception during
            // writing switches the status to 204.
            jsonWrapper.objectWriter().writeValue(resp.getWriter(), map);
            resp.setStatus(200);
        } catch (Exception e) {
            resp.setStatus(204);
        }
    }

    private Map<String, String> getPreviousIdentityProvider(HttpServletRequestFacade req) {
        // A missing cookie becomes an empty string, which takes the same blank branch as an empty
        // cookie value.
        String previousIdpId = CookieUtil.getPreviouslyUsedIdpId(req).getOrElse("");
        if (StringUtils.isBlank(previousIdpId)) {
            return new HashMap<>();
        } else {
            // Only called after hasPreviouslyKnownLogin has confirmed that this id resolves to an
            // enabled IdP.
            return createProviderMap(idpConfManager.getEnabledIdentityProviderById(previousIdpId), req);
        }

    }

    /*
     * Populate map with
     * auto -> Auto redirect providers
     * manual -> Manual redirect providers
     * visible -> All visible providers
     * last -> If user logged in with idp recently
     * fallbacks -> If we have input on username, the fallback providers
     * matches -> If we have input on username we populate this field with providers that matches
     */
    private Map<String, Object> getProviderMapForIdentityProviders(
            String username,
            HttpServletRequestFacade req) {

        // Autoredirect
        Map<String, Object> map = new HashMap<>();
        // "auto" holds only enabled IdPs whose policy is ALL, in the manager's sorted order.
        map.put("auto", getProviderMapForIdentityProviders(getProvidersByRedirectPolicy(RedirectPolicy.ALL), req));

        // Manual selected
        map.put("manual", getProviderMapForIdentityProviders(
                getProvidersByRedirectPolicy(
                        EnumSet.of(
                                RedirectPolicy.KNOWN_DOMAIN,
                                RedirectPolicy.USER_DIRECTORY,
                                RedirectPolicy.USER_GROUP
                        )),
                req));

        // Visible providers
        map.put("visible", getProviderMapForIdentityProviders(discoverIdpHelper.getVisibleProviders(), req));
        // "last" is present only when the cookie's IdP is enabled, set to known auto-redirect and
        // not on policy NONE; otherwise the key is absent.
        if (hasPreviouslyKnownLogin(req)) {
            // Previously logged in
            map.put("last", getPreviousIdentityProvider(req));
        }

        // If we have a username we populate this too:
        if (StringUtils.isBlank(username)) {
            // For a blank username the "fallbacks" and "matches" keys are left out entirely,
            // rather than sent as empty lists.
            return map;
        }

        // Holds only enabled IdPs whose domain, directory or group rule accepts this username,
        // keeping the sorted order.
        List<IdpConfiguration> matchingManualIdps = discoverIdpHelper.discoverManualIdpProviders(username);

        // Fall back providers for users if username not matches
        map.put("fallbacks", getProviderMapForIdentityProviders(getProvidersByRedirectPolicy(RedirectPolicy.FALLBACK), req));
        // Matches for above username
        map.put("matches", getProviderMapForIdentityProviders(matchingManualIdps, req));

        return map;
    }

    /*
     * The username field is not hidden while a visible IDP redirects by known domain, user directory or user group
     * and the user has no previous known login; otherwise the configuration decides
     */
    private boolean shouldHideUsernameField(HttpServletRequestFacade req) {
        // This returns false as soon as one visible provider redirects by domain, directory or
        // group and no previous known login exists. The policy is read through the helper for
        // this login type.
        List<IdpConfiguration> activeIdps = discoverIdpHelper.getVisibleProviders();
        // Visible providers are checked in sorted order; the first one that redirects by
        // directory, group or domain decides, unless a previous known login exists.
        for (IdpConfiguration idp : activeIdps) {
            RedirectPolicy redirectPolicy = discoverIdpHelper.getRedirectPolicy(idp);
            if (redirectPolicy == RedirectPolicy.USER_DIRECTORY
                    || redirectPolicy == RedirectPolicy.USER_GROUP
                    || redirectPolicy == RedirectPolicy.KNOWN_DOMAIN) {
                // The cookie check gives the same answer on each pass, so with a known login every
                // provider falls through to the global setting.
                if (!hasPreviouslyKnownLogin(req)) {
                    return false;
                }
            }
        }
        // Reached when no visible IdP uses those three policies, or when a previous known login
        // exists.
        return kerbConfManager.shouldHideUsernameField();
    }

    private boolean hasPreviouslyKnownLogin(final HttpServletRequestFacade req) {
        // The cookie id must resolve to an enabled IdP that is a known auto-redirect and whose
        // policy is not NONE; an empty cookie or any failed step gives false.
        return CookieUtil.getPreviouslyUsedIdpId(req)
                .map(idpConfManager::getEnabledIdentityProviderById)
                .filter(Objects::nonNull)
                .filter(idpConfiguration -> discoverIdpHelper.getRedirectProperties(idpConfiguration).isKnownAutoRedirect())
                .filter(idp -> discoverIdpHelper.getRedirectPolicy(idp) != RedirectPolicy.NONE)
                .map(_idp -> true)
                .getOrElse(false);
    }

    /**
     * Keeps the input order, so the client sees providers in the order they were given.
     */
    private List<Map<String, String>> getProviderMapForIdentityProviders(List<IdpConfiguration> idpConfigurations, HttpServletRequestFacade req) {
        return idpConfigurations.stream().map(idp -> createProviderMap(idp, req)).collect(Collectors.toList());
    }

    /**
     * All values are strings; booleans are sent as "true" or "false".
     */
    private Map<String, String> createProviderMap(IdpConfiguration idp, HttpServletRequestFacade req) {
        final RedirectProperties redirectProperties = discoverIdpHelper.getRedirectProperties(idp);
        Map<String, String> map = new HashMap<>();
        map.put("id", idp.getId());
        map.put("name", idp.getName());
        map.put("useHostedDomain", Boolean.valueOf(idp.isHostedDomain()).toString());
        // Read from the redirect properties of the current login type, so JSM and normal login can
        // differ here.
        map.put("sendLoginHint", Boolean.valueOf(redirectProperties.isSendLoginHint()).toString());
        map.put("useIcon", Boolean.valueOf(idpConfManager.isUseIcon()).toString());
        map.put("pluginAdminPath", "/plugins/servlet/" + PluginKey.getPluginKeyBasepart());
        map.put("kssoPluginKey", kerbConfManager.getLicenseManager().getPluginKey());
        // Built from the current request, so the URL follows the host the client used.
        map.put("loginUrl", idpConfManager.getServiceProviderLoginUrl(req, idp.getId()));
        map.put("kind", idp.getKind().toString());
        // "hostedDomain" is the first element from the known-domain collection's iterator and is
        // left out when there are no known domains.
        if(!idp.getKnownDomains().isEmpty()) {
            map.put("hostedDomain", idp.getKnownDomains().stream().findFirst().orElse(""));
        }
        return map;
    }

    /*
     * Get all login enabled IDP's with provided redirectPolicy(s)
     */
    private List<IdpConfiguration> getProvidersByRedirectPolicy(EnumSet<RedirectPolicy> redirectPolicies) {
        // Checks each provider's policy under the current login type, then drops disabled ones,
        // keeping the sorted order.
        return idpConfManager.getSortedIdentityProviders().stream()
                .filter(idp -> redirectPolicies.contains(discoverIdpHelper.getRedirectProperties(idp).getRedirectPolicy()))
                .filter(IdpConfiguration::isEnabled)
                .collect(Collectors.toList());
    }

    /**
     * Single-policy form, wrapped in a one-element EnumSet.
     */
    private List<IdpConfiguration> getProvidersByRedirectPolicy(RedirectPolicy redirectPolicy) {
        return getProvidersByRedirectPolicy(EnumSet.of(redirectPolicy));
    }

    private HashMap<String, Object> getTraditionalLoginValues(String username) {
        final HashMap<String, Object> map = new HashMap<>();
        // True only when traditional login is not blocked for all licensed users and the
        // username/password link is enabled.
        map.put("allowTraditionalLogin", !TraditionalLoginUtils.isTraditionalLoginPreventedForAllLicensedUsers(kerbConfManager, userLookupService) &&
                idpConfManager.isUsernamePasswordLinkEnabled()
        );
        // Same rule as above, but checked against unlicensed users for the JSM form.
        map.put("allowTraditionalLoginJsm", !TraditionalLoginUtils.isTraditionalLoginPreventedForAllUnlicensedUsers(kerbConfManager, userLookupService) &&
                idpConfManager.isUsernamePasswordLinkEnabled()
        );
        map.put("allTraditionalLoginDisabledMessage", kerbConfManager.getAllTraditionalLoginDisabledMessage());
        map.put("useIdpPriority", idpConfManager.isUseIdpPriority());
        // The per-user flag is left out when no username was given, so the client sees no key
        // rather than false.
        if (StringUtils.isNotBlank(username)) {
            map.put("isUserAllowedToUseTraditionalLogin", TraditionalLoginUtils.isUserAllowedToUseTraditionalLogin(kerbConfManager, userLookupService, username, hostApp));
        }
        return map;
    }

}
