/*
 * Adapts the UPM PluginLicenseManager to the wrapper API. It reports whether a license exists,
 * counts the whole days until the license expires, and turns the license flags into a JSONObject.
 * Each query asks the manager for the license again on every call, so the answers follow whatever
 * license the manager holds at that moment. When no license is defined, asJson still returns a
 * fully populated object with neutral values.
 */
package org.obredor.atlaskerb.wrapper.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.control.Option;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.json.JSONObject;
import org.obredor.atlaskerb.wrapper.model.upm.LicenseManagerWrapperAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerWrapper implements LicenseManagerWrapperAPI {
    private final Logger log = LoggerFactory.getLogger(LicenseManagerWrapper.class);

    private PluginLicenseManager licenseManager;
    private Option<PluginLicenseWrapper> licenseWrapper;

    public LicenseManagerWrapper(PluginLicenseManager pluginLicenseManager) {
        this.licenseManager = pluginLicenseManager;
        // A null result from getLicense and an undefined Option both leave the wrapper as none.
        if (pluginLicenseManager.getLicense() != null && pluginLicenseManager.getLicense().isDefined()) {
            this.licenseWrapper = Option.of(new PluginLicenseWrapper(pluginLicenseManager.getLicense().get()));            
        } else {
            this.licenseWrapper = Option.none();
        }
    }

    public PluginLicenseManager getLicenseManager() {
        return this.licenseManager;
    }

    /**
     * Returns none when there is no license, the license has no expiry date, or any exception is
     * thrown.
     */
    @Override
    public Option<Long> howManyDaysUntilKssoLicenseExpiry() {
        try {
            if (licenseManager.getLicense().isDefined()) {
                Optional<ZonedDateTime> expiryDate = licenseManager.getLicense().get().getExpiryZonedDate();
                if (expiryDate.isPresent()) {
                    ZonedDateTime now = ZonedDateTime.now();
                    // toDays truncates toward zero. An expiry 36 hours ahead gives 1, one 12 hours
                    // past gives 0, and one 36 hours past gives -1.
                    return Option.of(Duration.between(now, expiryDate.get()).toDays());
                }
            }
        } catch (Exception e) {
            // The exception is logged and the method falls through to none, so callers cannot tell
            // a failure apart from a missing expiry date.
            log.warn("Exception while checking how many days until KSSO license expiry:", e);
        }
        return Option.none();
    }

    @Override
    public boolean isLicenseDefined() {
        return this.licenseManager.getLicense().isDefined();
    }

    @Override
    public JSONObject asJson() {
        JSONObject licenseJson = new JSONObject();    
        // Reads the license through the manager a second time, so the check and the get at the
        // next line are separate calls.
        if (isLicenseDefined()){
            PluginLicense license = licenseManager.getLicense().get();        
            licenseJson.put("isActive", license.isActive());
            licenseJson.put("isAutoRenewal", license.isAutoRenewal());
            licenseJson.put("isEmbeddedWithinHostLicense", license.isEmbeddedWithinHostLicense());
            licenseJson.put("isEnterprise", license.isEnterprise());
            licenseJson.put("isEvaluation", license.isEvaluation());
            licenseJson.put("partner", license.getPartner());
            licenseJson.put("isMaintenanceExpired", license.isMaintenanceExpired());
            licenseJson.put("isSubscription", license.isSubscription());
            licenseJson.put("isUnlimitedEdition", license.isUnlimitedEdition());
            licenseJson.put("isValid", license.isValid());
            licenseJson.put("isUnlimitedNumberOfUsers", license.isUnlimitedNumberOfUsers());
            // The error is written as the enum constant's name, and the key is left out when there
            // is no error.
            if (license.getError().isDefined()) {
                licenseJson.put("error", license.getError().get().name()); 
            }
            // When a partner is present, this replaces the partner entry written earlier with the
            // partner's name.
            if (license.getPartner().isDefined()) {
                licenseJson.put("partner", license.getPartner().get().getName());
            }
            licenseJson.put("organization", license.getOrganization().getName());
            licenseJson.put("maxNumberOfUsers", license.getMaximumNumberOfUsers());
        } else {
            // Fills every key with false, an empty string or 0, so consumers can read each field
            // without checking for its presence.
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
