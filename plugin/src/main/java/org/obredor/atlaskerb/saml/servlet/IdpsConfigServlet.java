/*
 * Serves the admin overview of all identity providers and unfinished drafts. GET may close drafts
 * and then renders the list. POST applies whichever request parameters are present, in a fixed
 * order: provider removal, draft removal, enable toggle, priority moves, and the use-priority
 * switch. It then redirects to the dashboard when no providers and no drafts remain, and otherwise
 * renders. renderPage reloads IdpConfManager state and fills the model with providers, draft
 * summaries, license data, redirect-policy warnings, user directories, and the DateUtils and
 * SamlUtils helpers the template calls. Every configuration change builds a new configuration from
 * the existing one with IdpConfigurationBuilder and stores it through IdpConfManager.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.List;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.DateTimeUtil;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.obredor.atlaskerb.wrapper.upm.PluginLicenseWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpsConfigServlet extends RequireAdminServlet {
    private final TemplateRenderer templateRenderer;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;

    private static final Logger log = LoggerFactory.getLogger(IdpsConfigServlet.class);

    @Inject
    public IdpsConfigServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
    }

    /**
     * Reduces each draft to name, timestamp and id strings taken from its commonWizardState.
     * Drafts that are empty, or lack a non-empty commonWizardState, are dropped. For example,
     * {"commonWizardState":{"display_name":" ","idp_id":"x"}} becomes name "Unnamed draft",
     * timestamp "" and id "x".
     */
    private Collection<HashMap<String, String>> convertToSafeDrafts(Collection<JSONObject> drafts) {
        return new ArrayList<>(List.ofAll(drafts).filter(draft -> !draft.isEmpty())
                .map(draft -> draft.optJSONObject("commonWizardState"))
                .filter(commonWizardState -> commonWizardState != null && !commonWizardState.isEmpty())
                .map(commonWizardState -> {
                    String name = commonWizardState.optString("display_name", "Unnamed draft");
                    // optString falls back to the default only when the key is missing, so a
                    // present but blank name is replaced here.
                    name = StringUtils.isBlank(name) ? "Unnamed draft" : name;
                    String timestamp = commonWizardState.optString("timestamp", "");
                    // When DateTimeUtil yields no formatted value, the stored timestamp text is
                    // shown as it is.
                    String formattedTimestamp = DateTimeUtil.getDateTimeString(timestamp).getOrElse(timestamp);
                    String id = commonWizardState.optString("idp_id", "");
                    HashMap<String, String> draft = new HashMap<>();
                    draft.put("name", name);
                    draft.put("timestamp", formattedTimestamp);
                    draft.put("id", id);
                    return draft;
                }).toJavaList());
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");

        Map<String, Object> model = newModel(req);
        // On GET, drafts are closed only when the host application is not Bamboo.
        ensureThatDraftsAreClosed(false);
        renderPage(req, resp, model);
    }

    /**
     * Keys directories by id so the template can look them up. If two directories share an id, the
     * later one wins.
     */
    private Map<Long, DirectoryDto> getDirectoryDtoMap(java.util.List<Directory> activeUserDirectories) {
        Map<Long, DirectoryDto> directories = new HashMap<Long, DirectoryDto>();
        for (Directory directory : activeUserDirectories) {
            directories.put(directory.getId(), DirectoryDto.from(directory));
        }
        return directories;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The model is created before the actions run so the removal result can be stored in it.
        Map<String, Object> model = newModel(req);

        String removeIdp = req.getParameter("removeIdp");
        if (removeIdp != null) {
            // The manager reports success as true, so the flag is stored negated.
            boolean didRemoveIdentityProviderFail = !idpConfManager.removeIdentityProvider(removeIdp);
            model.put("removeIdentityProviderFailed", didRemoveIdentityProviderFail);
            // Priorities of the remaining providers are checked again after a removal.
            idpConfManager.validateAndUpdateIdpPriorities();
            try {
                idpConfManager.removeDraft(removeIdp);
            } catch (Throwable e) {
                return;
            }
        }

        String removeDraft = req.getParameter("removeDraft");
        if (removeDraft != null) {
            idpConfManager.removeDraft(removeDraft);
        }

        // Flips the enabled state. An unknown id is only logged, and the other actions still run.
        String toggleEnabled = req.getParameter("toggle-enabled-idp");
        if (toggleEnabled != null) {
            IdpConfiguration existing = idpConfManager.getIdentityProviderById(toggleEnabled);
            if (existing == null) {
                log.debug("toggle-enabled-idp: identity provider not found.");
            } else {
                IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);
                builder.setEnabled(!existing.isEnabled());
                idpConfManager.updateIdpConfiguration(builder.build());
            }
        }

        String decreasePriority = req.getParameter("decrease-priority");
        if (decreasePriority != null) {
            // In changeIdpPriority, lowering priority means a higher priority number.
            changeIdpPriority(decreasePriority, false);
        }

        String increasePriority = req.getParameter("increase-priority");
        if (increasePriority != null) {
            changeIdpPriority(increasePriority, true);
        }

        String useIdpPriority = req.getParameter("use-idp-priority");
        if (useIdpPriority != null) {
            // Any value other than exactly "true" turns priority use off.
            idpConfManager.setUseIdpPriority("true".equals(useIdpPriority));
        }

        // Only when nothing is left to list is the user sent away. In that case no drafts are
        // closed and no page is rendered.
        if (idpConfManager.getIdentityProviders().isEmpty() && idpConfManager.getDrafts().isEmpty()) {
            resp.sendRedirect("dashboard");
        } else {
            // POST always closes drafts, whatever the host application.
            ensureThatDraftsAreClosed(true);
            renderPage(req, resp, model);
        }
    }


    private void renderPage(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        // Reloaded first so every value below reflects the stored state, including changes made
        // earlier in this request.
        idpConfManager.readState();

        model.put("menuItem", "providerList");
        model.put("topMenu", "SAML");
        model.put("providerKinds", IdpConfiguration.Kind.getValues());
        model.put("providers", idpConfManager.getSortedIdentityProviders());
        model.put("drafts", convertToSafeDrafts(idpConfManager.getDrafts()));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("idpConfManager", idpConfManager);
        model.put("dateUtils", new DateUtils());
        model.put("dateTool", new DateTool());
        model.put("samlUtils", new SamlUtils(idpConfManager, req));
        model.put("useIdpPriority", idpConfManager.isUseIdpPriority());
        model.put("isUseIcon", idpConfManager.isUseIcon());
        // Static images are served from the plugin's download resources under its key. Provider
        // icons come from the plugin servlet path built on the next line.
        model.put("baseBackupUrl", req.getContextPath() + "/download/resources/" + kerbConfManager.getLicenseManager().getPluginKey() + "/images/svg/");
        model.put("baseIconUrl", req.getContextPath() + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart() + "/providers/");
        model.put("countEnabledProviders", idpConfManager.getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).count());
        model.put("isRequireLogin", kerbConfManager.isRequireLogin());

        if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
            model.put("license", new PluginLicenseWrapper(kerbConfManager.getLicenseManager().getLicense().get()));
        }

        // HARD and ALL count as exclusive redirect policies. Only enabled providers are
        // considered. For example, with enabled A=HARD, B=ALL and C=another policy that is not
        // NONE, exclusiveConfigurations is [A, B], both warnings are set, and
        // activeNonExclusiveConfigurations is [C].
        java.util.List<RedirectPolicy> exclusiveRedirectPolicies = Arrays.asList(new RedirectPolicy[] {RedirectPolicy.HARD, RedirectPolicy.ALL});
        Collection<IdpConfiguration> idpConfigurations = idpConfManager.getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).collect(Collectors.toList());
        java.util.List<IdpConfiguration> exclusiveConfigurations = idpConfigurations.stream()
                .filter(config -> exclusiveRedirectPolicies.contains(config.getRedirectProperties().getRedirectPolicy()))
                .collect(Collectors.toList());

        java.util.List<IdpConfiguration> activeNonExclusiveConfigurations = idpConfigurations.stream()
                .filter(config -> {
                    // Providers with the NONE policy never take part in a redirect, so they are
                    // left out of the unused-active warning.
                    if (config.getRedirectProperties().getRedirectPolicy() == RedirectPolicy.NONE) {
                        return false;
                    }
                    return !exclusiveConfigurations.contains(config);
                })
                .collect(Collectors.toList());

        // Both warnings apply only when at least one enabled provider redirects exclusively.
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

        model.put("countInstantRedirect", idpConfigurations.stream().filter(idp -> idp.getRedirectProperties().getRedirectPolicy() == RedirectPolicy.HARD).count());
        model.put("countAutomaticRedirect", idpConfigurations.stream().filter(idp -> idp.getRedirectProperties().getRedirectPolicy() == RedirectPolicy.ALL).count());
        // Unlike the two counts above, this check also includes disabled providers.
        model.put("infoAutomaticRedirects", idpConfManager.getIdentityProviders().stream().anyMatch(idp -> idp.getRedirectProperties().getRedirectPolicy() == RedirectPolicy.ALL
                                                                                                           || idp.getRedirectProperties().getRedirectPolicy() == RedirectPolicy.HARD));
        model.put("directoryById", getDirectoryDtoMap(userLookupService.getActiveUserDirectories()));
        model.put("NOT_FOUND_IN_DIR_ID", IdpRedirectRulesServlet.NOT_FOUND_IN_DIR_ID);

        // The checked IOException is rethrown unchecked.
        try {
            templateRenderer.render("templates/idps-main.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * A lower priority number means a higher priority, so increasing moves the target to
     * current-1. The selected provider swaps numbers with the provider holding the target number.
     * For example, if the selected provider has 3, an increase gives the holder of 2 the number 3
     * and the selected provider 2. If no provider holds the target number, nothing changes before
     * the final check.
     */
    private void changeIdpPriority(String identityProviderId, boolean increasePriority) {
        IdpConfiguration selectedIdpConfiguration = idpConfManager.getIdentityProviderById(identityProviderId);
        if (selectedIdpConfiguration == null) {
            log.debug("changeIdpPriority: selectedIdpConfiguration is null.");
        } else {
            int currentPriority = selectedIdpConfiguration.getIdpPriority();
            int targetPriority = (increasePriority ? currentPriority - 1 : currentPriority + 1);
            for (IdpConfiguration idpConfiguration : idpConfManager.getIdentityProviders()) {
                if (idpConfiguration == null) {
                    log.debug("changeIdpPriority: A idpConfiguration found while iterating is null.");
                } else if (idpConfiguration.getIdpPriority() == targetPriority) {
                    IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfiguration);
                    builder.setIdpPriority(currentPriority);
                    idpConfManager.updateIdpConfiguration(builder.build());
                    IdpConfigurationBuilder<?, ?> selectedIdpBuilder = IdpConfigurationBuilder.ofGeneric(selectedIdpConfiguration);
                    selectedIdpBuilder.setIdpPriority(targetPriority);
                    idpConfManager.updateIdpConfiguration(selectedIdpBuilder.build());
                }
            }
        }
        idpConfManager.validateAndUpdateIdpPriorities(); //Validate is always performed as a "sanity check" just in case something has gone wrong in the process
    }

    /**
     * Only drafts whose id matches an existing provider are removed. Drafts with no matching
     * provider stay listed.
     */
    private void ensureThatDraftsAreClosed(boolean isPostRequest) {
        // if True, ensures we always disable drafts when any request, GET or POST, comes in, opens the idps-main screen
        boolean removeDraftsOnAllRequests = isPostRequest;

        // this overrides the forcing draft disabling for certain applications
        removeDraftsOnAllRequests = removeDraftsOnAllRequests || !"BAMBOO".equalsIgnoreCase(applicationProperties.getDisplayName());

        if (removeDraftsOnAllRequests) {
            for (IdpConfiguration idp : idpConfManager.getIdentityProviders()) {
                idpConfManager.removeDraft(idp.getId());
            }
        }
    }

    /**
     * Whole days between now and the date, truncated toward zero by integer division. Thirty-six
     * hours ahead gives 1, and thirty-six hours in the past gives -1.
     */
    public static class DateUtils {
        public long daysUntil(Date date) {
            long diff = date.getTime() - System.currentTimeMillis();
            return diff / (1000 * 60 * 60 * 24);
        }
    }

    /**
     * Binds the current request so the template can build per-provider login and test URLs.
     */
    public static class SamlUtils {
        private final IdpConfManager idpConfManager;
        private final HttpServletRequestFacade req;

        public SamlUtils(IdpConfManager idpConfManager, HttpServletRequestFacade req) {
            this.idpConfManager = idpConfManager;
            this.req = req;
        }

        public String getLoginUrl(SamlIdpConfiguration configuration) {
            return idpConfManager.getServiceProviderLoginUrl(req, configuration.getId());
        }

        public String getTestUrl(SamlIdpConfiguration configuration) {
            return idpConfManager.getServiceProviderTestUrl(req, configuration.getId());
        }

        public String knownDomainList(Set<String> domains) {
            if (domains != null) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = domains.iterator();
                while (iterator.hasNext()) {
                    String domain = iterator.next();
                    sb.append("@").append(domain);
                    if (iterator.hasNext()) {
                        sb.append(" or ");
                    }
                }
                return sb.toString();
            } else {
                return "";
            }
        }
    }
}
