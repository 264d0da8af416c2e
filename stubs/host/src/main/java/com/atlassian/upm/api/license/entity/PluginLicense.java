/*
 * Declares read-only licence facts: validity and error, edition and user limits, dates and time
 * left before expiry, parties, and the raw licence text.
 */
package com.atlassian.upm.api.license.entity;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

import com.atlassian.upm.api.util.Option;

/** Stand-in for the host's plug-in licence: what a licence says about the plug-in's use. */
public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();

    boolean isEmbeddedWithinHostLicense();

    Organization getOrganization();

    LicenseType getLicenseType();

    boolean isActive();

    Option<Partner> getPartner();

    boolean isAutoRenewal();

    boolean isEvaluation();

    boolean isMaintenanceExpired();

    boolean isSubscription();

    boolean isUnlimitedEdition();

    boolean isEnterprise();

    boolean isUnlimitedNumberOfUsers();

    Iterable<Contact> getContacts();

    ZonedDateTime getCreationZonedDate();

    String getDescription();

    Optional<Duration> getDurationBeforeExpiry();

    Optional<Duration> getDurationBeforeMaintenanceExpiry();

    Option<Integer> getEdition();

    LicenseEditionType getEditionType();

    Optional<ZonedDateTime> getExpiryZonedDate();

    Optional<ZonedDateTime> getMaintenanceExpiryZonedDate();

    String getLicenseTypeDescriptionKey();

    Option<Integer> getLicenseVersion();

    String getPluginKey();

    String getPluginName();

    ZonedDateTime getPurchaseZonedDate();

    String getRawLicense();

    String getServerId();

    Optional<ZonedDateTime> getSubscriptionEndZonedDate();

    Option<SubscriptionPeriod> getSubscriptionPeriod();

    Option<String> getSupportEntitlementNumber();

    boolean isDataCenter();

    boolean isForged();

    boolean isValidForDc();

    Option<Integer> getMaximumNumberOfUsers();
}
