/*
 * Checks the address-matching rules on their own, without a host. It tests InternetAddressUtils
 * matching against mixed lists and validating list text, and IpRestrictionFilter.InheritingFilter
 * combining allowed and blocked lists under the STRICT, OPEN and UNRESTRICTED types.
 */
package org.obredor.atlaskerb.kerberos;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.IpRestrictionFilter;
import org.obredor.atlaskerb.KerbConfManager.IpRestrictionType;
import org.obredor.atlaskerb.utils.InternetAddressUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The IP-list rules the restrictions rest on: addresses, CIDR ranges (v4 and v6) and regexes; strict and open lists. */
class IpListMatchingTest {

    @Test
    void matchesAddressesRangesAndRegexes() {
        // One entry of each kind: a single IPv4 address, an IPv4 CIDR range, an IPv6 CIDR range
        // and a regex.
        final String[] list = {"192.168.1.10", "10.0.0.0/8", "2001:db8::/32", "^172\\.16\\."};
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("192.168.1.10", list));
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("192.168.1.11", list));
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("10.200.3.4", list));
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("11.0.0.1", list));
        // 2001:db8:1::5 begins with 2001:0db8, the 32 prefix bits of 2001:db8::/32.
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("2001:db8:1::5", list));
        assertTrue(InternetAddressUtils.isAddressPermissionMatch("172.16.9.9", list));
        // Text that is not an address matches none of the entries, the regex included.
        assertFalse(InternetAddressUtils.isAddressPermissionMatch("not-an-address", list));
        assertTrue(InternetAddressUtils.isValidPermissionList("10.0.0.0/8\n192.168.1.1"));
        // A prefix of 99 is longer than the 32 bits of an IPv4 address, so the list is invalid; a
        // valid list holds one entry per line.
        assertFalse(InternetAddressUtils.isValidPermissionList("10.0.0.0/99"));
    }

    @Test
    void strictAllowsOnlyListedOpenAllowsAllButBlocked() {
        final String[] allowed = {"10.0.0.0/8"};
        final String[] blocked = {"10.9.0.0/16", "192.168.0.0/16"};
        final IpRestrictionFilter global = new IpRestrictionFilter.InheritingFilter(allowed, blocked, IpRestrictionType.STRICT, null);
        assertTrue(global.isRemoteAddressEnabled("10.1.1.1"));
        assertFalse(global.isRemoteAddressEnabled("10.9.1.1"), "blocked inside the allowed range");
        assertFalse(global.isRemoteAddressEnabled("127.0.0.1"));

        final IpRestrictionFilter open = new IpRestrictionFilter.InheritingFilter(allowed, blocked, IpRestrictionType.OPEN, null);
        assertTrue(open.isRemoteAddressEnabled("127.0.0.1"));
        assertFalse(open.isRemoteAddressEnabled("192.168.5.5"));
        // Under OPEN, an address that is in both lists is let through, the reverse of STRICT
        // above.
        assertTrue(open.isRemoteAddressEnabled("10.9.1.1"), "the allowed list overrides a block");

        // With empty lists and the UNRESTRICTED type, the filter defers to the parent filter
        // passed as the last argument.
        final IpRestrictionFilter rest = new IpRestrictionFilter.InheritingFilter(new String[0], new String[0], IpRestrictionType.UNRESTRICTED, global);
        assertFalse(rest.isRemoteAddressEnabled("127.0.0.1"), "unrestricted REST inherits the global rule");
    }
}
