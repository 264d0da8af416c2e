/*
 * Renders the admin dashboard on GET. It reloads identity provider and connector state, then fills
 * the model with menu keys, application details, provider kinds, connector types, SCIM tenant
 * kinds, build metadata, Seraph authenticator details, the signing key password check and the
 * license. Last it renders dashboard.vm. The managers, host app, license manager and renderer used
 * here are fields inherited from RequireAdminServlet.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.ScimProviderKind;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.CertsServlet;
import org.obredor.atlaskerb.wrapper.upm.PluginLicenseWrapper;

public class DashboardAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;

    @Inject
    public DashboardAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");

        Map<String, Object> model = newModel(req);
        // Both managers reload their state first, so the provider and connector data put in the
        // model is read fresh on each request.
        idpConfManager.readState();
        connectorConfManager.readState();
        model.put("topMenu", "dashboard");
        model.put("menuItem", "dashboard");
        model.put("applicationProperties", applicationProperties);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("providerKinds", IdpConfiguration.Kind.getValues());
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("scimTenantConfigKinds", Arrays.asList(ScimProviderKind.values()));

        Properties buildInfo = KerbConfManager.getBuildInfo();
        model.put("version", buildInfo.getProperty("build.version"));
        model.put("buildDate", buildInfo.getProperty(("build.date")));
        String kssoBuildPipelineId = buildInfo.getProperty("ksso.build.pipeline.id");
        String kssoBuildPipelineUrl = buildInfo.getProperty("ksso.build.pipeline.url");
        String kssoGitCommitId = buildInfo.getProperty("ksso.build.git.commit.id");
        String kssoGitCommitMoreDetails = buildInfo.getProperty("ksso.build.git.commit.moredetails");
        // Blank build properties are stored as null, so a blank value and a missing one reach the
        // template the same way.
        model.put("kssoBuildPipelineId", StringUtils.isNotBlank(kssoBuildPipelineId) ? kssoBuildPipelineId : null);
        model.put("kssoBuildPipelineUrl", StringUtils.isNotBlank(kssoBuildPipelineUrl) ? kssoBuildPipelineUrl : null);
        model.put("kssoGitCommitId", StringUtils.isNotBlank(kssoGitCommitId) ? kssoGitCommitId : null);
        // The extra commit details are added only when they differ from the commit id; when the
        // two are equal, or both null, the key is left out.
        if (!StringUtils.equals(kssoGitCommitId, kssoGitCommitMoreDetails)) {
            model.put("kssoGitCommitMoreDetails", StringUtils.isNotBlank(kssoGitCommitMoreDetails) ? kssoGitCommitMoreDetails : null);
        }

        // Do not break dashboard page if not able to find a non-standard Seraph Authenticator.
        try {
            checkNonstandardSeraphAuthenticator(model);
        } catch (Exception ignored) {

        }

        // Lets CertsServlet add its signing key password check to the model, using the IdP
        // configuration reloaded above.
        CertsServlet.checkSigningKeyPassword(model, idpConfManager);

        // The license entry is added only when the license manager reports one; otherwise the
        // model has no license key.
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicenseWrapper licenseWrapper = new PluginLicenseWrapper(pluginLicenseManager.getLicense().get());
            model.put("license", licenseWrapper);
        }

        // An IOException from the writer is rethrown unchecked, although the method itself
        // declares IOException.
        try {
            templateRenderer.render("templates/atlaskerb/dashboard.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both authenticator class names are added only when the host reports a non-standard one; a
     * null name leaves the model unchanged.
     */
    private void checkNonstandardSeraphAuthenticator(Map<String, Object> model) {
        String nonStandardAuthenticator = hostApp.getNonStandardAuthenticatorClassName();
        if (nonStandardAuthenticator != null) {
            model.put("nonStandardSeraphAuthenticator", nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }
    }

}
