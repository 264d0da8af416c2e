/*
 * Serves an administration page that checks how the configured keytab lines up with Active
 * Directory. A GET renders the page; if the keytab has entries, it first looks up Kerberos SRV
 * records for a domain cut down from the first keytab realm. A POST runs ldapTest, which builds a
 * JNDI environment from submitted credentials or from a selected active directory and connects. It
 * then reads the rootDSE, picks candidate HTTP service principal names and looks up the accounts
 * holding them, checking read-only domain controller replication rules. Every step writes flags,
 * results or error details into one model map, which the same template renders for both requests.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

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

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.DomainDirectory;
import org.obredor.atlaskerb.ExceptionTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.Keytab;
import org.obredor.atlaskerb.LdapPrincipalSearcher;
import org.obredor.atlaskerb.LdapTestResult;
import org.obredor.atlaskerb.LdapTestTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.kerberos.AtlDirectoryManager;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.evletor.serberuhs.keytab.KeytabInfo;
import org.evletor.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestLdapAction extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(TestLdapAction.class);

    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final AtlDirectoryManager directoryManager;

    /**
     * The renderer, configuration manager and application properties come from the dependency
     * bucket that is also handed to the base class; the principal searcher and directory manager
     * are injected separately.
     */
    @Inject
    public TestLdapAction(RequireAdminServletDependencyBucket bucket, LdapPrincipalSearcher ldapPrincipalSearcher, AtlDirectoryManager directoryManager) {
        super(bucket);

        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;
    }


    /**
     * Writes only model flags and messages: the DNS provider in use, and whether the SRV lookup
     * found nothing or failed. The server name parsed from a record is logged but not put into the
     * model.
     */
    public static void checkLdapSrv(Map<String, Object> model, String domain) {
        final Hashtable<String, String> env = new Hashtable<String, String>();
        // The JDK DNS provider lets a JNDI attribute lookup on a host name return DNS resource
        // records such as SRV.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        DirContext ctx = null;
        try {
            // The context is built with the thread context class loader switched to the one that
            // loaded ComponentLocator, so JNDI resolves the factory class through that loader. A
            // NamingException is rethrown unchecked and ends in the generic handler below, which
            // records it as problemFindingLdapServerMessage.
            ctx = ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> {
                try {
                    return new InitialDirContext(env);
                } catch (NamingException e) {
                    log.debug("DNS discovery failed", e);
                    throw new RuntimeException(e);
                }
            });

            log.debug("Using DNS provider: {}", ctx.getEnvironment().get("java.naming.provider.url"));
            model.put("dnsProvider", ctx.getEnvironment().get("java.naming.provider.url"));

            final Attributes attributes;
            // Queries the SRV records of the Kerberos TCP service name, e.g.
            // _kerberos._tcp.EXAMPLE.COM for domain EXAMPLE.COM.
            attributes = ctx.getAttributes("_kerberos._tcp." + domain, new String[]{"SRV"});


            // A name that exists but has no SRV record gives an empty attribute set and sets the
            // flag without a message. A name that does not exist raises NameNotFoundException
            // instead, which is handled below.
            if (attributes.size() == 0) {
                model.put("ldapServerNotFound", true);
                log.debug("No LDAP SRV records found for domain {}", domain);
            }
            else {
                // Only the first SRV value is read. Its text is "priority weight port target", so
                // index 3 is the host. For "0 100 88 dc1.example.com." the target is
                // "dc1.example.com.".
                String srv = attributes.get("SRV").get().toString();
                String[] comps = srv.split(" ");
                String ldapServerName = comps[3];
                // DNS targets are absolute names ending in a dot, so "dc1.example.com." becomes
                // "dc1.example.com".
                while (ldapServerName.endsWith(".")) {
                    ldapServerName = ldapServerName.substring(0, ldapServerName.length() - 1);
                }
                log.debug("Found LDAP server {} for domain {}", ldapServerName, domain);
            }
        } catch (NameNotFoundException e) {
            // Also stores the exception message, so the page can show why the name did not
            // resolve.
            model.put("ldapServerNotFound", true);
            model.put("ldapServerNotFoundMessage", e.getMessage());
            log.warn("No LDAP SRV records found for domain {}", domain, e);
        } catch (Exception e) {
            log.warn("Kerberos DNS discovery failed", e);
            // Any other failure, including a NamingException wrapped by the lambda above, sets the
            // same flag and stores "SimpleClassName: message".
            model.put("ldapServerNotFound", true);
            model.put("problemFindingLdapServerMessage", String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        } finally {
            // Stays null if creating the context failed, so only an opened context is closed;
            // errors on close are dropped so they do not replace the result already in the model.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ignored) {
                }
            }
        }
    }


    /**
     * Renders the form with no test run. The SRV lookup is skipped on an empty keytab because
     * getDomainFromKeytab reads entry 0.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        Map<String, Object> model = newModel(req);

        if (!kerbConfManager.getKeytabInfos().isEmpty()) {
            checkLdapSrv(model, getDomainFromKeytab());
        }

        resp.setContentType("text/html");
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));
        model.put("realms", getRealms());
        model.put("userDirectories", directoryManager.getActiveMsAdDirectories());
        // Gives the form an unchecked referral option on first display; a POST replaces it with
        // the submitted value.
        model.put("followReferrals", false);

        renderer.render("templates/atlaskerb/ldaptestresult.vm", model, resp.getWriter());
    }

    /**
     * Precondition: the keytab has at least one entry. Leading labels are dropped while the realm
     * still contains two or more dots. For example, SUB.CORP.EXAMPLE.COM becomes CORP.EXAMPLE.COM
     * and then EXAMPLE.COM; a realm with one dot or none is returned unchanged.
     */
    private String getDomainFromKeytab() {
        String domain;
        KeytabInfo keytabInfo = kerbConfManager.getKeytabInfos().get(0);
        domain = keytabInfo.getRealm();
        log.debug("Using realm {} from keytab", domain);
        while (domain.indexOf(".") != -1 && domain.indexOf(".", domain.indexOf(".") +1) != -1) {
            domain = domain.substring(domain.indexOf(".") + 1);
        }
        return domain;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);
        // A fresh model is built for the result page after the base class has handled the POST.
        Map<String, Object> model = newModel(req);

        model.put("userDirectories", directoryManager.getActiveMsAdDirectories() );
        model.put("exceptionTool", new ExceptionTool());
        model.put(("ldapResults"), Boolean.TRUE);
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));

        model.put("realms", getRealms());

        try {
            // A request URL that fails validation, or cannot be parsed, aborts the request with an
            // unchecked exception before any LDAP connection is attempted.
            if (!HttpUrlUtils.isValidURI(req.getRequestURL().toString())) {
                throw new RuntimeException("Invalid URI");
            }
        } catch (URISyntaxException e) {
            log.warn("Invalid URL syntax", e);
            throw new RuntimeException(e);
        }

        model.put("displayName", applicationProperties.getDisplayName());

        // Adds connection results or error details to the model; both outcomes are rendered by the
        // same template below.
        ldapTest(model, req);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ldaptestresult.vm", model, resp.getWriter());
    }

    private Set<String> getRealms() {
        // Insertion order follows the keytab, and duplicate realms from several entries collapse
        // into one.
        Set<String> realms = new LinkedHashSet<>();
        for (KeytabInfo keytabInfo : kerbConfManager.getKeytabInfos()) {
            realms.add(keytabInfo.getRealm());
        }
        return realms;
    }

    private void ldapTest(final Map<String, Object> model, HttpServletRequestFacade req) {

        // The submitted values are echoed into the model so the form shows them again. For a
        // selected directory, username and server URL are later overwritten with the directory's
        // own settings.
        final String ldapServerUrl = req.getParameter("ldapServerUrl");
        final String ldapUsername = req.getParameter("ldapUsername");
        final String ldapPassword = req.getParameter("ldapPassword");
        // The option counts as on when the parameter is present at all, whatever its value, as
        // with an HTML checkbox.
        final boolean followReferrals = req.getParameter("followReferrals") != null;
        final String directory = req.getParameter("directory");

        model.put("tool", new LdapTestTool());
        model.put("directory", req.getParameter("directory"));
        model.put("ldapServerUrl", ldapServerUrl);
        model.put("ldapUsername", ldapUsername);
        model.put("followReferrals", followReferrals);

        log.debug("Testing LDAP connection to {} as {}", ldapServerUrl, ldapUsername);

        // Only the "custom" choice needs typed credentials. Password is checked before username,
        // so when both are missing only passwordMissing is set. Either early return leaves no
        // results in the model.
        if ("custom".equals(directory)) {
            if (ldapPassword == null || ldapPassword.isEmpty()) {
                model.put("passwordMissing", Boolean.TRUE);
                return;
            }
            if (ldapUsername == null || ldapUsername.isEmpty()) {
                model.put("usernameMissing", Boolean.TRUE);
                log.debug("Username is missing");
                return;
            }
        }


        // An empty Keytab is enough here: below it only formats keytab entries through
        // nameWithoutRealm.
        Keytab keytab = new Keytab(Collections.<KeytabInfo>emptyList());
        // Called outside the try below, so a missing or unreadable keytab file escapes ldapTest as
        // an unchecked exception instead of being shown on the page.
        Set<Integer> encTypesInKeytab = findKeytabEncTypes();
        model.put("keytabSupportedEncTypes", encTypesInKeytab);
        log.debug("Keytab contains encryption types: {}", encTypesInKeytab);

        // TreeMap keeps the results sorted by service principal name for display.
        final Map<String, List<LdapTestResult>> results = new TreeMap<>();
        Hashtable<String, String> env = null;

        if ("custom".equals(directory)) {
            env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            // A bare server address gets its protocol prefix from SetupAction before it is used as
            // the JNDI provider URL.
            env.put(Context.PROVIDER_URL, SetupAction.addLdapProtocol(ldapServerUrl));
            env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
            log.debug("Using custom LDAP server {}", ldapServerUrl);
        } else {
            for (DomainDirectory domainDirectory : directoryManager.getActiveMsAdDirectories()) {
                log.debug("Checking directory {}", domainDirectory.getDirectory().getName());
                // The directory parameter holds the directory id as text. If no active directory
                // matches, env stays null; the realm below is then empty and the call that reads
                // env in the try throws, which is reported through the generic exception branch.
                if (domainDirectory.getDirectory().getId().toString().equals(directory)) {
                    env = directoryManager.getEnvForDirectory(domainDirectory.getDirectory());
                    log.debug("Using LDAP server {} from directory {}", env.get("java.naming.provider.url"), domainDirectory.getDirectory().getName());
                    // The username and URL shown on the page come from the directory's
                    // environment, replacing the submitted ones.
                    Option.of(env).peek(e -> {
                        model.put("ldapUsername", e.get("java.naming.security.principal"));
                        model.put("ldapServerUrl", e.get("java.naming.provider.url"));
                    }).onEmpty(() -> {
                        model.put("ldapUsername", "<not found>");
                        model.put("ldapServerUrl", "<not found>");
                    });
                    break;
                }
            }
        }

        final String ldapRealm = StringUtils.upperCase(StringUtils.substringAfter(Option.of(env).map(e -> e.get("java.naming.security.principal")).getOrElse(""), "@"));
        log.debug("Using realm {} from username", ldapRealm);

        final Set<String> servicePrincipalNames = new TreeSet<>();

        // Setting the standard JNDI referral property to "follow" makes the provider chase
        // referrals; otherwise the provider's default applies.
        if (followReferrals && env != null) {
            env.put(Context.REFERRAL, "follow");
            log.debug("Following referrals enabled");
        }

        DirContext atlassianDirectoryCtx = null;
        try {
            log.debug("Connecting to LDAP server {} as {}", env.get(Context.PROVIDER_URL), env.get(Context.SECURITY_PRINCIPAL));
            atlassianDirectoryCtx = new InitialDirContext(env);

            log.debug("Connected to LDAP server");

            // The naming context is read first because SPN selection, the controller search and
            // the account searches all use it. It may be null when the rootDSE lacks it.
            final String defaultNamingContext = getDefaultNamingContext(atlassianDirectoryCtx);


            // The candidate set may be empty, e.g. when the keytab has no HTTP entries with a host
            // part; then no searches run and results stays empty.
            servicePrincipalNames.addAll(findCandidateServicePrincipalNames(model, keytab, ldapRealm, defaultNamingContext));


            // Read-only domain controllers are looked up once and reused for every SPN checked
            // below.
            final List<LdapTestResult> readOnlyDomainControllers = ldapPrincipalSearcher.findReadOnlyDomainControllers(atlassianDirectoryCtx, defaultNamingContext);

            findDomainFunctionality(model, atlassianDirectoryCtx);
            findServiceUsers(model, servicePrincipalNames, results, atlassianDirectoryCtx, defaultNamingContext, readOnlyDomainControllers);
            // Results reach the model only if every step above succeeded.
            model.put("results", results);

        } catch (AuthenticationException e) {
            // AuthenticationException and CommunicationException extend NamingException, so their
            // handlers must come before the NamingException handler or they would never run.
            model.put("ldapAuthenticationFailed", true);
            log.warn("LDAP authentication failed", e);
        } catch (CommunicationException e) {
            model.put("ldapCommunicationExceptionName", e.getClass().getName());
            model.put("ldapCommunicationExceptionMessage", e.getMessage());

            ExceptionTool et = new ExceptionTool();
            model.put("ldapCommunicationRootExceptionName", et.getRootException(e).getClass().getName());
            model.put("ldapCommunicationRootExceptionMessage", et.getRootException(e).getMessage());
            log.warn("LDAP communication exception", e);

        } catch (NamingException e) {
            model.put("namingExceptionName", e.getClass().getName());
            model.put("namingExceptionMessage", e.getMessage());
            ExceptionTool et = new ExceptionTool();
            model.put("namingRootExceptionName", et.getRootException(e).getClass().getName());
            model.put("namingRootExceptionMessage", et.getRootException(e).getMessage());
            model.put("namingRootExceptionStackTrace", et.toString(e));
            log.warn("LDAP naming exception", e);

        } catch (Exception e) {

            model.put("genericExceptionName", e.getClass().getName());
            model.put("genericExceptionMessage", e.getMessage());

            ExceptionTool et = new ExceptionTool();
            model.put("genericRootExceptionName", et.getRootException(e).getClass().getName());
            model.put("genericRootExceptionMessage", et.getRootException(e).getMessage());
            model.put("genericExceptionStackTrace", et.toString(e));
            log.warn("LDAP generic exception", e);
        } finally {
            // Unlike the DNS lookup, a failure to close this context is rethrown unchecked.
            if (atlassianDirectoryCtx != null) {
                try {
                    atlassianDirectoryCtx.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }

        }
    }

    private void findDomainFunctionality(Map<String, Object> model, DirContext atlassianDirectoryCtx) throws NamingException {
        SearchControls sc = new SearchControls();
        // An object-scope search on the empty name returns the rootDSE entry itself.
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);

        NamingEnumeration<SearchResult> search = atlassianDirectoryCtx.search("", "(objectClass=*)", sc);
        log.debug("Searching for rootDSE");
        if (search.hasMoreElements()) {
            log.debug("Found rootDSE");
            SearchResult rootDse = search.next();
            Attributes attributes = rootDse.getAttributes();
            // Each attribute goes into the model under its own name, and only when the rootDSE has
            // it.
            addAttr(model, attributes, "domainFunctionality");
            addAttr(model, attributes, "domainControllerFunctionality");
            addAttr(model, attributes, "forestFunctionality");
        }


    }

    private void addAttr(Map<String, Object> model, Attributes attributes, String attrName) throws NamingException {
        Attribute attr = attributes.get(attrName);
        if (attr != null) {
            // Only the first value is read, and it is cast to String.
            String value = (String) attr.get();
            model.put(attrName, value);
        }
    }

    /**
     * Determine the set of SPNs in the keytab that should be tested against AD.
     *
     * <p>This uses a <em>relaxed realm match</em>:</p>
     * <ul>
     *   <li>Only HTTP service principals with a host part in the keytab are considered.</li>
     *   <li>A realm candidate is derived from the LDAP naming context (e.g. {@code DC=adatum,DC=com} -> {@code ADATUM.COM}).</li>
     *   <li>An SPN is accepted if its realm matches <em>either</em> the realm part of the
     *       submitted LDAP username ({@code ldapRealm}) <em>or</em> the realm derived from the
     *       naming context.</li>
     *   <li>If no SPNs match, all {@code HTTP/*} SPNs present in the keytab are tested, and
     *       this is noted in the model via the {@code spnRealmFilterRelaxed} flag.</li>
     * </ul>
     */
    private Set<String> findCandidateServicePrincipalNames(Map<String, Object> model, Keytab keytab, String ldapRealm, String defaultNamingContext) {

        List<KeytabInfo> httpKeytabEntries = new ArrayList<>();
        for (KeytabInfo keytabInfo : kerbConfManager.getKeytabInfos()) {
            if ("HTTP".equalsIgnoreCase(keytabInfo.getServicePart()) && keytabInfo.getHostPart() != null) {
                httpKeytabEntries.add(keytabInfo);
            }
        }

        // A case-insensitive set, so a keytab realm "corp.example.com" matches "CORP.EXAMPLE.COM"
        // from the username.
        Set<String> acceptedRealms = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (StringUtils.isNotBlank(ldapRealm)) {
            acceptedRealms.add(ldapRealm);
        }
        String namingContextRealm = deriveRealmFromNamingContext(defaultNamingContext);
        if (StringUtils.isNotBlank(namingContextRealm)) {
            acceptedRealms.add(namingContextRealm);
        }

        log.debug("Accepting keytab SPNs for realm(s): {}", acceptedRealms);

        Set<String> servicePrincipalNames = new TreeSet<>();
        for (KeytabInfo keytabInfo : httpKeytabEntries) {
            // A set of names means several keytab entries for one principal, such as one per
            // encryption type, collapse into one name.
            if (acceptedRealms.contains(keytabInfo.getRealm())) {
                servicePrincipalNames.add(keytab.nameWithoutRealm(keytabInfo));
            }
        }

        // The fallback applies only when HTTP entries exist; with none, the empty set is returned
        // and the relaxed flag is not set.
        if (servicePrincipalNames.isEmpty() && !httpKeytabEntries.isEmpty()) {
            log.debug("No keytab SPNs matched realm(s) {}, falling back to testing all HTTP SPNs in keytab", acceptedRealms);
            model.put("spnRealmFilterRelaxed", true);
            for (KeytabInfo keytabInfo : httpKeytabEntries) {
                servicePrincipalNames.add(keytab.nameWithoutRealm(keytabInfo));
            }
        }

        return servicePrincipalNames;
    }

    /**
     * Blank or null input gives "". Non-DC components are skipped and DC values are joined with
     * dots. For example, "OU=Apps, DC=corp,DC=example,DC=com" gives "CORP.EXAMPLE.COM".
     */
    private static String deriveRealmFromNamingContext(String defaultNamingContext) {
        if (StringUtils.isBlank(defaultNamingContext)) {
            return "";
        }
        StringBuilder realm = new StringBuilder();
        for (String component : defaultNamingContext.split(",")) {
            String trimmed = component.trim();
            if (StringUtils.startsWithIgnoreCase(trimmed, "DC=")) {
                if (realm.length() > 0) {
                    realm.append(".");
                }
                realm.append(trimmed.substring("DC=".length()));
            }
        }
        return realm.toString().toUpperCase();
    }

    private void findServiceUsers(Map<String, Object> model, Set<String> servicePrincipalNames, Map<String, List<LdapTestResult>> results, DirContext atlassianDirectoryCtx, String defaultNamingContext, List<LdapTestResult> readOnlyDomainControllers) throws NamingException {

        model.put("defaultNamingContext", defaultNamingContext);
        log.debug("Default naming context: {}", defaultNamingContext);

        for (String servicePrincipalName : servicePrincipalNames) {
            // Each SPN gets a results entry, even one with an empty account list. The replication
            // check runs before the list is stored.
            List<LdapTestResult> result = ldapPrincipalSearcher.findAccountsForSpn(atlassianDirectoryCtx, defaultNamingContext, servicePrincipalName, true);
            checkRevealedToReadOnlyDomainController(readOnlyDomainControllers, result, atlassianDirectoryCtx, defaultNamingContext);
            results.put(servicePrincipalName, result);
            log.debug("Found {} accounts for service principal name {}", result.size(), servicePrincipalName);
        }
    }

    private void checkRevealedToReadOnlyDomainController(List<LdapTestResult> readOnlyDomainControllers, List<LdapTestResult> result, DirContext atlassianDirectoryCtx, String defaultNamingContext) throws NamingException {
        //Currently only check if there is one service account per SPN. Should check for all accounts if needed.
        if (!readOnlyDomainControllers.isEmpty() && result.size() == 1) {
            // Only the single account case reaches here. Each read-only controller is judged on
            // its own, and the verdict is recorded on this account.
            LdapTestResult account = result.get(0);
            log.debug("Checking readOnlyDomainControllers for account {}",account.getServicePrincipalUsername());
            for (LdapTestResult controller : readOnlyDomainControllers) {
                // These are the Active Directory password replication policy attributes: groups a
                // read-only controller may cache passwords for, and groups it must never cache.
                Set<String> allowGroups = getPrpGroups(controller, "msDS-RevealOnDemandGroup");
                Set<String> denyGroups = getPrpGroups(controller, "msDS-NeverRevealGroup");
                log.debug("ReadOnlyDomainController {} has {} allow groups and {} deny groups",controller.getDn(),allowGroups.size(),denyGroups.size());


                // The deny list is checked first and wins. A member is marked denied with true,
                // and continue skips the allow check for this controller.
                boolean isDenied = ldapPrincipalSearcher.checkMembership(atlassianDirectoryCtx, defaultNamingContext, account.getServicePrincipalUsername(), denyGroups, true);
                if (isDenied) {
                    account.passwordReplicatonDenied(controller, true);
                    log.debug("Account {} is a member of a deny group for controller {}", account.getServicePrincipalUsername(), controller.getDn());
                    continue;
                }

                boolean isAllowed = ldapPrincipalSearcher.checkMembership(atlassianDirectoryCtx, defaultNamingContext, account.getServicePrincipalUsername(), allowGroups, true);
                log.debug("Account {} is {} a member of an allow group for controller {}", account.getServicePrincipalUsername(),(isAllowed?"":"not"), controller.getDn());
                // Not being in any allow group is recorded with false. An allowed account gets no
                // entry for that controller.
                if (!isAllowed) {
                    account.passwordReplicatonDenied(controller, false);
                }
            }
        }
    }

    private Set<String> getPrpGroups(LdapTestResult readOnlyDomainController, String attributeName) throws NamingException {
        Set<String> groups = new HashSet<>();
        // A controller without the attribute yields an empty set. Each value of the multi-valued
        // attribute is added as its string form.
        Attribute attribute = readOnlyDomainController.getAdditionalAttributes().get(attributeName);
        if (attribute != null) {
            for (int i = 0; i < attribute.size(); i++) {
                groups.add(attribute.get(i).toString());
                log.debug("Found {} group {}", attributeName, attribute.get(i).toString());
            }
        }
        return groups;
    }


    private String getDefaultNamingContext(DirContext atlassianDirectoryCtx) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        // Returns null if the context is null, the rootDSE search yields nothing, or the entry
        // lacks defaultNamingContext.
        if (atlassianDirectoryCtx != null) {
            NamingEnumeration<SearchResult> search = atlassianDirectoryCtx.search("", "(objectClass=*)", sc);
            if (search != null && search.hasMore()) {
                SearchResult next = search.next();
                Attributes attrs = next.getAttributes();
                if (attrs.size() > 0) {
                    Attribute namingContext = attrs.get("defaultNamingContext");
                    log.debug("Found defaultNamingContext attribute: " + namingContext);
                    if (namingContext != null) {
                        // Only the first value of the attribute is returned.
                        return (String) namingContext.get();
                    }
                }
            }
        }
        return null;
    }

    private Set<Integer> findKeytabEncTypes() {
        try {
            // Parses the keytab file on disk afresh rather than reusing the configuration
            // manager's entry list. try-with-resources closes the stream on every path.
            try (FileInputStream stream = new FileInputStream(kerbConfManager.getKeytabFile())) {

                Set<Integer> enctypes = new TreeSet<>();
                KeytabParser keytabParser = new KeytabParser();
                List<KeytabInfo> list = keytabParser.parse(stream);
                for (KeytabInfo keytabInfo : list) {
                    // The TreeSet keeps one sorted copy of each encryption type number, however
                    // many entries use it.
                    enctypes.add(keytabInfo.getEncType());
                }
                return enctypes;
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to get its own
            // log message; both cases end in an unchecked exception.
            log.warn("Keytab file not found", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.warn("Unable to read keytab file", e);
            throw new RuntimeException();
        }
    }
}
