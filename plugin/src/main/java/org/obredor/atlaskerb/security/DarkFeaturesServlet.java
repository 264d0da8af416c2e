/*
 * Manages a group of less visible switches on an admin page. A GET renders dark-features.vm from
 * createModel, which reads the current values from KerbConfManager and adds the Crowd directories.
 * A POST runs the parent's doPostKsso, then applies at most one switch. The switch is picked by
 * the first "…Changed" or "…Clicked" marker parameter that equals "true". The POST then rewrites
 * every Crowd directory's crowdType attribute and answers through HttpUrlUtils with success or
 * error. createModel serves both paths, because the POST reuses it to get the directory list.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.utils.CrowdUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkFeaturesServlet extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(DarkFeaturesServlet.class);


    @Inject
    public DarkFeaturesServlet(RequireAdminServletDependencyBucket dependencyBucket,
                               @ComponentImport PluginAccessor pluginAccessor) {
        super(dependencyBucket);

        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The model is rebuilt on every request, so it shows the values stored at that moment.
        Map<String, Object> model = createModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/dark-features.vm", model, resp.getWriter());
    }

    /**
     * Collects every value the page shows. It also supplies saveCrowdDirectorySettings with the
     * directory list, so both paths see the same directories.
     */
    @NotNull
    private Map<String, Object> createModel(HttpServletRequestFacade req) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dark-features");
        model.put("menuItem", "dark-features");

        model.put("ldapFilterEncoding", kerbConfManager.isLdapFilterEncoding());
        // The saved version is optional; when it is absent the page shows the "<Not set>"
        // placeholder instead of a version string.
        model.put("kssoConfigVersion", kerbConfManager.getSavedKssoConfigVersion().map(Version::stringValue).getOrElse("<Not set>"));
        model.put("isReadLegacyDataFromConfigProperties", kerbConfManager.isReadLegacyDataFromConfigProperties());
        model.put("contextPath", req.getContextPath());
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());
        // toRootLowerCase uses the root locale, so the result does not depend on the server's
        // default locale.
        model.put("displayNameLowercase", StringUtils.toRootLowerCase(applicationProperties.getDisplayName()));
        model.put("allowLegacyRelativeSafeRedirect", kerbConfManager.isAllowLegacyRelativeSafeRedirect());
        model.put("allowMultipleSamlAssertions", kerbConfManager.isAllowMultipleSamlAssertions());
        model.put("allowWeakSamlEncryptionAlgorithms", kerbConfManager.isAllowWeakSamlEncryptionAlgorithms());
        model.put("additionalSamlBaseUrls", kerbConfManager.getAdditionalSamlBaseUrls());
        model.put("allowAnySamlIssuer", kerbConfManager.isAllowAnySamlIssuer());
        model.put("allowHttpSamlMetadata", kerbConfManager.isAllowHttpSamlMetadata());
        model.put("allowOidcLoginWithoutBrowserBinding", kerbConfManager.isAllowOidcLoginWithoutBrowserBinding());
        model.put("allowSamlLoginWithoutBrowserBinding", kerbConfManager.isAllowSamlLoginWithoutBrowserBinding());
        model.put("hostappBaseUrlChanged", kerbConfManager.getHostappBaseUrlChanged().getOrElse("<not set>"));
        model.put("savedHostappBaseUrl", kerbConfManager.getSavedHostappBaseUrl().getOrElse("<not set>"));
        model.put("shouldLogErrorsPassingFilters", kerbConfManager.isShouldLogErrorsPassingFilters());

        // This call must store the directory list under "crowdDirectories", because
        // saveCrowdDirectorySettings reads that key back and casts it to List<Directory>.
        CrowdUtil.addCrowdDirectoriesToModel(model, hostApp);

        return model;
    }


    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The parent's POST handling runs before any setting is touched.
        super.doPostKsso(req, resp);
        try {
            // This is an else-if chain, so only the first marker equal to "true" takes effect. For
            // example, if both ldapFilterEncodingChanged and allowAnySamlIssuerChanged are "true",
            // only LDAP filter encoding changes, so the form should send one marker per submit.
            if(StringUtils.equals(req.getParameter("ldapFilterEncodingChanged"), "true")) {
                // This checks presence, not "on". Any value, even an empty one, enables encoding;
                // a missing parameter disables it.
                kerbConfManager.setLdapFilterEncoding(req.getParameter("ldapFilterEncoding") != null);
            }
            else if(StringUtils.equals(req.getParameter("kssoConfigVersionInputFieldEdited"), "true")) {
                // A blank or missing version removes the stored version instead of parsing.
                // Anything thrown by Version.of ends in the catch below and is reported as a save
                // error.
                if(StringUtils.isNotBlank(req.getParameter("kssoConfigVersion"))) {
                    kerbConfManager.setKssoConfigVersion(Version.of(req.getParameter("kssoConfigVersion")));
                } else {
                    kerbConfManager.darkFeatureRemoveKssoConfigVersion();
                }
            } else if(StringUtils.equals(req.getParameter("kssoUpgradeFailuresRemovedClicked"), "true") ) {
                log.debug("Removing upgrade failures");
                kerbConfManager.removeUpdateFailures();
            } else if (StringUtils.equals(req.getParameter("allowLegacyRelativeSafeRedirectChanged"), "true")) {
                log.debug("Setting allowLegacyRelativeSafeRedirect to {}", req.getParameter("allowLegacyRelativeSafeRedirect"));
                // Only the exact string "on" enables the flag, and a missing parameter gives
                // false. The branches below follow the same rule.
                kerbConfManager.setAllowLegacyRelativeSafeRedirect("on".equals(req.getParameter("allowLegacyRelativeSafeRedirect")));
            } else if (StringUtils.equals(req.getParameter("allowOidcLoginWithoutBrowserBindingChanged"), "true")) {
                log.debug("Setting allowOidcLoginWithoutBrowserBinding to {}", req.getParameter("allowOidcLoginWithoutBrowserBinding"));
                kerbConfManager.setAllowOidcLoginWithoutBrowserBinding("on".equals(req.getParameter("allowOidcLoginWithoutBrowserBinding")));
            } else if (StringUtils.equals(req.getParameter("allowSamlLoginWithoutBrowserBindingChanged"), "true")) {
                log.debug("Setting allowSamlLoginWithoutBrowserBinding to {}", req.getParameter("allowSamlLoginWithoutBrowserBinding"));
                kerbConfManager.setAllowSamlLoginWithoutBrowserBinding("on".equals(req.getParameter("allowSamlLoginWithoutBrowserBinding")));
            } else if (StringUtils.equals(req.getParameter("allowMultipleSamlAssertionsChanged"), "true")) {
                log.debug("Setting allowMultipleSamlAssertions to {}", req.getParameter("allowMultipleSamlAssertions"));
                kerbConfManager.setAllowMultipleSamlAssertions("on".equals(req.getParameter("allowMultipleSamlAssertions")));
            } else if (StringUtils.equals(req.getParameter("additionalSamlBaseUrlsChanged"), "true")) {
                log.debug("Setting additionalSamlBaseUrls");
                // The raw parameter text is passed on unchanged, and it is null when the field was
                // not sent.
                kerbConfManager.setAdditionalSamlBaseUrls(req.getParameter("additionalSamlBaseUrls"));
            } else if (StringUtils.equals(req.getParameter("allowHttpSamlMetadataChanged"), "true")) {
                log.debug("Setting allowHttpSamlMetadata to {}", req.getParameter("allowHttpSamlMetadata"));
                kerbConfManager.setAllowHttpSamlMetadata("on".equals(req.getParameter("allowHttpSamlMetadata")));
            } else if (StringUtils.equals(req.getParameter("allowAnySamlIssuerChanged"), "true")) {
                log.debug("Setting allowAnySamlIssuer to {}", req.getParameter("allowAnySamlIssuer"));
                kerbConfManager.setAllowAnySamlIssuer("on".equals(req.getParameter("allowAnySamlIssuer")));
            } else if (StringUtils.equals(req.getParameter("allowWeakSamlEncryptionAlgorithmsChanged"), "true")) {
                log.debug("Setting allowWeakSamlEncryptionAlgorithms to {}", req.getParameter("allowWeakSamlEncryptionAlgorithms"));
                kerbConfManager.setAllowWeakSamlEncryptionAlgorithms("on".equals(req.getParameter("allowWeakSamlEncryptionAlgorithms")));
            } else if (StringUtils.equals(req.getParameter("readLegacyDataFromConfigPropertiesChanged"), "true")) {
                log.debug("Setting setReadLegacyDataFromConfigProperties");
                // The value comes from "isReadLegacyDataFromConfigProperties", not from the
                // marker's stem, so the form field must use that name.
                kerbConfManager.setReadLegacyDataFromConfigProperties("on".equals(req.getParameter("isReadLegacyDataFromConfigProperties")));
            } else if (StringUtils.equals(req.getParameter("shouldLogErrorsPassingFiltersChanged"), "true")) {
                log.debug("Setting shouldLogErrorsPassingFiltersChanged to {}", req.getParameter("shouldLogErrorsPassingFilters"));
                kerbConfManager.setShouldLogErrorsPassingFilters("on".equals(req.getParameter("shouldLogErrorsPassingFilters")));
            }

            // This runs on every POST, whichever branch ran or if none did. So each submit
            // rewrites every directory's crowdType from its toggle.
            saveCrowdDirectorySettings(req);

            // The success response is sent only after the switch and all directory updates
            // finished without an exception.
            HttpUrlUtils.sendSaveSuccess(resp);
        } catch (Exception e) {
            // An exception from any step above lands here. Changes written before the failure are
            // not undone here.
            HttpUrlUtils.sendSaveError(resp, e);
            log.error("Problem saving settings", e);
        }
    }

    /**
     * Rebuilds the full model only to get the current directory list. For each directory it copies
     * the attributes, sets crowdType from that directory's toggle, and saves a new immutable copy
     * through the host's directory service.
     */
    private void saveCrowdDirectorySettings(HttpServletRequestFacade req) {
        Map<String, Object> model = createModel(req);
        List<Directory> crowdDirectories = (List<Directory>)model.get("crowdDirectories");
        for (Directory directory : crowdDirectories) {
            ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
            // The attributes go into a new mutable map, so the directory object the list returned
            // keeps its own map.
            HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
            // The toggle parameter is keyed by directory id; for id 3 it is
            // "crowdDirectoryToggle3". "on" selects ATLASSIAN_CROWD, and anything else, including
            // a missing toggle, selects JIRA_CROWD.
            attrs.put("crowdType", "on".equals(req.getParameter("crowdDirectoryToggle" + directory.getId())) ?
                    CrowdUtil.CrowdType.ATLASSIAN_CROWD.toString() : CrowdUtil.CrowdType.JIRA_CROWD.toString());

            builder.setAttributes(attrs);
            // The builder started from the existing directory, so only the attributes differ in
            // the directory passed to updateDirectory.
            hostApp.getCrowdDirectoryService().updateDirectory(builder.toDirectory());
        }
    }
}
