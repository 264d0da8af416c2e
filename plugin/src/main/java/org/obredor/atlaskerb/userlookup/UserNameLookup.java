/*
 * Resolves an application username from an LDAP directory, given a Kerberos principal, a
 * userPrincipalName or any attribute value. Each public entry point feeds lookupUsername, which
 * reads connection settings from the injected map, binds with a service account and searches the
 * subtree under the user base for entries whose search attribute equals the value. It returns the
 * configured username attribute of the first entry that has one. A missing setting, a realm
 * mismatch, no match or any failure yields null rather than an exception, and a context that was
 * opened is closed afterwards.
 */
package org.obredor.atlaskerb.userlookup;

import io.vavr.control.Try;

import jakarta.annotation.Nullable;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.security.LdapSecurity;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNameLookup {

    private static final Logger log = LoggerFactory.getLogger(UserNameLookup.class);
    private final Map<String, String> attributes;
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    /**
     * Key of a second password setting that goes to the host application with ldap.password when
     * the bind password is resolved.
     */
    public static final String KSSO_LDAP_PASSWORD = "ksso.ldapPassword";

    /**
     * The map is kept by reference and read on every lookup, so settings are not checked here.
     */
    public UserNameLookup(Map<String, String> attributes, HostApp hostApp, KerbConfManager kerbConfManager) {
        this.attributes=attributes;
        this.hostApp = hostApp;
        this.kerbConfManager = kerbConfManager;
    }

    @Nullable
    public String lookupUserNameFromSamAccountNameAtRealm(String principalName) {
        String username = principalName.substring(0, principalName.lastIndexOf("@"));
        String realm = principalName.substring(principalName.lastIndexOf("@")+1);

        return lookupUsername("samAccountName", username, realm);
    }

    @Nullable
    public String lookupUserNameFromUserPrincipalName(String value) {
        // A null realm skips the realm check, so any matching entry under the search base is
        // accepted.
        return lookupUsername("userPrincipalName", value, null);
    }

    @Nullable
    public String lookupUserNameFromAttribute(String attributeName, String value) {
        return lookupUsername(attributeName, value, null);
    }

    @Nullable
    private String lookupUsername(String searchAttribute, String searchValue, @Nullable String realm) {

        String ldapUrl = attributes.get("ldap.url");
        String ldapUserDn = attributes.get("ldap.userdn");
        String ldapPassword = hostApp.optionallyDecryptLdapPassword(attributes.get("ldap.password"), attributes.get(KSSO_LDAP_PASSWORD));
        String ldapBaseDn = attributes.get("ldap.basedn");
        String ldapUserBaseDn = attributes.get("ldap.user.dn");
        String ldapUserNameAttribute = attributes.get("ldap.user.username");
        String ldapFollowReferral = attributes.get("ldap.referral");



        // Only these four settings are required; the user base and username attribute may be
        // absent.
        if (ldapUrl == null || ldapUserDn == null || ldapPassword == null || ldapBaseDn == null) {
            return null;
        }
        // With ldap.user.dn "ou=Users" and base "dc=corp,dc=com" the search base is
        // "ou=Users,dc=corp,dc=com"; a blank user base searches from the base DN alone.
        String searchBase = StringUtils.isNotBlank(ldapUserBaseDn) ? String.format("%s,%s", ldapUserBaseDn, ldapBaseDn) : ldapBaseDn;
        LdapSecurity.escapeDistinguishedNameValues(searchBase);

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_PRINCIPAL, ldapUserDn);
        env.put(Context.SECURITY_CREDENTIALS, ldapPassword);

        // Only the exact lowercase string "true" enables following referrals; any other value
        // leaves the JNDI default.
        if ("true".equals(ldapFollowReferral)) {
            env.put(Context.REFERRAL, "follow");
        }
        String logDetails =  "searchAttribute='" + searchAttribute + "', searchValue='" + searchValue + "', domainDn='" + realm + "'";



        // Only the samAccountName path passes a realm; a mismatch returns before any connection is
        // opened.
        if (StringUtils.isNotBlank(realm) && !UserLookupService.isRealmMatchesLdapName(realm, ldapBaseDn, searchBase)) {
            log.debug("Skipping lookup for '{}': Doesn't match KrbTicket domain/dn '{}'", ldapBaseDn, realm);
            return null;
        }


        SearchControls ldapSearchControls = new SearchControls();
        ldapSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ldapSearchControls.setReturningAttributes(new String[]{searchAttribute, ldapUserNameAttribute});

        // Wrapping the bind in Try turns a connection or authentication failure into a failed Try
        // instead of a thrown exception.
        Try<DirContext> maybeContext = Try.of(() -> createContext(env));

        // A NamingException is logged at warn, and the second onFailure has no type filter, so
        // every failure, that one included, is also logged at debug. A search that succeeds but
        // finds nothing returns null without logging.
        return maybeContext
                .flatMapTry(context -> {
                    // With encoding on, encodeFilter fills the {0} and {1} placeholders; with it
                    // off, both values go into the filter text as given.
                    if (kerbConfManager.isLdapFilterEncoding()){
                        log.debug("Running LDAP lookupUsername WITH filter encoding");
                        return LdapSecurity
                                .encodeFilter("({0}={1})", searchAttribute, searchValue)
                                .mapTry(encodedFilter -> context.search(searchBase, encodedFilter, ldapSearchControls));
                    }else {
                        log.debug("Filter encoding turned off. Running LDAP lookupUsername WITHOUT filter encoding");
                        return Try.of(() -> context.search(searchBase, String.format("(%s=%s)", searchAttribute, searchValue), ldapSearchControls));
                    }
                })
                .mapTry(answer -> fetchAttributeFromLdapSearchResult(ldapUserNameAttribute, answer))
                .onFailure(NamingException.class, e -> SanitizedLogStatement.of(logDetails)
                        .andThenLog(details ->
                                log.warn("NamingException during user lookup, using search params {}",details, e)))
                .onFailure(e -> SanitizedLogStatement.of(logDetails)
                        .andThenLog(details ->
                                log.debug("No user found, using search params " +
                                        details, e)))
                .andFinallyTry(() -> maybeContext.andThenTry(Context::close))
                .getOrNull();


    }

    /**
     * Entries are read in the order the server returns them; entries without the attribute, or
     * with an empty one, are skipped. The first value is cast to String, and null means no entry
     * qualified.
     */
    private String fetchAttributeFromLdapSearchResult(String ldapUsernameAttribute, NamingEnumeration<SearchResult> answer) throws NamingException {
        while (answer.hasMoreElements()) {
            SearchResult next = answer.next();
            Attribute userNameAttr = next.getAttributes().get(ldapUsernameAttribute);
            if (userNameAttr != null && userNameAttr.size() > 0 ) {
                // Closed here, as a search read to its end closes itself.
                answer.close();
                return (String) userNameAttr.get(0);
            }
        }
        return null;
    }


    /**
     * Kept as a separate package-private method so a subclass in the same package can supply the
     * context.
     */
    DirContext createContext(Hashtable<String, String> env) throws NamingException {
        return new InitialDirContext(env);
    }
}
