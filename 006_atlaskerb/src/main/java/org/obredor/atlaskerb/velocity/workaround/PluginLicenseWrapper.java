/*
 * Exposes a plugin license from the Atlassian Universal Plugin Manager API through a plain class.
 * Almost every method forwards unchanged to the wrapped PluginLicense. Three methods reshape the
 * license's Option values into plain results: the user limit, the error name and whether an error
 * exists. Callers should check isLicenseErrorDefined before getErrorName, since the name is read
 * straight out of the error option.
 */
package org.obredor.atlaskerb.velocity.workaround;

import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.Partner;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseWrapper {

    /**
     * Set only by the constructor and used by every method, so a null license makes each call fail
     * with a NullPointerException.
     */
    PluginLicense pluginLicense;

    public PluginLicenseWrapper(PluginLicense pluginLicense) {
        this.pluginLicense = pluginLicense;
    }


    public boolean isEmbeddedWithinHostLicense() {
        return pluginLicense.isEmbeddedWithinHostLicense();
    }

    public Option<LicenseError> getError() {
        return pluginLicense.getError();
    }

    public Organization getOrganization() {
        return pluginLicense.getOrganization();
    }

    public boolean isValid() {
        return pluginLicense.isValid();
    }

    public LicenseType getLicenseType() {
        return pluginLicense.getLicenseType();
    }

    public boolean isActive() {
        return pluginLicense.isActive();
    }

    public Option<Partner> getPartner() {
        return pluginLicense.getPartner();
    }

    public boolean isAutoRenewal() {
        return pluginLicense.isAutoRenewal();
    }

    public boolean isEvaluation() {
        return pluginLicense.isEvaluation();
    }

    public boolean isMaintenanceExpired() {
        return pluginLicense.isMaintenanceExpired();
    }

    public boolean isSubscription() {
        return pluginLicense.isSubscription();
    }

    public boolean isUnlimitedEdition() {
        return pluginLicense.isUnlimitedEdition();
    }

    public Iterable<Contact> getContacts() {
        return pluginLicense.getContacts();
    }

    public String getDescription() {
        return pluginLicense.getDescription();
    }

    public Option<Integer> getEdition() {
        return pluginLicense.getEdition();
    }

    public Option<Integer> getLicenseVersion() {
        return pluginLicense.getLicenseVersion();
    }

    public String getPluginKey() {
        return pluginLicense.getPluginKey();
    }

    public String getPluginName() {
        return pluginLicense.getPluginName();
    }

    public String getRawLicense() {
        return pluginLicense.getRawLicense();
    }

    public String getServerId() {
        return pluginLicense.getServerId();
    }

    public Option<String> getSupportEntitlementNumber() {
        return pluginLicense.getSupportEntitlementNumber();
    }

    /**
     * Unwraps the user-limit option with get() instead of passing it through. The method relies on
     * a limit being present on the license.
     */
    public Integer getMaximumNumberOfUsers() {
        return pluginLicense.getMaximumNumberOfUsers().get();
    }

    /**
     * Reads the error option with get() and returns the enum constant's name, so it depends on
     * isLicenseErrorDefined having returned true.
     */
    public String getErrorName() {
        return pluginLicense.getError().get().name();
    }

    /**
     * Reports whether the license carries an error. It acts as the guard for getErrorName.
     */
    public boolean isLicenseErrorDefined() {
        return pluginLicense.getError().isDefined();
    }
}
