/*
 * Exposes a plugin license's state to the rest of the plugin as boolean checks, text fields, and
 * dates and durations in java.time types. Absent values come in three forms: the library's Option
 * for the error, partner, edition, license version, subscription period and support number;
 * java.util.Optional for expiry, maintenance and subscription-end dates and durations; and
 * @Nullable for creation and purchase dates. Callers must handle each form.
 */
package org.obredor.atlaskerb.wrapper.model.upm;

import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.Partner;
import com.atlassian.upm.api.util.Option;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Abstraction layer that is supposed to hide certain UPM license details that can change between versions.
 */
public interface PluginLicenseWrapperAPI {
    boolean isEmbeddedWithinHostLicense();

    Option<LicenseError> getError();

    Organization getOrganization();

    boolean isValid();

    LicenseType getLicenseType();

    boolean isActive();

    Option<Partner> getPartner();

    boolean isAutoRenewal();

    boolean isEvaluation();

    boolean isMaintenanceExpired();

    boolean isSubscription();

    boolean isUnlimitedEdition();

    Iterable<Contact> getContacts();

    @Nullable ZonedDateTime getCreationZonedDate();

    String getDescription();

    Optional<Duration> getDurationBeforeExpiry();

    Optional<Duration> getDurationBeforeMaintenanceExpiry();

    Option<Integer> getEdition();

    /**
     * Edition type comes back as the plugin's own enum, so callers can switch on it without
     * library imports.
     */
    LicenseEditionTypeWrapper getEditionType();

    Optional<ZonedDateTime> getExpiryZonedDate();

    Optional<ZonedDateTime> getMaintenanceExpiryZonedDate();

    String getLicenseTypeDescriptionKey();

    Option<Integer> getLicenseVersion();

    String getPluginKey();

    String getPluginName();

    @Nullable ZonedDateTime getPurchaseZonedDate();

    String getRawLicense();

    String getServerId();

    Optional<ZonedDateTime> getSubscriptionEndZonedDate();

    /**
     * The subscription period is also mapped to a plugin enum, inside the library Option.
     */
    Option<SubscriptionPeriodWrapper> getSubscriptionPeriod();

    Option<String> getSupportEntitlementNumber();

    boolean isDataCenter();

    boolean isForged();

    boolean isValidForDc();

    Integer getMaximumNumberOfUsers();

    String getErrorName();

    boolean isLicenseErrorDefined();
}
