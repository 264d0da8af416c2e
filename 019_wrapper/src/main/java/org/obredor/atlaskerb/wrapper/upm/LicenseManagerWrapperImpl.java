/*
 * Reads the plugin's own license from the UPM PluginLicenseManager and offers two views of it. One
 * is the number of whole days until maintenance expiry. The other is a flat JSON object of license
 * flags, organisation, partner, error and user limit. Each method asks the manager for the license
 * again rather than caching it.
 */
package org.obredor.atlaskerb.wrapper.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.control.Option;

import java.time.Duration;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.obredor.atlaskerb.wrapper.model.upm.LicenseManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerWrapperImpl implements LicenseManagerWrapper {
    private final Logger log = LoggerFactory.getLogger(LicenseManagerWrapperImpl.class);
    /**
     * Set once in the constructor and never reassigned; getLicenseManager returns this same
     * instance.
     */
    private PluginLicenseManager licenseManager;

    public LicenseManagerWrapperImpl(PluginLicenseManager pluginLicenseManager){
        this.licenseManager = pluginLicenseManager;
    }

    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public Option<Long> howManyDaysUntilKssoLicenseExpiry() {
        // Without a license the result is none, so callers can tell "no license" apart from a day
        // count.
        if(licenseManager.getLicense().isDefined()) {
            // The expiry value is turned into text and parsed back by ZonedDateTime.parse, so its
            // string form must be an ISO-8601 date-time with an offset.
            String expiryDate = licenseManager.getLicense().get().getMaintenanceExpiryDate().get().toString();
            ZonedDateTime expiryDateLocal = ZonedDateTime.parse(expiryDate);
            ZonedDateTime now = ZonedDateTime.now();
            // toDays truncates toward zero: an expiry 36 hours ahead gives 1, one 20 hours ahead
            // gives 0, and one 36 hours past gives -1.
            return Option.of(Duration.between(now, expiryDateLocal).toDays());
        }
        return Option.none();
    }

    @Override
    public boolean isLicenseDefined() {
        return licenseManager.getLicense().isDefined();
    }

    @Override
    public JSONObject asJson() {
        // will convert Option type data data it could hold to other types
        JSONObject licenseJson = new JSONObject();
        if (isLicenseDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            licenseJson.put("isActive", license.isActive());
            licenseJson.put("isAutoRenewal", license.isAutoRenewal());
            licenseJson.put("isEmbeddedWithinHostLicense", license.isEmbeddedWithinHostLicense());
            licenseJson.put("isEnterprise", license.isEnterprise());
            licenseJson.put("isEvaluation", license.isEvaluation());
            licenseJson.put("isMaintenanceExpired", license.isMaintenanceExpired());
            licenseJson.put("isSubscription", license.isSubscription());
            licenseJson.put("isUnlimitedEdition", license.isUnlimitedEdition());
            licenseJson.put("isValid", license.isValid());
            licenseJson.put("isUnlimitedNumberOfUsers", license.isUnlimitedNumberOfUsers());
            // The error and partner keys are written only when present, so a defined license can
            // produce JSON without them.
            if(license.getError().isDefined()){
                licenseJson.put("error", license.getError().get().name());
            }
            if(license.getPartner().isDefined()) {
                licenseJson.put("partner", license.getPartner().get().getName());
            }
            licenseJson.put("organization", license.getOrganization().getName());
            licenseJson.put("maxNumberOfUsers", license.getMaximumNumberOfUsers());
        }else{
            // The fallback fills every key with false, an empty string or 0, so a reader of this
            // branch finds the full key set.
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
