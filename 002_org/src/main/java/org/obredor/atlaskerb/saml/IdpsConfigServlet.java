/*
 * Lists all configured identity providers and drafts on the main page, and handles its remove,
 * delete-draft and enable-toggle buttons. The GET reloads the manager's state first, then adds
 * providers, drafts, license data, helper objects for the template and warnings about conflicting
 * redirect policies to the model. Those warnings come from sorting enabled providers into
 * exclusive ones (redirect policy HARD or ALL) and the other redirecting ones. The POST can run
 * all three actions in a single request and then redirects to the dashboard or the provider list,
 * depending on whether anything remains.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class IdpsConfigServlet extends RequireAdminServlet {

    private final TemplateRenderer templateRenderer;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final UserLookupService userLookupService;

    @Inject
    public IdpsConfigServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);

        templateRenderer = bucket.getTemplateRenderer();
        kerbConfManager = bucket.getKerbConfManager();
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
        hostApp = bucket.getHostAppFactory().getInstance();
        userLookupService = bucket.getUserLookupService();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");

        Map<String, Object> model = newModel(req);
        // Called before any getter, so the lists below reflect the current stored state rather
        // than what the manager last held.
        idpConfManager.readState();

        model.put("menuItem", "providerList");
        model.put("topMenu", "SAML");
        model.put("providerKinds", IdpConfiguration.Kind.values());
        model.put("providers", idpConfManager.getIdentityProviders());
        model.put("displayName", applicationProperties.getDisplayName());
        // The manager and the helper instances are exposed to the template, which can call their
        // public methods directly.
        model.put("idpConfManager", idpConfManager);
        model.put("samlEnabled", idpConfManager.isSamlEnabled());
        model.put("dateUtils", new DateUtils());
        model.put("dateTool", new DateTool());
        model.put("samlUtils", new SamlUtils(idpConfManager, req));
        model.put("drafts", idpConfManager.getProviderDrafts());

        // The license entry is only added when the manager has a license, so the template must
        // handle its absence.
        if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
            model.put("license", kerbConfManager.getLicenseManager().getLicense().get());
        }

        List<IdpConfiguration.RedirectPolicy> exclusiveRedirectPolicies =
            Arrays.asList(IdpConfiguration.RedirectPolicy.HARD, IdpConfiguration.RedirectPolicy.ALL);
        // Only enabled providers are counted for the redirect warnings; disabled ones never appear
        // in either list.
        Collection<IdpConfiguration> idpConfigurations = idpConfManager.getIdentityProviders().stream()
            .filter(config -> config.isEnabled())
            .collect(Collectors.toList());
        List<IdpConfiguration> exclusiveConfigurations = idpConfigurations.stream()
            .filter(config -> exclusiveRedirectPolicies.contains(config.getRedirectPolicy()))
            .collect(Collectors.toList());
        // Keeps enabled providers that redirect but are not exclusive. Example: enabled A (HARD),
        // B (ALL), C (a policy other than NONE, HARD or ALL) and D (NONE) give exclusive [A, B]
        // and non-exclusive [C].
        List<IdpConfiguration> activeNonExclusiveConfigurations = idpConfigurations.stream()
            .filter(config -> {
                if (config.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.NONE) {
                    return false;
                }
                return !exclusiveConfigurations.contains(config);
            })
            .collect(Collectors.toList());

        // Both warnings need at least one exclusive provider; in the example above both warnings
        // are set, while with no exclusive provider neither is added.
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

        model.put("directoryById", directoryById(userLookupService.getActiveUserDirectories()));

        templateRenderer.render("templates/idps-main.vm", model, resp.getWriter());
    }

    /**
     * Keys each active directory by its id for lookup in the template; if two directories share an
     * id, the later one in the list wins.
     */
    private Map<Long, Directory> directoryById(List<Directory> activeUserDirectories) {
        Map<Long, Directory> directories = new HashMap<>();
        for (Directory directory : activeUserDirectories) {
            directories.put(directory.getId(), directory);
        }
        return directories;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The three actions are independent and run in this order, so one request may remove a
        // provider, delete a draft and toggle another.
        String removeIdp = req.getParameter("removeIdp");
        if (removeIdp != null) {
            idpConfManager.removeIdentityProvider(removeIdp);
        }
        String deleteDraftId = req.getParameter("deleteDraftId");
        if (deleteDraftId != null) {
            idpConfManager.deleteProviderDraft(deleteDraftId);
        }
        String toggleEnabled = req.getParameter("toggle-enabled-idp");

        // An id that names no provider is ignored.
        IdpConfiguration existing = toggleEnabled != null ? idpConfManager.getIdentityProviderById(toggleEnabled) : null;
        if (existing != null) {
            IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);
            // Flips the stored flag, so a repeated submit toggles the provider back.
            builder.setEnabled(!existing.isEnabled());

            idpConfManager.updateIdpConfiguration(builder.build());
        }

        // Checked after the actions, so removing the last provider when no draft remains leads to
        // the dashboard instead of an empty list.
        if (idpConfManager.getIdentityProviders().isEmpty() && idpConfManager.getProviderDrafts().isEmpty()) {
            resp.sendRedirect("dashboard");
        } else {
            resp.sendRedirect("providers");
        }
    }

    public static class DateUtils {
        public DateUtils() {
        }

        /**
         * Integer division truncates toward zero, so 36 hours ahead gives 1, 12 hours ahead or
         * behind gives 0, and 36 hours in the past gives -1. The divisor 86,400,000 fits in an
         * int.
         */
        public long daysUntil(Date date) {
            long diff = date.getTime() - System.currentTimeMillis();
            long days = diff / (24 * 60 * 60 * 1000);
            return days;
        }

    }

    /**
     * Holds the current request so the template can build each provider's login and test URLs with
     * only the configuration as argument.
     */
    public static class SamlUtils {
        private final IdpConfManager idpConfManager;
        private final HttpServletRequest req;

        public SamlUtils(IdpConfManager idpConfManager, HttpServletRequest req) {
            this.idpConfManager = idpConfManager;
            this.req = req;
        }

        public String getLoginUrl(SAMLIdpConfiguration configuration) {
            return idpConfManager.getServiceProviderLoginURL(req, configuration.getId());
        }

        public String getTestUrl(SAMLIdpConfiguration configuration) {
            return idpConfManager.getServiceProviderTestURL(req, configuration.getId());
        }

        public String knownDomainList(Set<String> domains) {

            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = domains.iterator(); iterator.hasNext(); ) {
                String domain = iterator.next();
                sb.append("@").append(domain);
                if (iterator.hasNext()) {
                    sb.append(" or ");
                }
            }
            return sb.toString();
        }

    }
}
