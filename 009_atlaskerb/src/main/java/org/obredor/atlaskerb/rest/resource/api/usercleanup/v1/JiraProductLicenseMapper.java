/*
 * Copies a JiraProductLicense's applications, type, dates and subscription, evaluation and expiry
 * flags onto a new UnifiedLicenseInfo. Fields it does not set keep whatever defaults
 * UnifiedLicenseInfo gives them.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.jira.license.JiraProductLicense;

public class JiraProductLicenseMapper {

    /**
     * Static and stateless, it returns a fresh object on each call. The license type is stored
     * through toString, so a null type throws NullPointerException.
     */
    public static UnifiedLicenseInfo mapToUnifiedLicenseInfo(JiraProductLicense jiraProductLicense) {
        UnifiedLicenseInfo unifiedLicenseInfo = new UnifiedLicenseInfo();
        unifiedLicenseInfo.setLicensedApplications(jiraProductLicense.getApplications());
        unifiedLicenseInfo.setLicenseType(jiraProductLicense.getLicenseType().toString());
        unifiedLicenseInfo.setCreationDate(jiraProductLicense.getCreationDate());
        unifiedLicenseInfo.setPurchaseDate(jiraProductLicense.getPurchaseDate());
        unifiedLicenseInfo.setExpiryDate(jiraProductLicense.getExpiryDate());
        unifiedLicenseInfo.setMaintenanceExpiryDate(jiraProductLicense.getMaintenanceExpiryDate());
        unifiedLicenseInfo.setSubscription(jiraProductLicense.isSubscription());
        unifiedLicenseInfo.setEvaluation(jiraProductLicense.isEvaluation());
        unifiedLicenseInfo.setExpired(jiraProductLicense.isExpired());
        return unifiedLicenseInfo;
    }

}
