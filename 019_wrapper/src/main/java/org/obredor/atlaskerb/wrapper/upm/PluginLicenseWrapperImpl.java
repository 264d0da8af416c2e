/*
 * Adapts a UPM PluginLicense to the plugin's license interface. Most methods pass the wrapped
 * license's value straight through, including its Option results. The date, duration, subscription
 * and deployment-flag methods return fixed values without reading the license. Two methods turn
 * the optional user limit and license error into plain values with defaults.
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

import javax.annotation.Nullable;

import org.obredor.atlaskerb.wrapper.model.upm.LicenseEditionTypeWrapper;
import org.obredor.atlaskerb.wrapper.model.upm.PluginLicenseWrapper;
import org.obredor.atlaskerb.wrapper.model.upm.SubscriptionPeriodWrapper;

public class PluginLicenseWrapperImpl implements PluginLicenseWrapper {
    /**
     * Package-private and not final. The constructor stores the license as given, and every
     * delegating method reads it without a null check.
     */
    PluginLicense pluginLicense;

    public PluginLicenseWrapperImpl(PluginLicense pluginLicense){
        this.pluginLicense = pluginLicense;
    }
    @Override
    public boolean isEmbeddedWithinHostLicense() {
        return pluginLicense.isEmbeddedWithinHostLicense();
    }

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

    @Nullable
    @Override
    public ZonedDateTime getCreationZonedDate() {
        // Fixed null, allowed by @Nullable; the wrapped license is not read.
        return null;
    }

    @Override
    public String getDescription() {
        return pluginLicense.getDescription();
    }

    @Override
    public Optional<Duration> getDurationBeforeExpiry() {
        // Empty whatever the wrapped license holds, as are the other Optional date and duration
        // getters in this class.
        return Optional.empty();
    }

    @Override
    public Optional<Duration> getDurationBeforeMaintenanceExpiry() {
        return Optional.empty();
    }

    @Override
    public Option<Integer> getEdition() {
        return pluginLicense.getEdition();
    }

    @Override
    public LicenseEditionTypeWrapper getEditionType() {
        // The edition type is USER_COUNT for every license.
        return LicenseEditionTypeWrapper.USER_COUNT;
    }

    @Override
    public Optional<ZonedDateTime> getExpiryZonedDate() {
        return Optional.empty();
    }

    @Override
    public Optional<ZonedDateTime> getMaintenanceExpiryZonedDate() {
        return Optional.empty();
    }

    @Override
    public String getLicenseTypeDescriptionKey() {
        // Null, not a key derived from getLicenseType.
        return null;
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

    @Nullable
    @Override
    public ZonedDateTime getPurchaseZonedDate() {
        return null;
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
        return Optional.empty();
    }

    @Override
    public Option<SubscriptionPeriodWrapper> getSubscriptionPeriod() {
        // None, whether or not the license is a subscription.
        return Option.none();
    }

    @Override
    public Option<String> getSupportEntitlementNumber() {
        return pluginLicense.getSupportEntitlementNumber();
    }

    @Override
    public boolean isDataCenter() {
        // These three flags are constants: isDataCenter gives true, while isForged and
        // isValidForDc give false, whatever the wrapped license says.
        return true;
    }

    @Override
    public boolean isForged() {
        return false;
    }

    @Override
    public boolean isValidForDc() {
        return false;
    }

    @Override
    public Integer getMaximumNumberOfUsers() {
        // An absent user limit becomes -1. For example, a limit of 25 returns 25 and no limit
        // returns -1, so callers must check for the negative value.
        return pluginLicense.getMaximumNumberOfUsers().getOrElse(-1);
    }

    @Override
    public String getErrorName() {
        // A present error maps to its enum constant name and an absent one to "<unknown error>".
        // Check isLicenseErrorDefined to tell a real error from that placeholder.
        return pluginLicense.getError().map(LicenseError::name).getOrElse("<unknown error>");
    }

    @Override
    public boolean isLicenseErrorDefined() {
        // True exactly when getErrorName returns a real constant name.
        return pluginLicense.getError().isDefined();
    }
}
