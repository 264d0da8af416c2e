package org.obredor.atlaskerb;

/**
 * Helpers for the LDAP test and setup pages and their templates.
 */
public class LdapTestTool {

    /**
     * AES Kerberos keys need a domain functional level of Windows Server 2008 (3) or later; the
     * rootDSE attribute domainFunctionality holds the level as a number.
     */
    public boolean functionalLevelSupportsAES(String domainFunctionality) {
        try {
            return domainFunctionality != null && Integer.parseInt(domainFunctionality.trim()) >= 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
