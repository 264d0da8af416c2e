/*
 * Queries Active Directory over JNDI for accounts by service principal name or account name, for
 * group membership and for read-only domain controllers, and turns each hit into an
 * LdapTestResult. The public methods build a filter, optionally escaping caller values through
 * encode, and pass it to findAccountsByFilter. That method runs a subtree search from the given
 * base and reads a fixed set of account attributes plus any extras. It decodes the
 * userAccountControl, key version and supported encryption type values into fields on the result.
 * The DirContext belongs to the caller and is neither created nor closed here.
 */
package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.springframework.stereotype.Component;

@Component
public class LdapPrincipalSearcher {

    /**
     * Bit masks tested against userAccountControl in inspectUserAccountControl.
     */
    private static final int UF_ACCOUNTDISABLE = 0x2;
    private static final int UF_DONT_EXPIRE_PASSWD = 0x10000;
    private static final int UF_PASSWORD_EXPIRED = 0x800000;
    private static final int UF_USE_DES_KEY_ONLY = 0x200000;

    /**
     * Example: username bob with groups A and B gives
     * (&(samAccountName=bob)(|(memberOf:…:=A)(memberOf:…:=B))). With one group the OR wrapper is
     * dropped. With no groups the clause is empty, so the result is true whenever the account
     * exists. Returns true if at least one entry matches.
     */
    public boolean checkMembership(DirContext context, String defaultNamingContext, String username, Set<String> groups, boolean encodeFilter) throws NamingException {

        StringBuilder groupsFilter = new StringBuilder();
        for(String group : groups) {
            //Use LDAP_MATCHING_RULE_IN_CHAIN to search up group tree
            groupsFilter.append("(memberOf:1.2.840.113556.1.4.1941:=").append(encode(group, encodeFilter)).append(")");
        }
        String groupsClause = groups.size()>1 ? "(|" + groupsFilter.toString() + ")" : groupsFilter.toString();
        List<LdapTestResult> matchedUsers = findAccountsByFilter(context, defaultNamingContext, "(&(samAccountName=" + encode(username, encodeFilter) + ")" + groupsClause  + ")");
        return !matchedUsers.isEmpty();
    }

    public List<LdapTestResult> findReadOnlyDomainControllers(DirContext context, String defaultNamingContext) throws NamingException {
        // Looking the container up first turns a missing container into an empty, immutable list
        // rather than an exception.
        String defaultDomainControllerContext = "OU=Domain Controllers," + defaultNamingContext;

        try {
            context.lookup(defaultDomainControllerContext);
        } catch (NameNotFoundException e) {
            return Collections.emptyList();
        }

        // Returns entries that have msDS-RevealOnDemandGroup set, with both reveal-group
        // attributes attached to each result through addAttribute.
        return findAccountsByFilter(context, defaultDomainControllerContext, "(msDS-RevealOnDemandGroup=*)",
                new String[]{
                        "msDS-RevealOnDemandGroup", "msDS-NeverRevealGroup"
                });
    }


    public List<LdapTestResult> findAccountsForSpn(DirContext context, String defaultNamingContext, String servicePrincipalName, boolean encodeFilter) throws NamingException {
        List<LdapTestResult> accountsByFilter = findAccountsByFilter(context, defaultNamingContext, "(servicePrincipalName=" + encode(servicePrincipalName, encodeFilter) + ")");

        // Remove the SPNs we were looking for from the alias list
        // Also set it as the servicePrincipalName
        for (LdapTestResult result : accountsByFilter) {
            // Removal matches the exact string searched for, so an alias that differs only in
            // letter case stays in the list.
            result.getServicePrincipalAliases().remove(servicePrincipalName);
            result.setServicePrincipalName(servicePrincipalName);
        }

        return accountsByFilter;
    }

    public List<LdapTestResult> findAccountsForAccountName(DirContext context, String defaultNamingContext, String accountName, boolean encodeFilter) throws NamingException {
        return findAccountsByFilter(context, defaultNamingContext, "(samAccountName=" + encode(accountName, encodeFilter) + ")");
    }

    // Filter values are escaped unless filter encoding is turned off in the configuration
    private static String encode(String value, boolean encodeFilter) {
        // With encoding off, the value enters the filter verbatim, so characters such as * or (
        // keep their filter meaning.
        return encodeFilter ? escapeFilterValue(value) : value;
    }

    // Escapes characters with special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // Example: a*(b) becomes a\2a\28b\29. A backslash becomes \5c, a NUL character becomes
        // \00, and every other character is copied unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private List<LdapTestResult> findAccountsByFilter(DirContext context, String defaultNamingContext, String filter) throws NamingException {
        return findAccountsByFilter(context, defaultNamingContext, filter, new String[0]);
    }

    private List<LdapTestResult> findAccountsByFilter(DirContext context, String defaultNamingContext, String filter, String[] additionalAttributes) throws NamingException {
        List<LdapTestResult> results = new ArrayList<LdapTestResult>();

        SearchControls searchControls = new SearchControls();
        // Subtree scope searches the base entry and everything below it.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        List<String> returningAttributes = new ArrayList<String>();

        returningAttributes.addAll(Arrays.asList("sAMAccountName", "msDS-KeyVersionNumber", "userAccountControl", "userPrincipalName",
                "servicePrincipalName", "msDS-SupportedEncryptionTypes"));

        returningAttributes.addAll(Arrays.asList(additionalAttributes));

        searchControls.setReturningAttributes(returningAttributes.toArray(new String[returningAttributes.size()]));

        NamingEnumeration<SearchResult> answer = context.search(defaultNamingContext, filter, searchControls);

        // The known encryption types are fetched once and reused for every entry.
        List<EncryptionType> encryptionTypes = EncryptionType.getKnownEncryptionTypes();

        while (answer.hasMoreElements()) {
            LdapTestResult result = new LdapTestResult();
            SearchResult next = answer.next();
            String nameInNamespace = next.getNameInNamespace();
            result.setDn(nameInNamespace);

            result.setDn(nameInNamespace);
            Attributes attributes = next.getAttributes();
            // sAMAccountName is read without a null check, so every matched entry must return it;
            // the other attributes are optional.
            result.setServicePrincipalUsername(attributes.get("sAMAccountName").get().toString());

            inspectUserAccountControl(result, attributes);

            inspectKeyVersionNumber(result, attributes);

            Attribute userPrincipalName = attributes.get("userPrincipalName");
            if (userPrincipalName != null) {
                result.setUserPrincipalName(userPrincipalName.get().toString());
            }

            Attribute supportedEncryptionTypesAttr = attributes.get("msDS-SupportedEncryptionTypes");
            if (supportedEncryptionTypesAttr != null) {
                // A non-numeric value throws NumberFormatException out of the search. A value of 0
                // marks the account as using default encryption types and adds none. Any other
                // value adds each known type whose mask shares a bit with it.
                int supportedEncryptionTypes = Integer.parseInt((String) supportedEncryptionTypesAttr.get());
                result.setSupportedEnctypeDefault(supportedEncryptionTypes == 0);
                for(EncryptionType encryptionType : encryptionTypes) {
                    if ((supportedEncryptionTypes & encryptionType.getMask()) != 0 ) {
                        result.getSupportedEncryptionTypes().add(encryptionType);
                    }
                }
            } else {
                // All supported
                result.setSupportedEnctypeDefault(true);
            }

            Attribute principalName = attributes.get("servicePrincipalName");

            if (principalName != null) {
                // servicePrincipalName is multi-valued. Every value, including one that was
                // searched for, becomes an alias, which findAccountsForSpn then removes again.
                for (int i = 0; i < principalName.size(); i++) {
                    String name = (principalName.get(i)).toString();
                    result.addServicePrincipalAlias(name);
                }
            }

            for (String additionalAttribute : additionalAttributes) {
                Attribute attribute = attributes.get(additionalAttribute);
                // An extra attribute missing from the entry is stored as null rather than skipped.
                result.addAttribute(additionalAttribute, attribute);
            }

            results.add(result);
        }

        return results;
    }

    /**
     * A missing key version is recorded as unreadable rather than defaulted, so callers can tell
     * absence from a number. A non-numeric value throws NumberFormatException.
     */
    private void inspectKeyVersionNumber(LdapTestResult result, Attributes attributes) throws NamingException {
        Attribute attr = attributes.get("msDS-KeyVersionNumber");
        if (attr != null) {
            result.setLdapKeyVersionNumber(Integer.parseInt((String) attr.get()));
        } else {
            result.addUnreadableAttribute("msDS-KeyVersionNumber");
        }
    }

    private void inspectUserAccountControl(LdapTestResult result, Attributes attributes) throws NamingException {
        Attribute attr = attributes.get("userAccountControl");
        if (attr != null) {
            // Example: 0x10002 sets disabled (bit 0x2) and password-never-expires (bit 0x10000),
            // while the expired and DES-only flags stay false.
            int userAccountControl = Integer.parseInt((String) attr.get());
            result.setAccountDisabled((userAccountControl & UF_ACCOUNTDISABLE) != 0);
            result.setAccountPasswordNeverExpires((userAccountControl & UF_DONT_EXPIRE_PASSWD) != 0);
            result.setAccountPasswordHasExpired((userAccountControl & UF_PASSWORD_EXPIRED) != 0);
            result.setAccountDesOnly((userAccountControl & UF_USE_DES_KEY_ONLY) != 0);
        } else {
            result.addUnreadableAttribute("userAccountControl");
        }
    }

}
