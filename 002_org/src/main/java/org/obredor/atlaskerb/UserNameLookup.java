/*
 * Finds a user name in an LDAP directory by searching for an entry whose given attribute equals a
 * value and returning that entry's configured user-name attribute. The three lookup entry points
 * all funnel into lookupUserName. lookupUserName re-reads the connection settings from the
 * attribute map on every call, connects, optionally checks the realm, runs a subtree search and
 * closes everything in a finally block. Every failure path returns null rather than throwing:
 * missing settings, realm mismatch, no match or a NamingException. Context creation sits in its
 * own package-visible method so it can be replaced.
 */
package org.obredor.atlaskerb;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up user names in an LDAP server, using the identity from the Kerberos ticket.
 * The LDAP configuration is read from the given attribute map.
 */
public class UserNameLookup {

    private static final Logger log = LoggerFactory.getLogger(UserNameLookup.class);


    private final Map<String, String> attributes;
    private final HostApp hostApp;

    public UserNameLookup(Map<String, String> attributes, HostApp hostApp) {
        this.attributes = attributes;
        this.hostApp = hostApp;
    }


    String lookupUserNameFromSamAccountNameAtRealm(String principalName) {
        String username = principalName.substring(0, principalName.lastIndexOf("@"));
        String realm = principalName.substring(principalName.lastIndexOf("@") + 1);
        return lookupUserName("samAccountName", username, realm);
    }

    String lookupUserNameFromUserPrincipalName(String value) {
        return lookupUserName("userPrincipalName", value, null);
    }

    public String lookupUserNameFromAttribute(String attributeName, String value) {
        return lookupUserName(attributeName, value, null);
    }

    private String lookupUserName(String searchAttribute, String searchValue, String realm) {
        final String ldapUrl = attributes.get("ldap.url");
        final String ldapUserDn = attributes.get("ldap.userdn");
        // The stored password passes through the host application before use, so it may be held in
        // encrypted form.
        final String ldapPassword = hostApp.optionallyDecryptLdapPassword(attributes.get("ldap.password"));
        final String ldapBaseDn = attributes.get("ldap.basedn");
        final String ldapUserBaseDn = attributes.get("ldap.user.dn");
        final String ldapUserNameAttribute = attributes.get("ldap.user.username");
        final String ldapFollowReferral = attributes.get("ldap.referral");

		// check ldap config
		if (ldapUrl == null || ldapUserDn == null || ldapPassword == null || ldapBaseDn == null) {
			// Only these four settings are required; the user base DN, the name attribute and the
			// referral flag may be absent.
			return null;
		}

        String searchBase = ldapBaseDn;

        if (ldapUserBaseDn != null && !ldapUserBaseDn.trim().isEmpty()) {
            // With "ou=users" and base "dc=ex,dc=org" the search starts at
            // "ou=users,dc=ex,dc=org"; a blank user DN falls back to the base DN alone.
            searchBase = ldapUserBaseDn + "," + ldapBaseDn;
        }

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_PRINCIPAL, ldapUserDn);
        env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        // Only the exact lowercase string "true" turns on referral following.
        if ("true".equals(ldapFollowReferral)) {
            env.put(Context.REFERRAL, "follow");
        }

		// do lookup
        DirContext context = null;
        NamingEnumeration<SearchResult> answer = null;

        final String logDetails = "searchAttribute='" + searchAttribute + "', searchValue='" + searchValue + "', domainDn='" + realm + "'";

		try {
			// connect to ldap server using specified configuration
			context = createContext(env);

            // A realm is passed only by the samAccountName path, so only that path is checked
            // against the base DN and search base. The check runs after connecting, and the
            // finally block still closes the context.
            if (StringUtils.isNotBlank(realm) && !UserLookupService.isRealmMatchesLdapName(realm, ldapBaseDn, searchBase)) {
                log.debug("Skipping lookup for '{}': Doesn't match KrbTicket domain/dn '{}'", ldapBaseDn, realm);
                return null;
            }

			// search for given attribute value
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[]{searchAttribute, ldapUserNameAttribute});
            // The value goes in through the {0} argument so JNDI escapes it for the filter,
            // whereas the attribute name is inserted as is; a null value becomes the text "null".
            answer = context.search(searchBase, "(" + searchAttribute + "={0})", new Object[]{String.valueOf(searchValue)}, sc);

			// process search results
			while (answer.hasMoreElements()) {
                SearchResult next = answer.next();
				Attributes attrs = next.getAttributes();
				Attribute accountNameAttribute = attrs.get(ldapUserNameAttribute);
				
				// Entries lacking the name attribute are skipped; the first entry that has one
				// wins, and only its first value is returned.
				if (accountNameAttribute != null && accountNameAttribute.size() > 0) {
					return (String) accountNameAttribute.get(0);
				}
			}

            log.debug("No user found, using search params {}", logDetails);
            return null;
        } catch (NamingException e) {
			// The exception is logged and control falls through to the final return null.
			log.warn("NamingException during user lookup, using search params {}", logDetails, e);
		} finally {
			if (answer != null)
				try {
					answer.close();
				} catch (NamingException e) {
					// ignore
				}
			// close context
			if (context != null)
				try {
					context.close();
				} catch (NamingException e) {
					// ignore
				}
		}
		
		return null;
	}

    /**
     * This is a package-visible hook, so a different DirContext can be supplied without a live
     * server.
     */
    DirContext createContext(Hashtable<String, String> env) throws NamingException {
        return new InitialDirContext(env);
    }
}
