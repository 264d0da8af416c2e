/*
 * Holds one SCIM tenant's settings as final fields: id, name, credentials, auth method, provider
 * kind, two flags and the group protection. A changed protection comes from withGroupProtection as
 * a new instance. asJson produces the DebugInfo view, which includes the protection's own JSON.
 */
package org.obredor.atlaskerb.scim;

import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import org.json.JSONObject;
import org.obredor.atlaskerb.debuginfo.DebugInfo;

/**
 * One SCIM tenant as stored in {@code <home>/scim/<tenantId>.xml}. Immutable.
 */
public class ScimTenantConfig implements DebugInfo {
    private final String tenantId;
    private final String tenantName;
    private final Credentials credentials;
    private final ScimAuthMethod scimAuthMethod;
    private final ScimProviderKind kind;
    private final boolean useCacheFile;
    private final boolean linkUsersOnCreate;
    /**
     * Never null after construction, because the full constructor replaces null with
     * ScimGroupProtection.none().
     */
    private final ScimGroupProtection groupProtection;

    public ScimTenantConfig(String tenantId, String tenantName, Credentials credentials, ScimAuthMethod scimAuthMethod,
                            ScimProviderKind kind, boolean useCacheFile, boolean linkUsersOnCreate) {
        // This seven-argument form is for callers without group protection; it delegates with
        // none(), so nothing is protected and nothing is shadowed.
        this(tenantId, tenantName, credentials, scimAuthMethod, kind, useCacheFile, linkUsersOnCreate, ScimGroupProtection.none());
    }

    public ScimTenantConfig(String tenantId, String tenantName, Credentials credentials, ScimAuthMethod scimAuthMethod,
                            ScimProviderKind kind, boolean useCacheFile, boolean linkUsersOnCreate, ScimGroupProtection groupProtection) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        this.credentials = credentials;
        this.scimAuthMethod = scimAuthMethod;
        this.kind = kind;
        this.useCacheFile = useCacheFile;
        this.linkUsersOnCreate = linkUsersOnCreate;
        // Replacing null here lets asJson and callers use groupProtection without null checks.
        this.groupProtection = groupProtection == null ? ScimGroupProtection.none() : groupProtection;
    }

    public ScimTenantConfig withGroupProtection(ScimGroupProtection protection) {
        // Copies every other field into a new instance and leaves this one unchanged. A null
        // protection again becomes none() through the constructor.
        return new ScimTenantConfig(tenantId, tenantName, credentials, scimAuthMethod, kind, useCacheFile, linkUsersOnCreate, protection);
    }

    public String getTenantId() { return tenantId; }
    public String getTenantName() { return tenantName; }
    public Credentials getCredentials() { return credentials; }
    public ScimAuthMethod getScimAuthMethod() { return scimAuthMethod; }
    public ScimProviderKind getKind() { return kind; }
    public boolean isUseCacheFile() { return useCacheFile; }
    public boolean isLinkUsersOnCreate() { return linkUsersOnCreate; }
    public ScimGroupProtection getGroupProtection() { return groupProtection; }

    /**
     * The credentials are left out.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("tenantId", tenantId);
        json.put("tenantName", tenantName);
        // String.valueOf writes the text "null" when no auth method is set. A null kind on the
        // next line is passed to put as null, and org.json then leaves the key out.
        json.put("authMethod", String.valueOf(scimAuthMethod));
        json.put("kind", kind == null ? null : kind.name());
        json.put("useCacheFile", useCacheFile);
        json.put("linkUsersOnCreate", linkUsersOnCreate);
        // The protection is nested as its own JSON object, built by ScimGroupProtection.asJson.
        json.put("groupProtection", groupProtection.asJson());
        return json;
    }
}
