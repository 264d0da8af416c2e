/*
 * Finds the host's active LDAP-backed user directories and probes each one's LDAP root entry to
 * tell which are Active Directory domains. getActiveMsAdDirectories drives the flow.
 * getActiveLdapDirectories selects the directories. getDomainDirectory opens a JNDI connection
 * from the environment built by getEnvForDirectory and getLdapEnv, reads defaultNamingContext and
 * forestfunctionality, and wraps them in a DomainDirectory. Each probe opens and closes its own
 * connection.
 */
package org.obredor.atlaskerb.kerberos;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.DomainDirectory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AtlDirectoryManager {

  private final Logger log = LoggerFactory.getLogger(getClass());
  private final HostApp hostApp;

  @Inject
  public AtlDirectoryManager(HostAppFactory hostAppFactory) {
    this.hostApp = hostAppFactory.getInstance();
  }

  public List<Directory> getActiveLdapDirectories() {
    List<Directory> dirs = new ArrayList<>();
    for (Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
      // Only active directories of type CONNECTOR or DELEGATING are kept, and every other type is
      // skipped.
      if (directory.isActive() && (directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING)) {
        dirs.add(directory);
      }
    }
    return dirs;
  }

  public List<DomainDirectory> getActiveMsAdDirectories() {
    List<DomainDirectory> result = new ArrayList<>();
    for (Directory directory : getActiveLdapDirectories()) {
      // A directory that cannot be probed is left out instead of failing the whole list. A
      // NamingException is dropped without logging, while runtime errors, such as a blank LDAP URL
      // or a failed close, are logged as warnings.
      try {
        DomainDirectory domainDirectory = getDomainDirectory(directory);
        if (domainDirectory.isActiveDirectory()) {
          result.add(domainDirectory);
        }
      } catch (NamingException e) {
        // Ignore
      } catch (RuntimeException r) {
        log.warn(r.toString());
      }
    }
    return result;
  }

  public DomainDirectory getDomainDirectory(Directory directory) throws NamingException {
    DirContext context = null;
    try {
      Hashtable<String, String> env = getEnvForDirectory(directory);
      context = new InitialDirContext(env);

      SearchControls sc = new SearchControls();
      // An empty base name with OBJECT_SCOPE reads only the server's root entry, and next() takes
      // that single result.
      sc.setSearchScope(SearchControls.OBJECT_SCOPE);

      SearchResult rs = context.search("", "(objectClass=*)", sc).next();
      Attributes rootAttrs = rs.getAttributes();
      Attribute defaultNamingContext = rootAttrs.get("defaultNamingContext");
      Attribute forestfunctionality = rootAttrs.get("forestfunctionality");
      // When an attribute is absent, null is passed in its place; otherwise only the first value
      // of each attribute is used.
      return new DomainDirectory(directory, defaultNamingContext == null ? null : defaultNamingContext.get().toString(),
          forestfunctionality == null ? null : forestfunctionality.get().toString());
    } finally {
      // The connection is closed even when the search fails. A close failure is rethrown
      // unchecked, and if the search had already thrown, this exception replaces that one.
      if (context != null) {
        try {
          context.close();
        } catch (NamingException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  public Hashtable<String, String> getEnvForDirectory(Directory directory) {
    Map<String, String> attributes = directory.getAttributes();
    String ldapUrl = attributes.get("ldap.url");
    String ldapUserDn = attributes.get("ldap.userdn");
    // The stored ldap.password and the ksso.ldapPassword attribute are both passed to HostApp,
    // whose return value is used as the bind password.
    String ldapPassword = hostApp.optionallyDecryptLdapPassword(attributes.get("ldap.password"), directory.getAttributes().get("ksso.ldapPassword"));
    return getLdapEnv(ldapUrl, ldapUserDn, ldapPassword);
  }

  public Hashtable<String, String> getLdapEnv(String ldapUrl, String ldapUserDn, String ldapPassword) {
    // A blank or null URL fails at once with IllegalArgumentException, before any environment is
    // built.
    if (StringUtils.isBlank(ldapUrl)) {
      throw new IllegalArgumentException("LDAP URL must be non empty.");
    }

    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, ldapUrl);
    // These JNDI LDAP provider timeouts are in milliseconds: 5 seconds to connect and 15 seconds
    // to wait for a read.
    env.put("com.sun.jndi.ldap.connect.timeout", "5000");
    env.put("com.sun.jndi.ldap.read.timeout", "15000");

    // The user DN and password are trimmed, and null or blank values become an empty string,
    // because Hashtable.put rejects null values.
    env.put(Context.SECURITY_PRINCIPAL, StringUtils.defaultIfBlank(StringUtils.trim(ldapUserDn), ""));
    env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultIfBlank(StringUtils.trim(ldapPassword), ""));
    return env;
  }
}
