/*
 * Holds, as a mutable bean, what an LDAP search found about one account, for the diagnostics pages
 * to read back. Searching code fills it through setters and add methods. The derived queries
 * isEncryptionTypeSupported and getStrongestEncryptionType read supportedEnctypeDefault before
 * supportedEncryptionTypes, so the default flag outweighs whatever the list holds. Each collection
 * is created once and returned as the live instance, so a caller that modifies a returned
 * collection changes this result.
 */
package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;

/**
 * What an LDAP search found about one account (service account or domain controller): its names,
 * SPNs, supported encryption types, key version and account flags.
 */
public class LdapTestResult {
    /**
     * Null until setDn is called. When this result describes a read-only domain controller, its dn
     * is the key that other results use in passwordReplicationDenied.
     */
    private String dn;
    private String servicePrincipalUsername;
    private String userPrincipalName;
    private String servicePrincipalName;
    private boolean supportedEnctypeDefault;
    /**
     * Filled by callers through the returned list. The two queries below ignore it while
     * supportedEnctypeDefault is true.
     */
    private final List<EncryptionType> supportedEncryptionTypes = new ArrayList<>();
    /**
     * Insertion-ordered, and adding the same alias twice keeps one entry.
     */
    private final Set<String> servicePrincipalAliases = new LinkedHashSet<>();
    /**
     * Keyed by attribute name. A later addAttribute with the same name replaces the earlier value,
     * and iteration order is not defined.
     */
    private final Map<String, Attribute> additionalAttributes = new HashMap<>();
    private final Set<String> unreadableAttributes = new LinkedHashSet<>();
    /**
     * Insertion-ordered by controller DN. Recording the same controller again overwrites its flag
     * but keeps its first position.
     */
    private final Map<String, Boolean> passwordReplicationDenied = new LinkedHashMap<>();
    /**
     * 0 until setLdapKeyVersionNumber is called.
     */
    private int ldapKeyVersionNumber;
    /**
     * This and the other account flags stay false unless their setter sets them.
     */
    private boolean accountDisabled;
    private boolean accountPasswordNeverExpires;
    private boolean accountPasswordHasExpired;
    private boolean accountDesOnly;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    /**
     * The sAMAccountName.
     */
    public String getServicePrincipalUsername() {
        return servicePrincipalUsername;
    }

    public void setServicePrincipalUsername(String servicePrincipalUsername) {
        this.servicePrincipalUsername = servicePrincipalUsername;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    /**
     * The SPN that was searched for; the account's other SPNs are its aliases.
     */
    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    public void setServicePrincipalName(String servicePrincipalName) {
        this.servicePrincipalName = servicePrincipalName;
    }

    /**
     * True when msDS-SupportedEncryptionTypes is absent or 0, so the domain defaults apply; every
     * known type then counts as supported.
     */
    public boolean isSupportedEnctypeDefault() {
        return supportedEnctypeDefault;
    }

    public void setSupportedEnctypeDefault(boolean supportedEnctypeDefault) {
        this.supportedEnctypeDefault = supportedEnctypeDefault;
    }

    public List<EncryptionType> getSupportedEncryptionTypes() {
        return supportedEncryptionTypes;
    }

    /**
     * By name or ktpass name, ignoring case, e.g. "AES256-SHA1".
     */
    public boolean isEncryptionTypeSupported(String name) {
        if (supportedEnctypeDefault) {
            return true;
        }
        for (EncryptionType type : supportedEncryptionTypes) {
            // Each type matches on either of its two names. A null name never matches, because
            // equalsIgnoreCase(null) returns false.
            if (type.getName().equalsIgnoreCase(name) || type.getKtpassName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The supported type with the highest mask bit (AES 256 over AES 128 over RC4 over DES); AES
     * 256 under the domain defaults; null when none is known.
     */
    public org.obredor.atlaskerb.kerberos.keytab.EncryptionType getStrongestEncryptionType() {
        // Returns before the list is read, so entries in the list have no effect here.
        if (supportedEnctypeDefault) {
            return org.obredor.atlaskerb.kerberos.keytab.EncryptionType.byEncType(18);
        }
        EncryptionType strongest = null;
        for (EncryptionType type : supportedEncryptionTypes) {
            // The strict greater-than keeps the first of types with equal masks. For example, with
            // masks 4, 16 and 8 in that order, 4 is taken, 16 replaces it, and 8 does not.
            if (strongest == null || type.getMask() > strongest.getMask()) {
                strongest = type;
            }
        }
        // Converts from this package's EncryptionType to the keytab EncryptionType by its numeric
        // enctype. An empty list with no default gives null.
        return strongest == null ? null : org.obredor.atlaskerb.kerberos.keytab.EncryptionType.byEncType(strongest.getEnctype());
    }

    public Set<String> getServicePrincipalAliases() {
        return servicePrincipalAliases;
    }

    public void addServicePrincipalAlias(String alias) {
        servicePrincipalAliases.add(alias);
    }

    public void addAttribute(String name, Attribute attribute) {
        additionalAttributes.put(name, attribute);
    }

    public Map<String, Attribute> getAdditionalAttributes() {
        return additionalAttributes;
    }

    public int getLdapKeyVersionNumber() {
        return ldapKeyVersionNumber;
    }

    public void setLdapKeyVersionNumber(int ldapKeyVersionNumber) {
        this.ldapKeyVersionNumber = ldapKeyVersionNumber;
    }

    public void addUnreadableAttribute(String name) {
        unreadableAttributes.add(name);
    }

    public Set<String> getUnreadableAttributes() {
        return unreadableAttributes;
    }

    /**
     * Records whether a read-only domain controller may not (true) or may (false) cache this
     * account's password.
     */
    public void passwordReplicatonDenied(LdapTestResult readOnlyDomainController, boolean denied) {
        // Reads the controller result's dn at call time, so that dn must be set first. A null dn
        // becomes a null key, which the LinkedHashMap accepts.
        passwordReplicationDenied.put(readOnlyDomainController.getDn(), denied);
    }

    /**
     * Controller DN to "denied".
     */
    public Map<String, Boolean> getPasswordReplicationDenied() {
        return passwordReplicationDenied;
    }

    public boolean isAccountDisabled() {
        return accountDisabled;
    }

    public void setAccountDisabled(boolean accountDisabled) {
        this.accountDisabled = accountDisabled;
    }

    public boolean isAccountPasswordNeverExpires() {
        return accountPasswordNeverExpires;
    }

    public void setAccountPasswordNeverExpires(boolean accountPasswordNeverExpires) {
        this.accountPasswordNeverExpires = accountPasswordNeverExpires;
    }

    public boolean isAccountPasswordHasExpired() {
        return accountPasswordHasExpired;
    }

    public void setAccountPasswordHasExpired(boolean accountPasswordHasExpired) {
        this.accountPasswordHasExpired = accountPasswordHasExpired;
    }

    public boolean isAccountDesOnly() {
        return accountDesOnly;
    }

    public void setAccountDesOnly(boolean accountDesOnly) {
        this.accountDesOnly = accountDesOnly;
    }
}
