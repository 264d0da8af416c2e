/*
 * Answers the SCIM layer's questions about host groups by reading one tenant's
 * ScimGroupProtection. When admin protection is on, it also consults a supplier of the host's
 * privileged group names. protectionReason says whether a name is protected and why, and
 * shadowName gives the name a shadow group would use.
 */
package org.obredor.atlaskerb.scim;

import com.valvotra.scim.atlassian.repository.ScimGroupPolicy;

import java.util.Set;
import java.util.function.Supplier;

/**
 * The tenant's group protection applied to the host's privileged groups. Names are compared
 * ignoring case.
 */
public class HostScimGroupPolicy implements ScimGroupPolicy {

    private final ScimGroupProtection protection;
    /**
     * The supplier is called only when admin protection is on and the name is not among the extra
     * admin groups, so it reflects the host's current privileged groups.
     */
    private final Supplier<Set<String>> privilegedGroupNames;

    public HostScimGroupPolicy(ScimGroupProtection protection, Supplier<Set<String>> privilegedGroupNames) {
        this.protection = protection;
        this.privilegedGroupNames = privilegedGroupNames;
    }

    @Override
    public String protectionReason(String groupName) {
        // The blocked list is checked first, so a name that is both blocked and an admin group
        // reports "blocked". An unprotected name gives null.
        if (containsIgnoreCase(protection.getBlockedGroups(), groupName)) {
            return "blocked";
        }
        if (protection.isProtectAdminGroups()
                && (containsIgnoreCase(protection.getExtraAdminGroups(), groupName) || containsIgnoreCase(privilegedGroupNames.get(), groupName))) {
            return "admin";
        }
        return null;
    }

    @Override
    public String shadowName(String groupName) {
        // With shadowing on, prefix "scim-" and group "admins" give "scim-admins". The prefix is
        // added whether or not the name is protected.
        return protection.isShadowingEnabled() ? protection.getShadowGroupPrefix() + groupName : null;
    }

    /**
     * Matching ignores case, so "Admins" matches "admins".
     */
    private static boolean containsIgnoreCase(Iterable<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
