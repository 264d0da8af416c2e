/*
 * Passes UPM plugin license queries through to a wrapped PluginLicense, converting a few results
 * into plugin-owned types and defaults. Edition type and subscription period are mapped by enum
 * constant name into the plugin's own enums, with a fallback when the mapping fails. The maximum
 * user count and the error name are flattened into plain values with sentinel defaults.
 */
package org.obredor.atlaskerb.wrapper.upm;

import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.Partner;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.wrapper.model.upm.LicenseEditionTypeWrapper;
import org.obredor.atlaskerb.wrapper.model.upm.PluginLicenseWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.upm.SubscriptionPeriodWrapper;

public class PluginLicenseWrapper implements PluginLicenseWrapperAPI {

    /**
     * Package-private and non-final, so code in the same package can replace the wrapped license
     * after construction.
     */
    PluginLicense pluginLicense;

    /**
     * Annotated non-null, but the wrapper makes no check of its own, so a null license fails on
     * the first method call.
     */
    public PluginLicenseWrapper(@NonNull final PluginLicense pluginLicense) {
        this.pluginLicense = pluginLicense;
    }

    @Override
    public boolean isEmbeddedWithinHostLicense() {
        return pluginLicense.isEmbeddedWithinHostLicense();
    }

    /**
     * Results here and from getPartner, getEdition and similar methods use UPM's own Option type,
     * unlike the vavr Option held by LicenseManagerWrapper's field.
     */
    @Override
    public Option<LicenseError> getError() {
        return pluginLicense.getError();
    }

    @Override
    public Organization getOrganization() {
        return pluginLicense.getOrganization();
    }

    @Override
    public boolean isValid() {
        return pluginLicense.isValid();
    }

    @Override
    public LicenseType getLicenseType() {
        return pluginLicense.getLicenseType();
    }

    @Override
    public boolean isActive() {
        return pluginLicense.isActive();
    }

    @Override
    public Option<Partner> getPartner() {
        return pluginLicense.getPartner();
    }

    @Override
    public boolean isAutoRenewal() {
        return pluginLicense.isAutoRenewal();
    }

    @Override
    public boolean isEvaluation() {
        return pluginLicense.isEvaluation();
    }

    @Override
    public boolean isMaintenanceExpired() {
        return pluginLicense.isMaintenanceExpired();
    }

    @Override
    public boolean isSubscription() {
        return pluginLicense.isSubscription();
    }

    @Override
    public boolean isUnlimitedEdition() {
        return pluginLicense.isUnlimitedEdition();
    }

    @Override
    public Iterable<Contact> getContacts() {
        return pluginLicense.getContacts();
    }

    @Override
    public ZonedDateTime getCreationZonedDate() {
        return pluginLicense.getCreationZonedDate();
    }

    @Override
    public String getDescription() {
        return pluginLicense.getDescription();
    }

    /**
     * Dates and durations that may be absent come back unchanged from the license as
     * java.util.Optional values.
     */
    @Override
    public Optional<Duration> getDurationBeforeExpiry() {
        return pluginLicense.getDurationBeforeExpiry();
    }

    @Override
    public Optional<Duration> getDurationBeforeMaintenanceExpiry() {
        return pluginLicense.getDurationBeforeMaintenanceExpiry();
    }

    @Override
    public Option<Integer> getEdition() {
        return pluginLicense.getEdition();
    }

    /**
     * Matches by constant name: an edition type named USER_COUNT maps to
     * LicenseEditionTypeWrapper.USER_COUNT. Any exception, such as a name with no matching
     * constant or a null edition type, falls back to USER_COUNT.
     */
    @Override
    public LicenseEditionTypeWrapper getEditionType() {
        try {
            return LicenseEditionTypeWrapper.valueOf(pluginLicense.getEditionType().name());
        } catch (Exception e) {
            return LicenseEditionTypeWrapper.USER_COUNT;
        }
    }

    @Override
    public Optional<ZonedDateTime> getExpiryZonedDate() {
        return pluginLicense.getExpiryZonedDate();
    }

    @Override
    public Optional<ZonedDateTime> getMaintenanceExpiryZonedDate() {
        return pluginLicense.getMaintenanceExpiryZonedDate();
    }

    @Override
    public String getLicenseTypeDescriptionKey() {
        return pluginLicense.getLicenseTypeDescriptionKey();
    }

    @Override
    public Option<Integer> getLicenseVersion() {
        return pluginLicense.getLicenseVersion();
    }

    @Override
    public String getPluginKey() {
        return pluginLicense.getPluginKey();
    }

    @Override
    public String getPluginName() {
        return pluginLicense.getPluginName();
    }

    @Override
    public ZonedDateTime getPurchaseZonedDate() {
        return pluginLicense.getPurchaseZonedDate();
    }

    @Override
    public String getRawLicense() {
        return pluginLicense.getRawLicense();
    }

    @Override
    public String getServerId() {
        return pluginLicense.getServerId();
    }

    @Override
    public Optional<ZonedDateTime> getSubscriptionEndZonedDate() {
        return pluginLicense.getSubscriptionEndZonedDate();
    }

    /**
     * Any exception thrown while reading the period or finding a SubscriptionPeriodWrapper
     * constant of the same name results in none instead of propagating.
     */
    @Override
    public Option<SubscriptionPeriodWrapper> getSubscriptionPeriod() {
        try {
            return Option.some(SubscriptionPeriodWrapper.valueOf(pluginLicense.getSubscriptionPeriod().get().name()));
        } catch (Exception e) {
            return Option.none();
        }
    }

    @Override
    public Option<String> getSupportEntitlementNumber() {
        return pluginLicense.getSupportEntitlementNumber();
    }

    @Override
    public boolean isDataCenter() {
        return pluginLicense.isDataCenter();
    }

    @Override
    public boolean isForged() {
        return pluginLicense.isForged();
    }

    @Override
    public boolean isValidForDc() {
        return pluginLicense.isValidForDc();
    }

    /**
     * An absent user limit becomes -1, so callers must treat -1 as absent rather than as a user
     * count.
     */
    @Override
    public Integer getMaximumNumberOfUsers() {
        return pluginLicense.getMaximumNumberOfUsers().getOrElse(-1);
    }

    /**
     * With no error present the name is the fixed text "<unknown error>", so callers should check
     * isLicenseErrorDefined to tell a real error from that default.
     */
    @Override
    public String getErrorName() {
        return pluginLicense.getError().map(LicenseError::name).getOrElse("<unknown error>");
    }

    @Override
    public boolean isLicenseErrorDefined() {
        return pluginLicense.getError().isDefined();
    }
}
