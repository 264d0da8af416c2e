package org.obredor.atlaskerb.wrapper.model.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;

import org.json.JSONObject;

/**
 * Abstraction layer that is supposed to hide certain UPM license details that can change between versions.
 */
public interface LicenseManagerWrapperAPI {
    /**
     * Returns the raw UPM manager; code using it bypasses this abstraction layer.
     */
    PluginLicenseManager getLicenseManager();

    boolean isLicenseDefined();

    JSONObject asJson();
}
