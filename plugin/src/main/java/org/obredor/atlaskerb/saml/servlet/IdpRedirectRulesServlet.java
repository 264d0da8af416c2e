/*
 * Renders and saves the redirect rules of one identity provider, which is picked by the id in the
 * request. The rules are kept as two sets: one for the main login and one for JSM. The GET path
 * builds a template model from that provider and the global settings. It also sorts the enabled
 * providers into exclusive redirect policies (HARD or ALL) and other active ones, so the page can
 * warn about conflicting setups. The POST path parses the submitted tab into RedirectProperties,
 * stores the rebuilt configuration through IdpConfManager, and redirects back to this page. It
 * keeps the backUrl, backLinkDescription and tab query parameters on that redirect.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlXmlParser;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class IdpRedirectRulesServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final Set<String> tabs = new HashSet<>(Arrays.asList("location", "accounts", "domains", "idpsetup"));
    /**
     * Pseudo directory id -1. The form submits it as directoryPrefix plus "-1" (for example
     * "directory_-1") next to the real directory ids, and it is stored in the matched-directory
     * set in the same way. The template also gets it as NOT_FOUND_IN_DIR_ID so it can build that
     * field name.
     */
    public static final long NOT_FOUND_IN_DIR_ID = -1L;

    @Inject
    public IdpRedirectRulesServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
    }

    /**
     * Each GET starts from a fresh base model from newModel, so no values carry over between
     * requests.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);

        model.put("isJsdInstalled", kerbConfManager.isJsmInstalled());
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        model.put("redirectProperties", configuration.getRedirectProperties());
        model.put("jsmRedirectProperties", configuration.getJsmRedirectProperties());
        model.put("redirectProgressDelay", idpConfManager.getRedirectProgressDelay());
        model.put("usernamePasswordLinkEnabled", idpConfManager.isUsernamePasswordLinkEnabled());
        model.put("loginEnabledForJSD", idpConfManager.isLoginEnabledForJSM());
        model.put("inheritRedirectRulesInJsm", idpConfManager.getInheritRedirectRulesInJsm());
        model.put("multipleProviders", idpConfManager.getIdentityProviders().size() > 1);
        model.put("isForceLogin", kerbConfManager.isForceLogin());
        model.put("isRequireLogin", kerbConfManager.isRequireLogin());
        model.put("providerBasePath", idpConfManager.getIdpConfigUrl(req));
        model.put("useIdpPriority", idpConfManager.isUseIdpPriority());
        // Keeps the URI up to the first occurrence of "providers". For example,
        // "/plugins/servlet/x/providers/abc/redirect-rules" gives "/plugins/servlet/x/". A URI
        // without that text is kept whole.
        model.put("kssoUrl", req.getRequestURI().split("providers")[0]);
        model.put("NOT_FOUND_IN_DIR_ID", NOT_FOUND_IN_DIR_ID);

        // HARD and ALL count as exclusive policies. The lists below are compared against these two
        // values.
        List<IdpConfiguration.RedirectPolicy> exclusiveRedirectPolicies = Arrays.asList(IdpConfiguration.RedirectPolicy.HARD, IdpConfiguration.RedirectPolicy.ALL);

        // Only enabled providers take part in the conflict lists and in the two redirect counts
        // below.
        Collection<IdpConfiguration> idpConfigurations = idpConfManager.getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).collect(Collectors.toList());
        List<IdpConfiguration> exclusiveConfigurations = idpConfigurations.stream().filter(it -> exclusiveRedirectPolicies.contains(it.getRedirectProperties().getRedirectPolicy())).collect(Collectors.toList());
        // A provider is active but not exclusive when its policy is neither NONE nor in the
        // exclusive list. For example, with A=HARD, B=KNOWN_DOMAIN and C=NONE, the exclusive list
        // is [A] and this list is [B], so both warning keys below get set.
        List<IdpConfiguration> activeNonExclusiveConfigurations = idpConfigurations.stream().filter(it -> {
            if (it.getRedirectProperties().getRedirectPolicy() == IdpConfiguration.RedirectPolicy.NONE) {
                return false;
            }
            return !exclusiveConfigurations.contains(it);
        }).collect(Collectors.toList());

        // These keys are put into the model only when at least one exclusive provider exists, so
        // the template sees them as absent otherwise.
        if (exclusiveConfigurations.size() > 0) {
            model.put("exclusiveConfigurations", exclusiveConfigurations);

            if (exclusiveConfigurations.size() > 1) {
                model.put("warningMultipleExclusiveConfigurations", true);
            }

            if (activeNonExclusiveConfigurations.size() > 0) {
                model.put("warningUnusedActiveConfigurations", true);
                model.put("activeNonExclusiveConfigurations", activeNonExclusiveConfigurations);
            }
        }

        // The same analysis is repeated on each provider's JSM redirect properties, which can
        // differ from the main ones.
        List<IdpConfiguration> exclusiveJsmConfigurations = idpConfigurations.stream().filter(it -> exclusiveRedirectPolicies.contains(it.getJsmRedirectProperties().getRedirectPolicy())).collect(Collectors.toList());
        List<IdpConfiguration> activeNonExclusiveJsmConfigurations = idpConfigurations.stream().filter(it -> {
            if (it.getJsmRedirectProperties().getRedirectPolicy() == IdpConfiguration.RedirectPolicy.NONE) {
                return false;
            }
            return !exclusiveJsmConfigurations.contains(it);
        }).collect(Collectors.toList());

        if (exclusiveJsmConfigurations.size() > 0) {
            model.put("exclusiveJsmConfigurations", exclusiveJsmConfigurations);

            if (exclusiveJsmConfigurations.size() > 1) {
                model.put("warningMultipleExclusiveJsmConfigurations", true);
            }

            if (activeNonExclusiveJsmConfigurations.size() > 0) {
                model.put("warningUnusedActiveJsmConfigurations", true);
                model.put("activeNonExclusiveJsmConfigurations", activeNonExclusiveJsmConfigurations);
            }
        }


        model.put("providers", idpConfManager.getSortedIdentityProviders());
        // This count is taken from the full provider list, filtered on enabled. It does not reuse
        // idpConfigurations.
        model.put("countEnabledProviders", idpConfManager.getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).count());
        // Both redirect counts look only at the main redirect properties of enabled providers,
        // split between HARD and ALL.
        model.put("countInstantRedirect", idpConfigurations.stream().filter(idp -> idp.getRedirectProperties().getRedirectPolicy() == IdpConfiguration.RedirectPolicy.HARD).count());
        model.put("countAutomaticRedirect", idpConfigurations.stream().filter(idp -> idp.getRedirectProperties().getRedirectPolicy() == IdpConfiguration.RedirectPolicy.ALL).count());
        model.put("topMenu", "SAML");
        model.put("menuItem", "redirect-rules");
        model.put("idp", configuration);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("knownDomains", configuration.getKnownDomains());
        model.put("multipleDomains", configuration.getKnownDomains().size() > 1);
        model.put("matchedUserDirectoryIds", configuration.getRedirectProperties().getMatchedUserDirectoryIds());
        model.put("jsmMatchedUserDirectoryIds", configuration.getJsmRedirectProperties().getMatchedUserDirectoryIds());
        model.put("userDirectories", userLookupService.getVelocityCompatibleActiveUserDirectories());
        // The group sets are joined by IdpConfManager.commaSeparated so the template can show them
        // in one text field.
        model.put("redirectGroups", idpConfManager.commaSeparated(configuration.getRedirectProperties().getRedirectGroups()));
        model.put("jsmRedirectGroups", idpConfManager.commaSeparated(configuration.getJsmRedirectProperties().getRedirectGroups()));
        model.put("noRedirectParameter", "?noredirect");
        // The escape parameters are appended to the host application's login page, so the page can
        // show direct links that use them.
        model.put("noRedirectUrl", hostApp.getLoginPage() + "?noredirect");
        model.put("noSsoParameter", "?nosso");
        model.put("noSsoUrl", hostApp.getLoginPage() + "?nosso");
        getTemplateRenderer().render("templates/saml/idp-redirect-rules/idp-redirect-rules-main.vm", model, resp.getWriter());
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfManager.getIdentityProviderById(id));
        // Any tab value other than "jsm", including a missing one, is handled as the main
        // redirect-rules tab.
        String tab = HttpUrlUtils.getLastParameter("tab", req);


        if (!"jsm".equals(tab)) {
            // The main form uses the plain parameter names; the JSM branch below passes the
            // "jsm"-prefixed names to the same parser.
            RedirectProperties redirectProperties = getRedirectProperties(req, "redirectPolicy", "visible", "ssoOnLogout", "knownAutoRedirect",
                    "sendLoginHint", "directory_", "redirectGroups", "groupMatchingPolicy", "directoryMatchingPolicy", "redirectWhenUserIsNotFound");

            // While JSM inherits the rules, the same parsed object also becomes the JSM
            // properties, so both stay equal after this save.
            if (idpConfManager.getInheritRedirectRulesInJsm()) {
                builder.setJsmRedirectProperties(redirectProperties);
            }

            builder.setRedirectProperties(redirectProperties);
        } else {
            // This is a checkbox: the field is on whenever the parameter is present, whatever its
            // value.
            boolean inheritRedirectRulesInJsm = req.getParameter("inheritRedirectRulesInJsm") != null;

            // The global inheritance flag is written at once through the manager, before the
            // provider configuration is built and saved.
            idpConfManager.setInheritRedirectRulesInJsm(inheritRedirectRulesInJsm);

            if (inheritRedirectRulesInJsm) {
                // When inheritance is switched on, the JSM rules are copied from the provider's
                // currently stored main properties, not from the form.
                builder.setJsmRedirectProperties(configuration.getRedirectProperties());
            } else {
                RedirectProperties jsmRedirectProperties = getRedirectProperties(req, "jsmRedirectPolicy", "jsmVisible", "jsmSsoOnLogout", "jsmKnownAutoRedirect",
                        "jsmSendLoginHint", "jsmDirectory_", "jsmRedirectGroups", "jsmGroupMatchingPolicy", "jsmDirectoryMatchingPolicy", "jsmRedirectWhenUserIsNotFound");
                builder.setJsmRedirectProperties(jsmRedirectProperties);
            }

            // Only the exact value "on" enables JSM login. Any other value, or a missing
            // parameter, disables it.
            idpConfManager.setLoginEnabledForJSD(StringUtils.equals("on", req.getParameter("loginEnabledForJSD")));
        }

        // The provider is saved once, after all tab-specific changes are on the builder.
        idpConfManager.updateIdpConfiguration(builder.build());
        StringBuffer queryString = new StringBuffer();
        HttpUrlUtils.keepQueryParameterFromRequest(queryString, "backUrl", req);
        HttpUrlUtils.keepQueryParameterFromRequest(queryString, "backLinkDescription", req);
        HttpUrlUtils.keepQueryParameterFromRequest(queryString, "tab", req);
        // This is a relative redirect, so it resolves against the current provider URL. The query
        // string carries only the three kept parameters.
        resp.sendRedirect("redirect-rules" + queryString);
    }

    /**
     * Both tabs share this parser, because every request parameter name is passed in. It reads the
     * full rule set for one login type and returns a new RedirectProperties.
     */
    @NotNull
    private RedirectProperties getRedirectProperties(HttpServletRequestFacade req,
                                                     String redirectPolicyParam,
                                                     String visibleParam,
                                                     String ssoOnLogoutParam,
                                                     String knownAutoRedirectParam,
                                                     String sendLoginHintParam,
                                                     String directoryPrefix,
                                                     String redirectGroupsParam,
                                                     String groupMatchingPolicyParam,
                                                     String directoryMatchingPolicyParam,
                                                     String redirectWhenUserIsNotFoundParam) {
        String redirectPolicyString = req.getParameter(redirectPolicyParam);
        // A missing policy defaults to ALL. An unknown name makes valueOf throw
        // IllegalArgumentException.
        if (redirectPolicyString == null) {
            redirectPolicyString = IdpConfiguration.RedirectPolicy.ALL.name();
        }
        IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(redirectPolicyString);
        // Checkbox fields are true when their parameter is present at all.
        boolean visible = req.getParameter(visibleParam) != null;
        boolean ssoOnLogout = req.getParameter(ssoOnLogoutParam) != null;
        boolean knownAutoRedirect = false;
        boolean sendLoginHint = false;
        boolean redirectWhenUserIsNotFound = false;
        // These three options are read only for KNOWN_DOMAIN, USER_DIRECTORY, USER_GROUP and
        // FALLBACK. For any other policy they are stored as false, even when submitted.
        if (redirectPolicy == IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN || redirectPolicy == IdpConfiguration.RedirectPolicy.USER_DIRECTORY
                || redirectPolicy == IdpConfiguration.RedirectPolicy.USER_GROUP || redirectPolicy == IdpConfiguration.RedirectPolicy.FALLBACK) {
            knownAutoRedirect = req.getParameter(knownAutoRedirectParam) != null;
            sendLoginHint = req.getParameter(sendLoginHintParam) != null;
            redirectWhenUserIsNotFound = req.getParameter(redirectWhenUserIsNotFoundParam) != null;
        }

        // Directory ids are matched against the currently active directories. For example, prefix
        // "directory_" and directory 10 give the parameter "directory_10". Ids of inactive
        // directories are dropped even if submitted, and the LinkedHashSet keeps the directory
        // order without duplicates.
        Set<Long> matching = new LinkedHashSet<>();
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            if (req.getParameter(directoryPrefix + directory.getId()) != null) {
                matching.add(directory.getId());
            }
        }

        // -1 is not an active directory, so its checkbox is checked separately here.
        if (req.getParameter(directoryPrefix + NOT_FOUND_IN_DIR_ID) != null) {
            matching.add(NOT_FOUND_IN_DIR_ID);
        }

        String redirectGroupsParamvalue = req.getParameter(redirectGroupsParam);
        Set<String> redirectGroups = SamlXmlParser.parseSet(redirectGroupsParamvalue);

        // Only the exact value "NOT_IN" selects NOT_IN. A missing or different value falls back to
        // IN, for both the group and the directory policy.
        IdpConfiguration.MatchingPolicy groupMatchingPolicyParamValue = "NOT_IN".equals(req.getParameter(groupMatchingPolicyParam)) ? IdpConfiguration.MatchingPolicy.NOT_IN : IdpConfiguration.MatchingPolicy.IN;
        IdpConfiguration.MatchingPolicy directoryMatchingPolicyParamValue = "NOT_IN".equals(req.getParameter(directoryMatchingPolicyParam)) ? IdpConfiguration.MatchingPolicy.NOT_IN : IdpConfiguration.MatchingPolicy.IN;

        return new RedirectProperties(redirectPolicy, redirectGroups, sendLoginHint, knownAutoRedirect, visible, ssoOnLogout, matching, groupMatchingPolicyParamValue, directoryMatchingPolicyParamValue, redirectWhenUserIsNotFound);
    }
}
