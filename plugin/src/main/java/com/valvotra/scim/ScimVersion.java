package com.valvotra.scim;

/**
 * The SCIM protocol versions served. The path value is the URL segment after the tenant id, as
 * in {@code .../scim/<tenantId>/v2/Users}.
 */
public enum ScimVersion {
    V1_1("v1"),
    V2_0("v2");

    private final String pathValue;

    ScimVersion(String pathValue) {
        this.pathValue = pathValue;
    }

    public String pathValue() {
        return pathValue;
    }

    /**
     * The version whose path value is the segment, or null.
     */
    public static ScimVersion fromPathValue(String segment) {
        for (ScimVersion v : values()) {
            if (v.pathValue.equalsIgnoreCase(segment)) {
                return v;
            }
        }
        return null;
    }
}
