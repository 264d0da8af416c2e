/*
 * Decides whether a remote address may pass, using an unblocked list, a blocked list and a
 * restriction type. InheritingFilter adds a parent filter that takes over when its own type is
 * UNRESTRICTED.
 */
package org.obredor.atlaskerb;

import org.obredor.atlaskerb.utils.InternetAddressUtils;

public class IpRestrictionFilter {
    private final String[] unblockedlist;
    private final String[] blockedlist;
    final KerbConfManager.IpRestrictionType restrictionType;

    IpRestrictionFilter(String[] unblockedlist, String[] blockedlist, KerbConfManager.IpRestrictionType restrictionType) {
        this.unblockedlist = unblockedlist;
        this.blockedlist = blockedlist;
        this.restrictionType = restrictionType;
    }

    /**
     * For an address in both lists, OPEN returns true because unblocked overrides blocked, and
     * STRICT returns false because blocked wins. An address in neither list passes under OPEN and
     * fails under STRICT.
     */
    public boolean isRemoteAddressEnabled(String remoteAddr) {
        if(restrictionType == KerbConfManager.IpRestrictionType.UNRESTRICTED){
            return true;
        }

        boolean unblocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, unblockedlist);
        boolean blocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, blockedlist);

        if(restrictionType == KerbConfManager.IpRestrictionType.OPEN){
            return !blocked || unblocked;
        }
        else if(restrictionType == KerbConfManager.IpRestrictionType.STRICT){
            return unblocked && !blocked;
        }
        // Any other type falls through to here and admits the address.
        return true;
    }

    public static class InheritingFilter extends IpRestrictionFilter {
        private final IpRestrictionFilter parentFilter;

        public InheritingFilter(String[] unblockedlist, String[] blockedlist, KerbConfManager.IpRestrictionType restrictionType, IpRestrictionFilter parentFilter) {
            super(unblockedlist, blockedlist, restrictionType);
            this.parentFilter = parentFilter;
        }

        @Override
        public boolean isRemoteAddressEnabled(String remoteAddr) {
            // This check comes before delegating to super, because super's own UNRESTRICTED branch
            // would return true without consulting the parent.
            if(restrictionType == KerbConfManager.IpRestrictionType.UNRESTRICTED){
                return parentFilter.isRemoteAddressEnabled(remoteAddr);
            }

            return super.isRemoteAddressEnabled(remoteAddr);
        }
    }
}
