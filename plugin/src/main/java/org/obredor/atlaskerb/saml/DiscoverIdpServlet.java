/*
 * Answers a login-page POST with a JSON object describing the available login options. It builds
 * the provider entries, the username-specific matches and fallbacks, traditional-login permissions
 * and several page flags into one map, then writes that map with the shared JSON writer. A
 * DiscoverIdpHelper is built for each request from its isJsmLogin parameter and handed to every
 * RedirectUtils call, so all parts of the answer use the same set of redirect properties. If
 * writing the JSON throws, the status is set to 204.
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

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.RedirectUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;

/**
 * UnrestrictedAccess lets the login page call this servlet before the user is authenticated.
 */
@UnrestrictedAccess
public class DiscoverIdpServlet extends HttpServletFacade {

    private final JsonWrapper jsonWrapper;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    @Inject
    public DiscoverIdpServlet(JsonWrapper jsonWrapper, IdpConfManager idpConfManager, KerbConfManager kerbConfManager,
                              UserLookupService userLookupService, HostAppFactory hostAppFactory) {
        this.jsonWrapper = jsonWrapper;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.userLookupService = userLookupService;
        // The host app instance is fetched once and shared by all requests.
        this.hostApp = hostAppFactory.getInstance();
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        String username = req.getParameter("username");
        // Only the exact lowercase string "true" selects the JSM properties; a missing value or
        // "TRUE" means regular login.
        boolean isJsmLogin = StringUtils.equals("true", req.getParameter("isJsmLogin"));
        // Built per request because the JSM flag comes from the request, and handed to the helper
        // methods below, so concurrent requests do not share it.
        final DiscoverIdpHelper discoverIdpHelper = new DiscoverIdpHelper(hostApp, userLookupService, idpConfManager, isJsmLogin);

        Map<String, Object> map = getProviderMapWithUsername(username, req, discoverIdpHelper);
        map.put("isIdpDisabledUserAgent", kerbConfManager.isIdpDisabledUserAgent(req.getHeader("User-Agent")));
        // Converts the configured delay to milliseconds, e.g. 3 becomes 3000.
        map.put("redirectProgressDelay", 1000 * idpConfManager.getRedirectProgressDelay());
        // Added after the provider entries, so a traditional-login key with the same name as a
        // provider key replaces it.
        map.putAll(getTraditionalLoginValues(username));
        // True when at least one provider uses one of these five redirect policies.
        map.put("enableWorkAccount",
                !RedirectUtils.getProvidersByRedirectPolicy(EnumSet.of(
                        IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN,
                        IdpConfiguration.RedirectPolicy.USER_DIRECTORY,
                        IdpConfiguration.RedirectPolicy.USER_GROUP,
                        IdpConfiguration.RedirectPolicy.FALLBACK,
                        IdpConfiguration.RedirectPolicy.ALL
                ), idpConfManager, discoverIdpHelper).isEmpty()
        );
        map.put("isAuthenticated", hostApp.isLoggedIn(req));
        map.put("kssoAuthAnonymousBrowsingUser", req.getSessionKsso().getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER"));
        map.put("shouldHideUsernameField", RedirectUtils.shouldHideUsernameField(req, discoverIdpHelper, kerbConfManager, idpConfManager));
        try {
            // Any exception while serialising or writing leaves the response with status 204.
            jsonWrapper.objectWriter().writeValue(resp.getWriter(), map);
            resp.setStatus(200);
        } catch (Exception e) {
            resp.setStatus(204);
        }
    }

    /**
     * Copies the generic provider map and, for username requests, adds "fallbacks" and "matches",
     * each rendered through the same provider-map builder.
     */
    private Map<String, Object> getProviderMapWithUsername(String username, HttpServletRequestFacade req, DiscoverIdpHelper discoverIdpHelper) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : RedirectUtils.getProviderMapForIdentityProviders(req, discoverIdpHelper, idpConfManager, kerbConfManager).entrySet()) {
            // stripEnd removes trailing characters found in the set W, i, t, h, H, m, l rather
            // than the exact suffix; "providersWithHtml" becomes "providers".
            if (entry.getKey().endsWith("WithHtml")) {
                map.put(StringUtils.stripEnd(entry.getKey(), "WithHtml"), entry.getValue());
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        // Without a username the reply carries no "fallbacks" or "matches" keys.
        if (StringUtils.isBlank(username)) {
            return map;
        }

        List<IdpConfiguration> matchingManualIdps = discoverIdpHelper.discoverManualIdpProviders(username);
        map.put("fallbacks", RedirectUtils.getProviderMapForIdentityProviders(
                        RedirectUtils.getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy.FALLBACK, idpConfManager, discoverIdpHelper),
                        req,
                        discoverIdpHelper,
                        idpConfManager,
                        kerbConfManager
                )
        );
        map.put("matches", RedirectUtils.getProviderMapForIdentityProviders(matchingManualIdps, req, discoverIdpHelper, idpConfManager, kerbConfManager));
        return map;
    }

    /**
     * Both global flags also require the username/password link to be enabled; the per-user flag
     * is added only when a username is given.
     */
    private HashMap<String, Object> getTraditionalLoginValues(String username) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("allowTraditionalLogin",
                !TraditionalLoginUtils.isTraditionalLoginPreventedForAllLicensedUsers(kerbConfManager, userLookupService)
                        && idpConfManager.isUsernamePasswordLinkEnabled());
        map.put("allowTraditionalLoginJsm",
                !TraditionalLoginUtils.isTraditionalLoginPreventedForAllUnlicensedUsers(kerbConfManager, userLookupService)
                        && idpConfManager.isUsernamePasswordLinkEnabled());
        map.put("allTraditionalLoginDisabledMessage", kerbConfManager.getAllTraditionalLoginDisabledMessage());
        map.put("useIdpPriority", idpConfManager.isUseIdpPriority());

        if (StringUtils.isNotBlank(username)) {
            map.put("isUserAllowedToUseTraditionalLogin",
                    TraditionalLoginUtils.isUserAllowedToUseTraditionalLogin(kerbConfManager, userLookupService, username, hostApp));
        }

        return map;
    }

}
