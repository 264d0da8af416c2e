/*
 * Serves the admin page for one SCIM tenant's advanced settings: GET fills a template model from
 * the stored tenant config, and POST picks one action by which submit parameter is present, then
 * saves through ScimConfManager and redirects back to GET. The actions are clearing the tenant's
 * user attribute cache, saving group protection, saving the cache and link flags, and changing the
 * auth method. Changing the auth method takes two posts. The first, with a different method, only
 * renders the page with a newly generated secret or password in a dialog. The second, with
 * actionSaveCredentials, hashes that plain text with a fresh salt and stores it. Group protection
 * results reach the next GET as the shadowedGroups or groupProtectionError query parameters.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.atlassian.auth.BasicAuthCredentials;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.NoCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.scim.ScimGroupProtection;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedScimSettingsAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    /**
     * Supplies tenant directories, saves configs, generates secrets and salts, and applies the
     * group policy.
     */
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;

    private static final Logger log = LoggerFactory.getLogger(AdvancedScimSettingsAction.class);

    @Inject
    public AdvancedScimSettingsAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        renderer = bucket.getTemplateRenderer();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String tenantId = req.getParameter("tenantId");

        // A blank tenantId gets a 404 before any lookup; a non-blank but unknown id reaches
        // getScimDirectory and fails there with a RuntimeException.
        if (StringUtils.isBlank(tenantId)) {
            resp.sendError(404);
            return;
        }

        Map<String, Object> model = newModel(req);

        ScimDirectory scimDirectory = getScimDirectory(tenantId);
        ScimTenantConfig config = scimDirectory.getConfig();

        model.put("currentScimDirectory", scimDirectory);

        model.put("tenantId", tenantId);
        model.put("tenantName", config.getTenantName());
        model.put("scimAuthMethod", config.getScimAuthMethod());
        model.put("kind", config.getKind());
        model.put("useCacheFile", config.isUseCacheFile());
        model.put("linkUsersOnCreate", config.isLinkUsersOnCreate());
        putGroupProtectionModel(model, config.getGroupProtection());

        // onetime feedback after saving group protection: number of shadowed groups, or a validation error
        model.put("shadowedGroups", req.getParameter("shadowedGroups"));
        model.put("groupProtectionError", req.getParameter("groupProtectionError"));

        renderPage(resp, model);
    }

    private void putGroupProtectionModel(Map<String, Object> model, ScimGroupProtection groupProtection) {
        model.put("groupProtection", groupProtection);
        // Group name lists are joined one per line for the text areas; saveGroupProtection reads
        // them back through ScimGroupProtection.parseLines.
        model.put("extraAdminGroupsText", String.join("\n", groupProtection.getExtraAdminGroups()));
        model.put("blockedGroupsText", String.join("\n", groupProtection.getBlockedGroups()));
        // The TreeSet drops duplicate names and sorts them in natural order, e.g. [b, a, a]
        // becomes [a, b]; the ArrayList hands the template a plain list.
        model.put("privilegedGroupNames", new ArrayList<>(new TreeSet<>(scimConfManager.getPrivilegedGroupNames())));
    }

    /**
     * Nothing is stored when the prefix fails validation. Otherwise every protection field comes
     * from the form, and withGroupProtection keeps the tenant's other settings. The cache and link
     * checkboxes are not saved in this request.
     */
    private void saveGroupProtection(HttpServletRequestFacade req, HttpServletResponseFacade resp, String tenantId, ScimTenantConfig existingConfig) throws IOException {
        String shadowGroupPrefix = req.getParameter("shadowGroupPrefix");

        String prefixError = ScimGroupProtection.validateShadowGroupPrefix(shadowGroupPrefix);
        if (prefixError != null) {
            // The message is URL-encoded so spaces or '&' stay inside one query value, which
            // doGetKsso puts in the model as groupProtectionError.
            resp.sendRedirect("advanced-scim-settings?tenantId=" + tenantId + "&groupProtectionError=" + URLEncoder.encode(prefixError, "UTF-8"));
            return;
        }

        ScimGroupProtection groupProtection = new ScimGroupProtection(
                isChecked(req, "protectAdminGroups"),
                ScimGroupProtection.parseLines(req.getParameter("extraAdminGroups")),
                ScimGroupProtection.parseLines(req.getParameter("blockedGroups")),
                shadowGroupPrefix,
                isChecked(req, "softCleanMemberships")
        );

        scimConfManager.saveOrUpdate(existingConfig.withGroupProtection(groupProtection));
        log.info("SCIM group protection for tenant {} changed to {}", tenantId, groupProtection.asJson());

        // The policy runs only after the save and only when shadowing is on; otherwise the
        // redirect reports 0 shadowed groups.
        int shadowed = 0;
        if (groupProtection.isShadowingEnabled()) {
            shadowed = scimConfManager.applyGroupPolicy(tenantId).size();
        }
        resp.sendRedirect("advanced-scim-settings?tenantId=" + tenantId + "&shadowedGroups=" + shadowed);
    }

    /**
     * A checked HTML checkbox with no value attribute posts "on", and an unchecked one posts
     * nothing, so a missing parameter (null) counts as false.
     */
    private static boolean isChecked(HttpServletRequestFacade req, String name) {
        String value = req.getParameter(name);
        return "on".equals(value) || "true".equals(value);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The handler checks clearCache first, then actionSaveGroupProtection, then
        // actionSavePressed, then actionSaveCredentials. The first two return early; the last two
        // can both run in one request.
        String changeAuthMethod = req.getParameter("actionSavePressed");
        String saveCredentials = req.getParameter("actionSaveCredentials");
        // Same rule as isChecked, written inline.
        boolean useCacheFile = "on".equals(req.getParameter("useCacheFile")) || "true".equals(req.getParameter("useCacheFile"));
        boolean linkUsersOnCreate = "on".equals(req.getParameter("linkUsersOnCreate")) || "true".equals(req.getParameter("linkUsersOnCreate"));
        String tenantId = req.getParameter("tenantId");

        // The cache clear runs before the directory lookup. Any failure is logged and the page
        // still redirects, including vavr's Option.get throwing on an empty Option for an unknown
        // tenant.
        if (req.getParameter("clearCache") != null) {
            // Clear the user attribute cache for this tenant
            try {
                Option<ScimServerSpi> spi = scimConfManager.getScimServerSpi(tenantId);
                spi.get().clearUserAttributeCache();
            } catch (Exception e) {
                log.error("Failed to clear user attribute cache for tenant: " + tenantId, e);
            }
            resp.sendRedirect("advanced-scim-settings?tenantId=" + tenantId);
            return;
        }

        ScimDirectory existingDirectory = getScimDirectory(tenantId);
        ScimTenantConfig existingConfig = existingDirectory.getConfig();
        Credentials existingCredentials = existingConfig.getCredentials();

        // Returns before the auth method and checkbox handling, so a group protection save changes
        // nothing else.
        if (req.getParameter("actionSaveGroupProtection") != null) {
            saveGroupProtection(req, resp, tenantId, existingConfig);
            return;
        }

        // user pressed save; the auth method may have changed
        if (StringUtils.isNotBlank(changeAuthMethod)) {
            // Enum valueOf throws on an unknown name or a null, and Try turns either into the
            // BEARER default.
            ScimAuthMethod scimAuthMethod = Try.of(() -> ScimAuthMethod.valueOf(req.getParameter("scimAuthMethod"))).getOrElse(ScimAuthMethod.BEARER);

            // The chosen method is compared with the method of the stored credentials, not with
            // config.getScimAuthMethod().
            if (scimAuthMethod != existingCredentials.getAuthMethod()) {
                // user changed auth method from previous one, let's create new credentials, show them to user, and let
                // user save them manually
                Map<String, Object> model = newModel(req);
                model.put("currentScimDirectory", existingDirectory);
                model.put("tenantId", tenantId);
                model.put("tenantName", existingConfig.getTenantName());
                model.put("scimAuthMethod", scimAuthMethod);
                model.put("kind", existingConfig.getKind());
                // Nothing is persisted in this branch. The page shows the checkbox values from the
                // form, and the generated secret is stored only when the dialog's save posts
                // actionSaveCredentials.
                model.put("showSaveCredentialsDialog", true);
                model.put("useCacheFile", useCacheFile);
                model.put("linkUsersOnCreate", linkUsersOnCreate);
                putGroupProtectionModel(model, existingConfig.getGroupProtection());

                // Only BEARER and BASIC get a generated value; any other method opens the dialog
                // without one.
                if (scimAuthMethod == ScimAuthMethod.BEARER) {
                    // Generate random application secret and display to user
                    final String applicationSecretPlainText = scimConfManager.nextPassword();

                    model.put("applicationSecretPlainText", applicationSecretPlainText);
                } else if (scimAuthMethod == ScimAuthMethod.BASIC) {
                    // Generate random password and display to user
                    final String plainTextPassword = scimConfManager.nextPassword();
                    // The Basic username is the tenantId, the same value that
                    // BasicAuthCredentials.createHash receives when the credentials are saved.
                    model.put("username", tenantId);
                    model.put("plainTextPassword", plainTextPassword);
                }
                renderPage(resp, model);
                return;
            } else {
                // user changes authmethod, but to same as before
                ScimTenantConfig newCfg = new ScimTenantConfig(
                        existingConfig.getTenantId(),
                        existingConfig.getTenantName(),
                        existingConfig.getCredentials(),
                        existingConfig.getScimAuthMethod(),
                        existingConfig.getKind(),
                        useCacheFile,
                        linkUsersOnCreate,
                        existingConfig.getGroupProtection());
                // Credentials and auth method are kept as they are; only useCacheFile and
                // linkUsersOnCreate take the form's values.
                scimConfManager.saveOrUpdate(newCfg);
            }
        }

        // user saved credentials from showSaveCredentialsDialog
        if (StringUtils.isNotBlank(saveCredentials)) {
            // The plain text comes back from the dialog's form fields, and each save draws a new
            // salt from nextId. Because a missing or unknown method already defaults to BEARER,
            // NoCredentials only results from a valid method other than BEARER or BASIC.
            ScimAuthMethod scimAuthMethod = Try.of(() -> ScimAuthMethod.valueOf(req.getParameter("scimAuthMethod"))).getOrElse(ScimAuthMethod.BEARER);

            final Credentials credentials;
            if (scimAuthMethod == ScimAuthMethod.BEARER) {
                // Hash application secret
                final String salt = scimConfManager.nextId();
                final String applicationSecretPlainText = req.getParameter("applicationSecretPlainText");
                credentials = BearerTokenCredentials.createHash(salt, applicationSecretPlainText);
            } else if (scimAuthMethod == ScimAuthMethod.BASIC) {
                // Hash password
                final String salt = scimConfManager.nextId();
                final String plainTextPassword = req.getParameter("plainTextPassword");
                credentials = BasicAuthCredentials.createHash(tenantId, salt, plainTextPassword);
            } else {
                credentials = new NoCredentials();
            }

            // The new credentials and method replace the old ones; tenant identity, kind and group
            // protection carry over from the stored config.
            ScimTenantConfig newCfg = new ScimTenantConfig(
                    existingConfig.getTenantId(),
                    existingConfig.getTenantName(),
                    credentials,
                    scimAuthMethod,
                    existingConfig.getKind(),
                    useCacheFile,
                    linkUsersOnCreate,
                    existingConfig.getGroupProtection());

            scimConfManager.saveOrUpdate(newCfg);
        }

        // redirect back to the settings page
        resp.sendRedirect("advanced-scim-settings?tenantId=" + tenantId);
    }

    /**
     * A missing tenant throws a RuntimeException here instead of sending a 404.
     */
    private ScimDirectory getScimDirectory(String tenantId) {
        return scimConfManager.getScimDirectory(tenantId).getOrElseThrow(() -> new RuntimeException("SCIM tenantId not found: " + tenantId));
    }

    /**
     * These keys are added last, so they overwrite any entries with the same names that callers
     * put in the model.
     */
    private void renderPage(HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "advancedScimSettings");
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/scim/advanced-scim-settings.vm", model, resp.getWriter());
    }

}
