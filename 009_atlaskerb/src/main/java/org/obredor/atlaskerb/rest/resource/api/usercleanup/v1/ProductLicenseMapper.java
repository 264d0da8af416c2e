/*
 * Fills a new UnifiedLicenseInfo from a generic ProductLicense by copying its identity, date,
 * grace-period, maintenance, user-limit and feature values one setter at a time. The target is the
 * same type that JiraProductLicenseMapper fills, but far more of its fields are set here.
 */
package org.obredor.atlaskerb.rest.resource.api.usercleanup.v1;

import com.atlassian.extras.api.ProductLicense;

public class ProductLicenseMapper {

    /**
     * Static and stateless, it returns a fresh object on each call. The input must be non-null,
     * because its first getter is called at once.
     */
    public static UnifiedLicenseInfo mapToUnifiedLicenseInfo(ProductLicense productLicense) {
        UnifiedLicenseInfo unifiedLicenseInfo = new UnifiedLicenseInfo();
        unifiedLicenseInfo.setLicenseVersion(productLicense.getLicenseVersion());
        unifiedLicenseInfo.setDescription(productLicense.getDescription());
        unifiedLicenseInfo.setProduct(productLicense.getProduct());
        unifiedLicenseInfo.setServerId(productLicense.getServerId());
        unifiedLicenseInfo.setPartner(productLicense.getPartner());
        unifiedLicenseInfo.setOrganisation(productLicense.getOrganisation());
        unifiedLicenseInfo.setCreationDate(productLicense.getCreationDate());
        unifiedLicenseInfo.setPurchaseDate(productLicense.getPurchaseDate());
        unifiedLicenseInfo.setExpiryDate(productLicense.getExpiryDate());
        // Day counts come from the license as the getter reports them at mapping time; nothing is
        // recalculated from the copied dates.
        unifiedLicenseInfo.setNumberOfDaysBeforeExpiry(productLicense.getNumberOfDaysBeforeExpiry());
        unifiedLicenseInfo.setExpired(productLicense.isExpired());
        unifiedLicenseInfo.setGracePeriodEndDate(productLicense.getGracePeriodEndDate());
        unifiedLicenseInfo.setNumberOfDaysBeforeGracePeriodExpiry(productLicense.getNumberOfDaysBeforeGracePeriodExpiry());
        unifiedLicenseInfo.setWithinGracePeriod(productLicense.isWithinGracePeriod());
        unifiedLicenseInfo.setGracePeriodExpired(productLicense.isGracePeriodExpired());
        unifiedLicenseInfo.setSupportEntitlementNumber(productLicense.getSupportEntitlementNumber());
        unifiedLicenseInfo.setMaintenanceExpiryDate(productLicense.getMaintenanceExpiryDate());
        unifiedLicenseInfo.setNumberOfDaysBeforeMaintenanceExpiry(productLicense.getNumberOfDaysBeforeMaintenanceExpiry());
        unifiedLicenseInfo.setMaintenanceExpired(productLicense.isMaintenanceExpired());
        unifiedLicenseInfo.setMaximumNumberOfUsers(productLicense.getMaximumNumberOfUsers());
        // Both the maximum user count and the unlimited flag are copied, so either can be read
        // from the result.
        unifiedLicenseInfo.setUnlimitedNumberOfUsers(productLicense.isUnlimitedNumberOfUsers());
        unifiedLicenseInfo.setEvaluation(productLicense.isEvaluation());
        unifiedLicenseInfo.setSubscription(productLicense.isSubscription());
        unifiedLicenseInfo.setClusteringEnabled(productLicense.isClusteringEnabled());
        // This runs last. If the license type is null, toString throws after every other field is
        // set, and the exception leaves the half-filled object unreturned.
        unifiedLicenseInfo.setLicenseType(productLicense.getLicenseType().toString());
        return unifiedLicenseInfo;
    }

}
