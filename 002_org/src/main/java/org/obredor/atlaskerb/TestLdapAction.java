/*
 * Serves an admin-only page that checks how the Kerberos keytab fits with DNS and the LDAP
 * directory, rendering every outcome through the same Velocity template. A GET request fills the
 * model with the keytab, its realms and the active AD directories. When the keytab has entries, it
 * also looks up the Kerberos SRV record for a domain derived from the first keytab realm. A POST
 * request binds to either a configured directory or custom form credentials and reads the root
 * DSE. It then searches for the accounts behind each matching HTTP service principal, checks
 * read-only domain controller replication rules, and stores results or error flags in the shared
 * model map.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.evletor.serberuhs.keytab.KeytabInfo;
import org.evletor.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin-only servlet. The superclass receives the dependency bucket, and the helpers below all
 * write into the model map created per request by newModel.
 */
@Scanned
public class TestLdapAction extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(TestLdapAction.class);

    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final AtlDirectoryManager directoryManager;

    /**
     * Most collaborators come out of the bucket. Only the principal searcher and the directory
     * manager are injected directly.
     */
    @Inject
    public TestLdapAction(RequireAdminServletDependencyBucket bucket, LdapPrincipalSearcher ldapPrincipalSearcher,
            AtlDirectoryManager directoryManager) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userManager = bucket.getUserManager();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);

        // getDomainFromKeytab reads element 0 of the keytab list, so the DNS check is skipped for
        // an empty keytab to avoid indexing an empty list.
        if (!kerbConfManager.getKeytabInfos().isEmpty()) {
            checkLdapSrv(model, getDomainFromKeytab());
        }
        resp.setContentType("text/html");
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));
        model.put("realms", getRealms());
        model.put("userDirectories", directoryManager.getActiveMsAdDirectories());
        // The form starts with the referral checkbox unset on a plain GET.
        model.put("followReferrals", false);

        renderer.render("templates/atlaskerb/ldaptestresult.vm", model, resp.getWriter());
    }

    /**
     * Takes the first keytab entry's realm and drops leading labels while at least two dots
     * remain. For example, EU.CORP.EXAMPLE.COM becomes CORP.EXAMPLE.COM and then EXAMPLE.COM. A
     * realm with zero or one dot is returned unchanged.
     */
    private String getDomainFromKeytab() {
        KeytabInfo keytabInfo = kerbConfManager.getKeytabInfos().get(0);

        // Strip leading labels until only the last two remain
        String domain = keytabInfo.getRealm();
        // The loop continues only while a first dot exists and a second dot follows it.
        while (domain.indexOf(".") != -1 && domain.indexOf(".", domain.indexOf(".") + 1) != -1) {
            domain = domain.substring(domain.indexOf(".") + 1);
        }
        return domain;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> model = newModel(req);
        model.put("userDirectories", directoryManager.getActiveMsAdDirectories());

        model.put("exceptionTool", new ExceptionTool());
        model.put("ldapResults", Boolean.TRUE);
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));
        model.put("realms", getRealms());

        String host = null;
        try {
            host = new URI(req.getRequestURL().toString()).getHost();
        } catch (URISyntaxException e) {
            throw new ServletException(e);
        }

        model.put("displayName", applicationProperties.getDisplayName());
        // Fills the model with either test results or one of the missing-input or error flags that
        // the template reads.
        ldapTest(model, req);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ldaptestresult.vm", model, resp.getWriter());
    }

    /**
     * LinkedHashSet keeps keytab order while collapsing entries that share a realm.
     */
    private Set<String> getRealms() {
        Set<String> realms = new LinkedHashSet<String>();

        for (KeytabInfo keytabInfo : kerbConfManager.getKeytabInfos())
            realms.add(keytabInfo.getRealm());

        return realms;
    }

    /**
     * Picks the LDAP environment from the form or from a directory, then collects the keytab's
     * HTTP principals for the bound realm. Over one DirContext it reads the root DSE, the
     * read-only domain controllers and the accounts for each principal. The context is closed
     * afterwards.
     */
    private void ldapTest(Map<String, Object> model, HttpServletRequest req) {

        String ldapServerUrl = req.getParameter("ldapServerUrl");
        String ldapUsername = req.getParameter("ldapUsername");
        String ldapPassword = req.getParameter("ldapPassword");

        // A checkbox parameter is sent only when ticked, so its presence alone means follow
        // referrals.
        boolean followReferrals = req.getParameter("followReferrals") != null;
        String directory = req.getParameter("directory");
        model.put("tool", new LdapTestTool());
        model.put("directory", req.getParameter("directory"));
        model.put("ldapServerUrl", ldapServerUrl);
        model.put("ldapUsername", ldapUsername);
        model.put("followReferrals", followReferrals);

        // Only custom connections need credentials from the form. Password is checked before
        // username, so when both are blank only passwordMissing is reported.
        if ("custom".equals(directory)) {
            if (ldapPassword == null || ldapPassword.isEmpty()) {
                model.put("passwordMissing", Boolean.TRUE);
                return;
            }
            if (ldapUsername == null || ldapUsername.isEmpty()) {
                model.put("usernameMissing", Boolean.TRUE);
                return;
            }
        }

        // This empty Keytab serves only to call nameWithoutRealm on each entry below.
        Keytab keytab = new Keytab(Collections.<KeytabInfo>emptyList());

        // Re-parses the keytab file itself. A read failure escapes as a RuntimeException instead
        // of landing in the model.
        Set<Integer> encTypesInKeytab = findKeytabEncTypes();
        model.put("keytabSupportedEncTypes", encTypesInKeytab);
        Map<String, List<LdapTestResult>> results = new TreeMap<String, List<LdapTestResult>>();

        // env stays null when a non-custom directory id matches no active AD directory. The method
        // then returns with only the form values echoed back.
        Hashtable<String, String> env = null;
        if ("custom".equals(directory)) {
            env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, SetupAction.addLdapProtocol(ldapServerUrl));
            env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        } else {
            for (DomainDirectory domainDirectory : directoryManager.getActiveMsAdDirectories())
                if (domainDirectory.getDirectory().getId().toString().equals(directory)) {
                    env = directoryManager.getEnvForDirectory(domainDirectory.getDirectory());
                    // For a chosen directory, the form echo is replaced by the principal and URL
                    // actually used, or by "<not found>" when the directory yields no environment.
                    model.put("ldapUsername", env != null ? env.get(Context.SECURITY_PRINCIPAL) : "<not found>");
                    model.put("ldapServerUrl", env != null ? env.get(Context.PROVIDER_URL) : "<not found>");
                    break;
                }
        }

        if (env == null)
            return;

        String ldapRealm = StringUtils.upperCase(StringUtils.substringAfter(env.get(Context.SECURITY_PRINCIPAL), "@"));
        Set<String> servicePrincipalNames = new TreeSet<String>();
        // Keeps only HTTP service entries that have a host part and belong to the bound realm. The
        // TreeSet sorts the names and removes duplicates across enctypes.
        for (KeytabInfo keytabInfo : kerbConfManager.getKeytabInfos())
            if ("HTTP".equals(keytabInfo.getServicePart().toUpperCase()) && keytabInfo.getHostPart() != null &&
                    keytabInfo.getRealm().equals(ldapRealm))
                servicePrincipalNames.add(keytab.nameWithoutRealm(keytabInfo));

        // Makes JNDI chase referrals returned by the server rather than surfacing them.
        if (followReferrals)
            env.put(Context.REFERRAL, "follow");

        DirContext context = null;
        try {
            // The connection and bind happen here, so a wrong password surfaces as
            // AuthenticationException.
            context = new InitialDirContext(env);
            // May be null if the root DSE carries no defaultNamingContext; that value is then
            // passed on unchanged.
            String defaultNamingContext = getDefaultNamingContext(context);
            List<LdapTestResult> readOnlyDomainControllers = ldapPrincipalSearcher.findReadOnlyDomainControllers(context, defaultNamingContext);
            findDomainFunctionality(model, context);
            findServiceUsers(model, servicePrincipalNames, results, context, defaultNamingContext, readOnlyDomainControllers);
            model.put("results", results);

        } catch (AuthenticationException e) {
            model.put("ldapAuthenticationFailed", true);
        } catch (CommunicationException e) {
            model.put("ldapCommunicationException", e);
        } catch (NamingException e) {
            model.put("namingException", e);
        } finally {
            // A failure while closing is rethrown unchecked, unlike the DNS check, which ignores
            // it.
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * An empty name with object scope reads the root DSE entry. Only the three functional-level
     * attributes that are present get copied into the model.
     */
    private void findDomainFunctionality(Map<String, Object> model, DirContext context) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        NamingEnumeration<SearchResult> search = context.search("", "(objectClass=*)", sc);
        if (search.hasMoreElements()) {
            SearchResult rootDse = search.next();
            Attributes attributes = rootDse.getAttributes();
            addAttr(model, attributes, "domainFunctionality");
            addAttr(model, attributes, "domainControllerFunctionality");
            addAttr(model, attributes, "forestFunctionality");
        }
    }

    /**
     * Stores the attribute's first value cast to String. An absent attribute leaves the key unset
     * rather than putting null.
     */
    private void addAttr(Map<String, Object> model, Attributes attributes, String attrName) throws NamingException {
        Attribute attr = attributes.get(attrName);
        if (attr != null) {
            String value = (String) attr.get();
            model.put(attrName, value);
        }
    }

    /**
     * Each principal name maps to its list of matching accounts. The TreeMap orders the rendered
     * results by name.
     */
    private void findServiceUsers(Map<String, Object> model, Set<String> servicePrincipalNames, Map<String, List<LdapTestResult>> results, DirContext context, String defaultNamingContext, List<LdapTestResult> readOnlyDomainControllers) throws NamingException {
        model.put("defaultNamingContext", defaultNamingContext);
        for (String servicePrincipalName : servicePrincipalNames) {
            List<LdapTestResult> result = ldapPrincipalSearcher.findAccountsForSpn(context, defaultNamingContext, servicePrincipalName);
            checkRevealedToReadOnlyDomainController(readOnlyDomainControllers, result, context, defaultNamingContext);

            results.put(servicePrincipalName, result);
        }
    }

    /**
     * Runs only when read-only controllers exist and the principal resolves to exactly one
     * account. For each controller, membership in a never-reveal group marks the account denied
     * with true. Otherwise, missing membership in the reveal-on-demand groups marks it denied with
     * false. An allowed account is left untouched.
     */
    private void checkRevealedToReadOnlyDomainController(List<LdapTestResult> readOnlyDomainControllers, List<LdapTestResult> result, DirContext context, String defaultNamingContext) throws NamingException {
        if(!readOnlyDomainControllers.isEmpty() && result.size()==1) {
            LdapTestResult account = result.get(0);
            for (LdapTestResult controller : readOnlyDomainControllers) {
                Set<String> allowGroups = getPrpGroups(controller, "msDS-RevealOnDemandGroup");
                Set<String> denyGroups = getPrpGroups(controller, "msDS-NeverRevealGroup");
                boolean isDenied = ldapPrincipalSearcher.checkMembership(context, defaultNamingContext, account.getServicePrincipalUsername(), denyGroups);
                if(isDenied) {
                    account.passwordReplicatonDenied(controller, true);
                } else {
                    boolean isAllowed = ldapPrincipalSearcher.checkMembership(context, defaultNamingContext, account.getServicePrincipalUsername(), allowGroups);
                    if(!isAllowed) {
                        account.passwordReplicatonDenied(controller, false);
                    }
                }
            }
        }
    }

    /**
     * Reads a multi-valued group attribute from the controller's extra attributes and converts
     * each value to text. A missing attribute yields an empty set.
     */
    private Set<String> getPrpGroups(LdapTestResult readOnlyDomainController, String attributeName) throws NamingException {
        Set<String> groups = new HashSet<String>();
        Attribute attribute = (Attribute) readOnlyDomainController.getAdditionalAttributes().get(attributeName);
        if(attribute != null) {
            for (int i = 0; i < attribute.size(); i++) {
                groups.add(attribute.get(i).toString());
            }
        }
        return groups;
    }

    /**
     * Repeats the root DSE read and returns defaultNamingContext. It returns null when the context
     * is null, nothing is found, the entry has no attributes or the attribute is missing.
     */
    private String getDefaultNamingContext(DirContext context) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        if (context != null) {
            NamingEnumeration<SearchResult> search = context.search("", "(objectClass=*)", sc);
            if (search != null && search.hasMore()) {
                SearchResult next = search.next();
                Attributes attrs = next.getAttributes();
                if (attrs.size() > 0) {
                    Attribute namingContext = attrs.get("defaultNamingContext");
                    if (namingContext != null)
                        return (String) namingContext.get();
                }
            }
        }
        return null;
    }

    /**
     * Collects each entry's encryption type number from the keytab file. The TreeSet keeps one
     * sorted copy of each number.
     */
    private Set<Integer> findKeytabEncTypes() {
        try (FileInputStream keytabStream = new FileInputStream(kerbConfManager.getKeytabFile())) {
            Set<Integer> enctypes = new TreeSet<Integer>();
            List<KeytabInfo> list = new KeytabParser().parse(keytabStream);
            for (KeytabInfo keytabInfo : list) {
                enctypes.add(keytabInfo.getEncType());
            }
            return enctypes;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the Kerberos SRV record for the domain and records failures in the model. Being
     * static, it shares no state with the servlet instance.
     */
    public static void checkLdapSrv(Map<String, Object> model, String domain) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");

        DirContext context = null;
        try {
            // JNDI loads the DNS factory through the thread context class loader, so creation runs
            // with ComponentLocator's loader set as that loader.
            context = (DirContext) ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> {
                try {
                    return new InitialDirContext(env);
                } catch (NamingException e) {
                    // Wrapped so the lambda compiles; the generic catch below still reports it.
                    throw new RuntimeException(e);
                }
            });
            // Shows which DNS server the context reports in its environment.
            model.put("dnsProvider", context.getEnvironment().get(Context.PROVIDER_URL));
            // Queries the _kerberos._tcp record for the domain, asking only for SRV data.
            Attributes srvAttributes = context.getAttributes("_kerberos._tcp." + domain, new String[]{"SRV"});

            if (srvAttributes.size() == 0) {
                model.put("ldapServerNotFound", true);
            } else {
                // Only the first SRV value is read. Its fields are priority, weight, port and
                // target, so "0 100 88 dc1.example.com." gives index 3 as dc1.example.com after
                // the trailing dot is stripped.
                String srv = srvAttributes.get("SRV").get().toString();
                String[] comps = srv.split(" ");
                String ldapServerName = comps[3];
                while (ldapServerName.endsWith(".")) {
                    ldapServerName = ldapServerName.substring(0, ldapServerName.length() - 1);
                }
            }
        } catch (NameNotFoundException e) {
            model.put("ldapServerNotFound", true);
            model.put("ldapServerNotFoundMessage", e.getMessage());
        } catch (Exception e) {
            log.debug("Kerberos DNS discovery failed", e);
            model.put("ldapServerNotFound", true);
            model.put("problemFindingLdapServerMessage", String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        } finally {
            // Close errors are ignored so that they cannot replace the result already placed in
            // the model.
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    //Ignored
                }
            }
        }
    }
}
