/*
 * Admin-only servlet for the premium inactive-user cleanup page. GET builds a template model from
 * menu state, license details read by reflection from the plugin license object, the host's
 * read-only status, application identity, and build metadata from KerbConfManager.getBuildInfo. It
 * then renders a Velocity template. License errors are only logged, so the page renders with
 * whatever keys were set before the failure. POST runs the inherited handling and then redirects
 * to the basic cleanup page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InactiveUserCleanupPremiumAction extends RequireAdminServletCleanup {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(InactiveUserCleanupPremiumAction.class);

    @Inject
    public InactiveUserCleanupPremiumAction(
            RequireAdminServletDependencyBucketCleanup dependencyBucket,
            @ComponentImport PluginAccessor pluginAccessor) {
        super(dependencyBucket);
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();

    }


    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        resp.setContentType("text/html");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

        final Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "inactiveUserCleanupPremium");
        final String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);

        try {
            // Get detailed license information
            PluginLicenseManager licenseManager = kerbConfManager.getLicenseManager();
            // The exception thrown here lands in the catch below. A missing license manager is
            // therefore only logged, and every license key and the read-only flag stay unset.
            if (licenseManager == null) {
                log.error("License manager is null");
                throw new IllegalStateException("License manager is null");
            }

            // The license is fetched once here for the detail fields and again later for isValid.
            var pluginLicense = licenseManager.getLicense().get();
            if (pluginLicense != null) {
                // getField returns null for any field it can't read, and String.valueOf turns that
                // into the text null. pluginName, evaluation and description can therefore show
                // null, while expiryDate, licenseType and error fall back to N/A.
                model.put("pluginLicense_pluginName", String.valueOf(getField(pluginLicense, "pluginName")));
                Object expiryDate = getField(pluginLicense, "expiryDate");
                String expiryDateStr = expiryDate != null ? String.valueOf(expiryDate) : null;
                model.put("pluginLicense_expiryDate", expiryDateStr != null ? expiryDateStr : "N/A");
                Object licenseType = getField(pluginLicense, "licenseType");
                String licenseTypeStr = licenseType != null ? String.valueOf(licenseType) : null;
                model.put("pluginLicense_licenseType", licenseTypeStr != null ? licenseTypeStr : "N/A");
                Object error = getField(pluginLicense, "error");
                String errorStr = error != null ? String.valueOf(error) : null;
                model.put("pluginLicense_error", errorStr != null ? errorStr : "N/A");
                model.put("pluginLicense_evaluation", String.valueOf(getField(pluginLicense, "evaluation")));
                model.put("pluginLicense_description", String.valueOf(getField(pluginLicense, "description")));
            }
            // This line also runs when pluginLicense was null. In that case isValid throws
            // NullPointerException, the catch handles it, and isProductInReadOnlyMode is left
            // unset.
            model.put("pluginLicense_isValid", licenseManager.getLicense().get().isValid());
            model.put("isProductInReadOnlyMode", hostApp.isProductInReadOnlyMode());
        } catch (Exception e) {
            log.error("Error getting license", e);
        }


        model.put("displayName", applicationProperties.getDisplayName());
        model.put("platformId", applicationProperties.getPlatformId());
        // These keys are set outside the try, so they appear even when the license lookup failed.
        // A property missing from the build info is stored as null.
        Properties buildInfo = KerbConfManager.getBuildInfo();
        model.put("version", buildInfo.getProperty("build.version"));
        model.put("buildDate", buildInfo.getProperty("build.date"));

        String kssoBuildPipelineId = buildInfo.getProperty("ksso.build.pipeline.id");
        String kssoBuildPipelineUrl = buildInfo.getProperty("ksso.build.pipeline.url");

        // Blank and missing pipeline values both become null, so the template sees a single empty
        // state.
        model.put("kssoBuildPipelineId", StringUtils.isNotBlank(kssoBuildPipelineId) ? kssoBuildPipelineId : null);
        model.put("kssoBuildPipelineUrl", StringUtils.isNotBlank(kssoBuildPipelineUrl) ? kssoBuildPipelineUrl : null);

        getTemplateRenderer().render("templates/common/disable-inactive-users-premium.vm", model, resp.getWriter());

    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        // After the inherited POST handling, the response is a relative redirect to
        // userCleanup/inactiveUserCleanup.
        resp.sendRedirect("userCleanup/inactiveUserCleanup");
    }

    /**
     * getDeclaredField finds only fields declared on the object's runtime class, not inherited
     * ones, and setAccessible bypasses access checks. A missing field, a denied access or a null
     * obj all return null, because every exception is swallowed.
     */
    private Object getField(Object obj, String fieldName) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
