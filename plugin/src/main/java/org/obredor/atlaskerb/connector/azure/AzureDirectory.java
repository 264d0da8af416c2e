/*
 * Holds the settings of one Azure-backed directory as string entries in the properties store it
 * inherits from Directory. The settings are tenant and application credentials, the avatar-fetch
 * schedule and state, and whether SAM account names are used. Typed getters parse those strings
 * back into booleans, ints, dates or status names, and setters write them as strings again. Each
 * write goes through a getter's parse rule: a value that does not parse falls back to false, the
 * default frequency or null.
 */
package org.obredor.atlaskerb.connector.azure;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureDirectory extends Directory {

    /**
     * Keys under which each setting is kept as text in the inherited properties; every getter
     * below reads one of these keys and parses the stored string.
     */
    private static final String TENANT_ID = "tenantId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String APPLICATION_SECRET = "applicationSecret";
    private static final String AVATAR_FETCH_ACTIVE  = "avatarFetchActive";
    private static final String AVATAR_FETCH_FREQUENCY  = "avatarFetchFrequency";
    private static final String AVATAR_LAST_FETCH_DATE = "avatarLastFetchDate";
    private static final String AVATAR_FETCH_STATUS = "avatarFetchStatus";

    /**
     * Statuses are stored by their name(), which is the exact text isAvatarFetchRunning compares
     * against.
     */
    public enum AvatarFetchStatus {
        NOT_RUN, RUNNING, FAILED, SUCCESS
    }

    private static final Logger log = LoggerFactory.getLogger(AzureDirectory.class);


    private static final String USE_SAM_ACCOUNT_NAME = "useSAMAccountName";

    /**
     * All arguments are stored as given, including the avatar flag, frequency, date and status as
     * raw strings; only useSAMAccountName is converted, through Boolean.toString, so it always
     * reads back as "true" or "false".
     */
    public AzureDirectory(Common common,
                          String tenantId,
                          String applicationId,
                          String applicationSecret,
                          String isAvatarFetchActive,
                          String avatarFetchFrequency,
                          String avatarLastFetchDate,
                          String avatarFetchStatus,
                          boolean useSAMAccountName) {
        super(common);
        properties.put(TENANT_ID, tenantId);
        properties.put(APPLICATION_ID, applicationId);
        properties.put(APPLICATION_SECRET, applicationSecret);
        properties.put(AVATAR_FETCH_ACTIVE, isAvatarFetchActive);
        properties.put(AVATAR_FETCH_FREQUENCY, avatarFetchFrequency);
        properties.put(AVATAR_LAST_FETCH_DATE, avatarLastFetchDate);
        properties.put(AVATAR_FETCH_STATUS, avatarFetchStatus);
        properties.put(USE_SAM_ACCOUNT_NAME, Boolean.toString(useSAMAccountName));
    }

    public String getTenantId() {
        return properties.getProperty(TENANT_ID);
    }

    public String getApplicationId() {
        return properties.getProperty(APPLICATION_ID);
    }

    public String getApplicationSecret() {
        return properties.getProperty(APPLICATION_SECRET);
    }

    public boolean isAvatarFetchActive() {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // malformed value reads as inactive.
        return Boolean.parseBoolean(properties.getProperty(AVATAR_FETCH_ACTIVE));
    }

    /**
     * Returns avatar fetch frequency from directory properties. If the frequency property is not
     * correctly set, the method will return the default frequency of 24
     *
     * @return  avatar fetch frequency
     */
    public int getAvatarFetchFrequency() {
        // The default is set first so that a null or non-numeric property, both of which make
        // parseInt throw NumberFormatException, leaves it in place: "12" returns 12, while "12h"
        // logs a warning and returns the default.
        int avatarFetchFrequency = ConnectorType.DEFAULT_AVATAR_FETCH_FREQUENCY;
        try {
            avatarFetchFrequency = Integer.parseInt(properties.getProperty(AVATAR_FETCH_FREQUENCY));
        } catch (NumberFormatException e) {
            log.warn("Unable to parse avatar fetch frequency property: {}", e.getMessage());
        }
        return avatarFetchFrequency;
    }

    /**
     * Parses the ISO-8601 text that setAvatarLastFetchDateToCurrentDate writes; text that cannot
     * be parsed gives null instead of an exception.
     */
    public LocalDateTime getAvatarLastFetchDate() {
        try {
            return LocalDateTime.parse(properties.getProperty(AVATAR_LAST_FETCH_DATE));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public String getAvatarFetchStatus() {
        return properties.getProperty(AVATAR_FETCH_STATUS);
    }

    public boolean isAvatarFetchRunning() {
        // Only a status string exactly equal to RUNNING.name(), as written by
        // setAvatarFetchStatus, counts as running.
        return getAvatarFetchStatus().equals(AvatarFetchStatus.RUNNING.name());
    }

    public void setAvatarFetchStatus(AvatarFetchStatus newStatus) {
        properties.setProperty(AVATAR_FETCH_STATUS, newStatus.name());
    }

    public void setAvatarLastFetchDateToCurrentDate() {
        // Stores LocalDateTime.toString of the local clock, an ISO-8601 form that
        // getAvatarLastFetchDate parses back.
        properties.setProperty(AVATAR_LAST_FETCH_DATE, String.valueOf(LocalDateTime.now()));
    }

    public void setAvatarFetchActive(boolean isAvatarFetchActive) {
        properties.setProperty(AVATAR_FETCH_ACTIVE, Boolean.toString(isAvatarFetchActive));
    }

    public void setAvatarFetchFrequency(int avatarFetchFrequency) {
        properties.setProperty(AVATAR_FETCH_FREQUENCY, String.valueOf(avatarFetchFrequency));
    }

    @Override
    public String getDisplayName() {
        // The tenant id serves as the directory's display name.
        return getTenantId();
    }

    public boolean isUseSAMAccountName() {
        return Boolean.parseBoolean(properties.getProperty(USE_SAM_ACCOUNT_NAME));
    }

    public void setUseSAMAccountName(boolean useSAMAccountName) {
        properties.put(USE_SAM_ACCOUNT_NAME, Boolean.toString(useSAMAccountName));
    }

}
