/*
 * Wraps the plugin license manager and renders its license as a JSON object of flags, error,
 * partner, organization and user limit. The license is read from the manager again in each check,
 * so results follow license changes made after construction. The constructor also keeps a wrapped
 * snapshot of the license present at that time, or none.
 */
package org.obredor.atlaskerb.wrapper.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.control.Option;

import org.json.JSONObject;
import org.obredor.atlaskerb.wrapper.model.upm.LicenseManagerWrapperAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerWrapper implements LicenseManagerWrapperAPI {

    private final Logger log = LoggerFactory.getLogger(LicenseManagerWrapper.class);

    private PluginLicenseManager licenseManager;

    /**
     * Snapshot taken in the constructor; it is not refreshed when the manager's license changes.
     */
    private Option<PluginLicenseWrapper> licenseWrapper;

    public LicenseManagerWrapper(final PluginLicenseManager pluginLicenseManager) {
        this.licenseManager = pluginLicenseManager;
        // getLicense() is checked for null before isDefined() is called, so a manager returning
        // null yields an empty option instead of a NullPointerException.
        if (pluginLicenseManager.getLicense() != null && pluginLicenseManager.getLicense().isDefined()) {
            licenseWrapper = Option.of(new PluginLicenseWrapper(pluginLicenseManager.getLicense().get()));
        } else {
            licenseWrapper = Option.none();
        }
    }

    @Override
    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public boolean isLicenseDefined() {
        return licenseManager.getLicense().isDefined();
    }

    @Override
    public JSONObject asJson() {
        final JSONObject licenseJson = new JSONObject();
        // The license is fetched again here rather than taken from licenseWrapper, so the JSON
        // describes the license at call time.
        if (isLicenseDefined()) {
            final PluginLicense license = licenseManager.getLicense().get();
            licenseJson.put("isActive", license.isActive());
            licenseJson.put("isAutoRenewal", license.isAutoRenewal());
            licenseJson.put("isEmbeddedWithinHostLicense", license.isEmbeddedWithinHostLicense());
            licenseJson.put("isEnterprise", license.isEnterprise());
            licenseJson.put("isEvaluation", license.isEvaluation());
            // This stores the partner option itself; the value is replaced below by the partner's
            // name when a partner is present.
            licenseJson.put("partner", license.getPartner());
            licenseJson.put("isMaintenanceExpired", license.isMaintenanceExpired());
            licenseJson.put("isSubscription", license.isSubscription());
            licenseJson.put("isUnlimitedEdition", license.isUnlimitedEdition());
            licenseJson.put("isValid", license.isValid());
            licenseJson.put("isUnlimitedNumberOfUsers", license.isUnlimitedNumberOfUsers());
            // The error key is written only when the license reports an error, so JSON for a
            // license without an error has no error key.
            if (license.getError().isDefined()) {
                licenseJson.put("error", license.getError().get().name());
            }
            if (license.getPartner().isDefined()) {
                licenseJson.put("partner", license.getPartner().get().getName());
            }
            licenseJson.put("organization", license.getOrganization().getName());
            licenseJson.put("maxNumberOfUsers", license.getMaximumNumberOfUsers());
        } else {
            // Each key is filled with false, an empty string or 0, so consumers still receive
            // values when no license exists.
            log.error("License is not defined, unable to obtain license info");
            licenseJson.put("isActive", false);
            licenseJson.put("isAutoRenewal", false);
            licenseJson.put("isEmbeddedWithinHostLicense", false);
            licenseJson.put("isEnterprise", false);
            licenseJson.put("isEvaluation", false);
            licenseJson.put("isMaintenanceExpired", false);
            licenseJson.put("isSubscription", false);
            licenseJson.put("isUnlimitedEdition", false);
            licenseJson.put("isValid", false);
            licenseJson.put("isUnlimitedNumberOfUsers", false);
            licenseJson.put("error", "");
            licenseJson.put("organization", "");
            licenseJson.put("partner", "");
            licenseJson.put("maxNumberOfUsers", 0);
        }
        return licenseJson;
    }
}
