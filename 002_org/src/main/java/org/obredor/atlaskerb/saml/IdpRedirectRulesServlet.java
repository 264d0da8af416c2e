/*
 * Shows and saves the redirect rules of one identity provider: its redirect policy, when users are
 * sent to it automatically, and which user directories and groups select it. renderPage builds the
 * model for GET. It also warns when several enabled providers use an exclusive policy (HARD or
 * ALL), or when enabled providers with other non-NONE policies sit beside exclusive ones. doPost
 * rewrites the provider through a generic IdpConfigurationBuilder and stores two global settings
 * on the manager. It then redirects back to the page, so a browser reload does not repeat the form
 * post.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class IdpRedirectRulesServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final Set<String> tabs = new HashSet<>(Arrays.asList("location", "accounts", "domains", "idpsetup"));

    @Inject
    public IdpRedirectRulesServlet(final RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket);
        this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.userLookupService = requireAdminServletDependencyBucket.getUserLookupService();
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        renderPage(req, resp, newModel(req));
    }


    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = getId(req);
        // These model values are set before the 404 check and do not depend on the id.
        model.put("isJsdInstalled", kerbConfManager.isJsdInstalled());

        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        // The progress delay and the JSD login flag take no id, so they are shared by all
        // providers.
        model.put("redirectProgressDelay", idpConfManager.getRedirectProgressDelay());
        model.put("loginEnabledForJSD", idpConfManager.getLoginEnabledForJSD());
        // Counts every configured provider, enabled or not.
        model.put("multipleProviders", idpConfManager.getIdentityProviders().size() > 1);

        if (configuration == null) {
            resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }

        // For redirection policies RedirectPolicy.HARD and RedirectPolicy.ALL, show a warning if there are
        // other such enabled configurations. Show other active configurations as they don't get used
        List<IdpConfiguration.RedirectPolicy> exclusiveRedirectPolicies = Arrays.asList(IdpConfiguration.RedirectPolicy.HARD, IdpConfiguration.RedirectPolicy.ALL);
        // Only enabled providers take part in the conflict warnings below.
        Collection<IdpConfiguration> idpConfigurations = idpConfManager.getIdentityProviders().stream()
                .filter(config -> {
                    return config.isEnabled();
                })
                .collect(Collectors.toList());
        List<IdpConfiguration> exclusiveConfigurations = idpConfigurations.stream()
                .filter(config -> {
                    return exclusiveRedirectPolicies.contains(config.getRedirectPolicy());
                })
                .collect(Collectors.toList());
        // This keeps enabled providers whose policy is neither NONE nor exclusive. Suppose enabled
        // providers A(ALL), B(HARD), C(KNOWN_DOMAIN) and D(NONE) exist. Then the exclusive list is
        // [A, B], which raises warningMultipleExclusiveConfigurations, and this list is [C], which
        // raises warningUnusedActiveConfigurations.
        List<IdpConfiguration> activeNonExclusiveConfigurations = idpConfigurations.stream()
                .filter(config -> {
                    if (config.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.NONE) {
                        return false;
                    }
                    return !exclusiveConfigurations.contains(config);
                })
                .collect(Collectors.toList());
        // Without any exclusive provider no warning keys are set, even if several other policies
        // are active.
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

        model.put("topMenu", "SAML");
        model.put("menuItem", "redirect-rules");
        model.put("idp", configuration);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("knownDomains", configuration.getKnownDomains());
        // True only with two or more known domains.
        model.put("multipleDomains", configuration.getKnownDomains().size() > 1);
        model.put("matchedUserDirectoryIds", configuration.getMatchedUserDirectoryIds());
        model.put("userDirectories", userLookupService.getActiveUserDirectories());
        model.put("redirectGroups", idpConfManager.commaSeparated(configuration.getRedirectGroups()));
        // Login-page links carrying the noautosso and nosaml query flags.
        model.put("noAutoSsoUrl", hostApp.getLoginPage()+"?noautosso");
        model.put("noSAMLUrl",   hostApp.getLoginPage()+"?nosaml");

        getTemplateRenderer().render("templates/saml/saml-idp-redirect-rules.vm", model, resp.getWriter());
    }

    /**
     * Returns the second-to-last path segment, so "/saml/abc123/redirect-rules" becomes "abc123".
     * The path info must contain at least one slash.
     */
    private String getId(HttpServletRequest req) {
        String path = req.getPathInfo();
        path = path.substring(0, path.lastIndexOf("/"));
        return path.substring(path.lastIndexOf("/")+1);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String id = getId(req);
        String redirectPolicyString = req.getParameter("redirectPolicy");
        // A form without a redirectPolicy field is treated as ALL.
        if (redirectPolicyString == null) {
            redirectPolicyString = IdpConfiguration.RedirectPolicy.ALL.name();
        }

        final IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfManager.getIdentityProviderById(id));

        // Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that is
        // not a RedirectPolicy constant.
        IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(redirectPolicyString);
        builder.setRedirectPolicy(redirectPolicy);

        // The visible checkbox counts as on when present, regardless of its value.
        builder.setVisible(req.getParameter("visible") != null);

        // Auto-redirect and login-hint flags are read only for these three policies. Under any
        // other policy the builder keeps the values copied from the stored configuration.
        if (redirectPolicy == IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN ||  redirectPolicy == IdpConfiguration.RedirectPolicy.USER_DIRECTORY ||
                redirectPolicy == IdpConfiguration.RedirectPolicy.USER_GROUP) {
            builder.setKnownAutoRedirect( req.getParameter("knownAutoRedirect") != null);
            builder.setSendLoginHint(req.getParameter("sendLoginHint") != null);
        }

        // Each active directory maps to a checkbox named "directory_" plus its id. Ids of
        // directories that are not active are dropped from the stored set on every save.
        // LinkedHashSet keeps the ids in the order the directories were listed.
        Set<Long> matching = new LinkedHashSet<>();
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            if (req.getParameter("directory_" + directory.getId())!=null) {
                matching.add(directory.getId());
            }
        }
        builder.setMatchedUserDirectoryIds(matching);

        String redirectGroupsParam = req.getParameter("redirectGroups");
        Set<String> redirectGroups = SamlXMLParser.parseSet(redirectGroupsParam);
        builder.setRedirectGroups(redirectGroups);

        // The provider is saved before the global settings below, which are stored separately on
        // the manager.
        idpConfManager.updateIdpConfiguration(builder.build());



        // Only the exact value "on" enables JSD login. An absent field disables it.
        idpConfManager.setLoginEnabledForJSD("on".equals(req.getParameter("loginEnabledForJSD")));

        // The raw parameter string, possibly null, is handed over unparsed.
        idpConfManager.setRedirectProgressDelay(req.getParameter("redirectProgressDelay"));

        // The relative redirect replaces only the last segment of the posted URL, so the provider
        // id stays in the path for the following GET.
        resp.sendRedirect("redirect-rules");
    }
}
