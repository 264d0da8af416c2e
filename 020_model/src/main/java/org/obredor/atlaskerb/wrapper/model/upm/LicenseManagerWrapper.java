/*
 * Wraps the plugin license manager and adds an optional day count until expiry, a flag for whether
 * a license is defined, and a JSON form.
 */
package org.obredor.atlaskerb.wrapper.model.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;

import io.vavr.control.Option;

import org.json.JSONObject;

public interface LicenseManagerWrapper {

    PluginLicenseManager getLicenseManager();

    Option<Long> howManyDaysUntilKssoLicenseExpiry();

    boolean isLicenseDefined();

    JSONObject asJson();

}
