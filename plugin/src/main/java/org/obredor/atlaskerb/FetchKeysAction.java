/*
 * Serves an admin page that derives Kerberos keys from an Active Directory service account's
 * password and stores them as the keytab. GET shows each active MS AD directory paired with a
 * service account guessed by searching for the SPN HTTP/<A record>, along with DNS check results
 * and the current keytab. POST is multipart and branches on the pressed button: connect binds over
 * LDAP and lists the account's SPNs, genkeys derives keys and shows them, and importkeys derives
 * keys, optionally merges them with the stored keytab, saves the result and redirects. A
 * per-request model map collects form values, results and errors, and render writes it through the
 * fetch template.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.kerberos.AtlDirectoryManager;
import org.obredor.atlaskerb.kerberos.keytab.EncryptionType;
import org.obredor.atlaskerb.kerberos.keytab.KeytabEntry;
import org.obredor.atlaskerb.kerberos.keytab.KeytabReader;
import org.obredor.atlaskerb.kerberos.keytab.PrincipalName;
import org.obredor.atlaskerb.kerberos.servlet.SetupAction;
import org.obredor.atlaskerb.kerberos.servlet.TestKerberosAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchKeysAction extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(FetchKeysAction.class);
    /**
     * Finds AD accounts by account name or by SPN; used for the connection test, for key
     * generation and for guessing service accounts.
     */
    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    /**
     * Source of the active MS AD directories and of the LDAP environments used to bind.
     */
    private final AtlDirectoryManager directoryManager;
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public FetchKeysAction(RequireAdminServletDependencyBucket bucket,
                           LdapPrincipalSearcher ldapPrincipalSearcher,
                           AtlDirectoryManager directoryManager) {
        super(bucket);
        kerbConfManager = bucket.getKerbConfManager();
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map<String, Object> model = newModel(req);

        try {
            render(req, resp, model);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Last step of every path that shows the page: it adds the display name, guessed service
     * accounts, DNS results, canonical SPN and current keytab to whatever the caller already put
     * in the model, then renders the fetch template.
     */
    private void render(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("userDirectories", guessServiceAccounts(req, directoryManager, newModel(req), ldapPrincipalSearcher, directoryManager.getActiveMsAdDirectories()));
        TestKerberosAction.checkDns(model, req);
        // checkDns on the line above stores the resolved A record under aRecord; when it is set,
        // for example to host.corp.local, the canonical SPN becomes HTTP/host.corp.local.
        String aRecord = (String) model.get("aRecord");
        if (aRecord != null) {
            model.put("canonicalSpn", "HTTP/" + aRecord);
        }

        // The keytab summary is added only once a keytab is configured, so otherwise the template
        // gets no keytab entry.
        if (kerbConfManager.isKeytabConfigured()) {
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("keytab", keytab);
        }

        renderer.render("templates/atlaskerb/fetch.vm", model, resp.getWriter());
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade request, HttpServletResponseFacade resp) {
        try {
            MultipartHttpRequest req = null;
            // Parses the multipart form with a limit of 100000; every later parameter read goes
            // through req rather than the raw request.
            req = getMultipartRequest(request, 100000);
            Map<String, Object> model = newModel(req);
            model.put("menuItem", "keytab");
            // Exactly one branch runs, chosen by which button parameter is present, checked in the
            // order connect, genkeys, importkeys.
            if (req.getParameter("connect") != null) {
                testConnection(req, model);
                render(req, resp, model);
            } else if (req.getParameter("genkeys") != null) {
                // generateKeys returns null only after it has already rendered an error page, so a
                // second render is skipped.
                if (generateKeys(req, resp, model) != null) {
                    render(req, resp, model);
                }
            } else if (req.getParameter("importkeys") != null) {
                // Keys go into the page model, which is rendered only when no keys were selected;
                // otherwise this path redirects.
                List<KerberosKey> kerberosKeys = generateKeys(req, resp, model);
                if (kerberosKeys != null && !kerberosKeys.isEmpty()) {
                    KeytabReader keytabParser = new KeytabReader();

                    // Keyed by entry key, so a new key with the same key as an old entry
                    // overwrites it, while the map keeps old entries first and new ones after in
                    // insertion order.
                    Map<String, KeytabEntry> entries = new LinkedHashMap<>();
                    // Existing keytab entries are carried over only when the form asks to merge
                    // and a keytab was uploaded before; otherwise the new keys replace the keytab.
                    boolean merge = "merge".equals(req.getParameter("replace_or_merge"));
                    boolean existedBeforeUpload = kerbConfManager.isKeytabUploaded();
                    if (merge && existedBeforeUpload) {
                        for (KeytabEntry entry : keytabParser.read(kerbConfManager.getKeytabFile())) {
                            entries.put(entry.getEntryKey(), entry);
                        }
                    }
                    // One timestamp, in seconds since the epoch and truncated to int, is shared by
                    // every new entry.
                    int time = (int) (System.currentTimeMillis() / 1000);
                    for (KerberosKey kerberosKey : kerberosKeys) {
                        PrincipalName name = PrincipalName.parse(kerberosKey.getPrincipal().getName(), kerberosKey.getPrincipal().getNameType());
                        KeytabEntry entry = new KeytabEntry(name, time, kerberosKey.getVersionNumber(), kerberosKey.getKeyType(), kerberosKey.getEncoded());
                        entries.put(entry.getEntryKey(), entry);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    keytabParser.write(new ArrayList<>(entries.values()), out);
                    // The stored bytes hold the merged or replacement set, and the keytab caches
                    // are flushed right after storing them.
                    kerbConfManager.setKeytabContent(out.toByteArray());
                    kerbConfManager.flushKeytabCaches();
                    String configUrl = "test?keytab";
                    // A first upload redirects to the test page; replacing or merging an existing
                    // keytab redirects to keytab?purge instead.
                    if (existedBeforeUpload) {
                        configUrl = "keytab?purge";
                    }
                    resp.sendRedirect(configUrl);
                } else if (kerberosKeys != null) {
                    render(req, resp, model);
                }
            } else {
                // A POST that carries none of the three button parameters is redirected to
                // keytab?purge.
                resp.sendRedirect("keytab?purge");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Validates the connection form, then binds with the given account and looks it up by its
     * sAMAccountName. Field errors and LDAP exceptions are reported through the model rather than
     * thrown; an unknown account is the exception, because its IllegalArgumentException is not
     * caught here.
     */
    private void testConnection(MultipartHttpRequest req, Map<String, Object> model) {
        // serviceAccount and serviceAccountPassword must both be present in the form, since they
        // are trimmed without a null check; adServer may be absent.
        String serviceAccount = req.getParameter("serviceAccount").trim();
        String serviceAccountPassword = req.getParameter("serviceAccountPassword").trim();
        String directory = req.getParameter("directory");
        String adServer = req.getParameter("adServer");
        if (adServer != null) {
            adServer = adServer.trim();
        }

        // The values are echoed into the model before validation, so the form keeps what was
        // entered when it is shown again.
        copyConnectionAttrs(model, serviceAccount, serviceAccountPassword, directory, adServer);
        Map<String, Boolean> errors = new HashMap<>();
        if (serviceAccount.isEmpty()) {
            errors.put("serviceAccountRequired", true);
        }
        if (serviceAccountPassword.isEmpty()) {
            errors.put("passwordRequired", true);
        }
        // An AD server is required only when the directory choice is custom; a numeric directory
        // id supplies its own URL through getKdc.
        if ("custom".equals(directory) && (adServer == null || adServer.isEmpty())) {
            errors.put("adServerRequired", true);
        }

        // Any field error skips the LDAP bind entirely.
        if (!errors.isEmpty()) {
            model.putAll(errors);
        } else {
            String ldapServerUrl = getKdc(directory, SetupAction.addLdapProtocol(adServer));

            InitialDirContext context = null;
            try {
                context = getContext(serviceAccount, serviceAccountPassword, ldapServerUrl);

                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.OBJECT_SCOPE);
                // Reads the RootDSE (empty name, object scope) to learn defaultNamingContext, the
                // base for the account search; the root entry must return that attribute.
                Attributes rootAttrs = context.search("", "(objectClass=*)", sc).next().getAttributes();
                String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

                String samAccountName = serviceAccount;
                if (serviceAccount.contains("@")) {
                    samAccountName = samAccountName.substring(0, samAccountName.indexOf("@"));
                }
                List<LdapTestResult> accountsForAccountName = ldapPrincipalSearcher.findAccountsForAccountName(context, defaultNamingContext, samAccountName, kerbConfManager.isLdapFilterEncoding());
                if (accountsForAccountName.isEmpty()) {
                    throw new IllegalArgumentException("Unknown service account");
                }
                // When several accounts match, only the first is used.
                LdapTestResult ldapTestResult = accountsForAccountName.get(0);
                Set<String> servicePrincipalNames = ldapTestResult.getServicePrincipalAliases();

                // An account with no SPNs gets a flag in place of the SPN list and encryption type
                // choices.
                if (servicePrincipalNames.isEmpty()) {
                    model.put("missingServicePrincipalNames", true);
                } else {
                    model.put("servicePrincipalNames", servicePrincipalNames);
                    TestKerberosAction.checkMaxKeyLength(model);

                    // Offers three encryption types, looked up by number and kept in this order,
                    // as the choices for key generation.
                    model.put("availableEncTypes", Arrays.asList(EncryptionType.byEncType(18), EncryptionType.byEncType(17), EncryptionType.byEncType(23)));
                    Set<Integer> supportedEncryptionTypes = new HashSet<>();

                    model.put("strongestEncryptionType", supportedEncryptionTypes);
                    model.put("strongestEncryptionType", ldapTestResult.getStrongestEncryptionType());
                }

            } catch (CommunicationException e) {
                model.put("communicationException", e);
            } catch (AuthenticationException e) {
                model.put("authenticationException", e);
            } catch (NamingException e) {
                model.put("namingException", e);
            } finally {
                if (context != null) {
                    try {
                        context.close();
                    } catch (NamingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Pairs each given directory with the account guessed by getServiceAccount, keeping directory
     * order: one element per directory, with a null account where none was found. checkDns fills
     * the passed model with aRecord, which every lookup then uses.
     */
    public static List<UserDirWithAccount> guessServiceAccounts(HttpServletRequestFacade req, AtlDirectoryManager directoryManager, Map<String, Object> model, LdapPrincipalSearcher ldapPrincipalSearcher, List<DomainDirectory> directories) {
        TestKerberosAction.checkDns(model, req);
        String aRecord = (String) model.get("aRecord");

        List<UserDirWithAccount> result = new ArrayList<>();
        for (DomainDirectory directory : directories) {
            result.add(new UserDirWithAccount(directory, getServiceAccount(directory, directoryManager, ldapPrincipalSearcher, aRecord)));
        }

        return result;
    }

    /**
     * Opens a context with the directory's own environment and searches for accounts carrying the
     * SPN HTTP/<aRecord>. Exactly one match yields username@realm; zero or several matches, a
     * missing A record or any NamingException yield null.
     */
    private static String getServiceAccount(DomainDirectory directory, AtlDirectoryManager directoryManager, LdapPrincipalSearcher ldapPrincipalSearcher, String aRecord) {

        if (aRecord == null) return null;

        DirContext context = null;
        try {
            Hashtable env = directoryManager.getEnvForDirectory(directory.getDirectory());
            context = new InitialDirContext(env);

            String defaultNamingContext = directory.getDefaultNamingContext();

            if (defaultNamingContext == null) {
                //Not having base prevents search, so fallback to empty string to enable search
                log.debug("No defaultNamingContext for directory '{}': Falling back to search base \"\". " +
                        "Attribute may be missing from RootDSE, or dir user doesn't have read access.", directory.getDirectory().getName());
                defaultNamingContext = "";
            }

            List<LdapTestResult> accounts = ldapPrincipalSearcher.findAccountsForSpn(context, defaultNamingContext, "HTTP/" + aRecord, true);
            if (accounts.size() == 1) {
                return accounts.get(0).getServicePrincipalUsername() + "@" + directory.getRealm();
            } else {
                return null;
            }
        } catch (NamingException e) {
            return null;
        } finally {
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
     * Binds with the form's account, finds it by sAMAccountName and builds one KerberosKey per
     * ticked SPN and ticked encryption type, filling the model along the way. On a NamingException
     * it renders the page itself and returns null, so callers treat null as already answered; an
     * empty list means nothing was ticked.
     */
    private List<KerberosKey> generateKeys(MultipartHttpRequest req, HttpServletResponseFacade resp, Map<String, Object> model) throws IOException {

        String serviceAccount = req.getParameter("serviceAccount");
        String serviceAccountPassword = req.getParameter("serviceAccountPassword");
        String directory = req.getParameter("directory");
        String adServer = req.getParameter("adServer");

        copyConnectionAttrs(model, serviceAccount, serviceAccountPassword, directory, adServer);
        String ldapServerUrl = getKdc(directory, SetupAction.addLdapProtocol(adServer));

        // Keytab state goes into the model first, so it is present on both the success page and
        // the error page.
        model.put("keytabUploaded", kerbConfManager.isKeytabUploaded());
        if (kerbConfManager.isKeytabConfigured()) {
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("keytab", keytab);
        }

        String realm = serviceAccount.substring(serviceAccount.indexOf("@") + 1);


        InitialDirContext context = null;
        try {

            context = getContext(serviceAccount, serviceAccountPassword, ldapServerUrl);
            // The password used for key derivation is read from the bound context's environment
            // rather than from the form field.
            String actualPassword = (String) context.getEnvironment().get(Context.SECURITY_CREDENTIALS);


            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = context.search("", "(objectClass=*)", sc).next().getAttributes();
            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

            String samAccountName = serviceAccount;
            if (serviceAccount.contains("@")) {
                samAccountName = samAccountName.substring(0, samAccountName.indexOf("@"));
            }
            List<LdapTestResult> accountsForAccountName = ldapPrincipalSearcher.findAccountsForAccountName(context, defaultNamingContext, samAccountName, kerbConfManager.isLdapFilterEncoding());
            if (accountsForAccountName.isEmpty()) {
                throw new IllegalArgumentException("Unknown service account");
            }
            LdapTestResult ldapTestResult = accountsForAccountName.get(0);

            // Only SPNs registered on the account in LDAP and also ticked in the form as
            // spn_<name> are used, so the form cannot add SPNs the account lacks.
            List<String> spns = new ArrayList<>();
            for (String spn : ldapTestResult.getServicePrincipalAliases()) {
                if (req.getParameter("spn_" + spn) != null) {
                    spns.add(spn);
                }
            }

            List<KerberosKey> keys = new ArrayList<>();

            Map<Integer, EncryptionType> keytypes = new HashMap<>();

            List<EncryptionType> enctypes = new ArrayList<>();
            model.put("keytypes", keytypes);
            // keytypes maps every known enctype number to its type for the template, while
            // enctypes keeps only the types ticked as enctype_<name>, in known-types order.
            for (EncryptionType type : EncryptionType.getKnownEncryptionTypes()) {
                keytypes.put(type.getEnctype(), type);
                if (req.getParameter("enctype_" + type.getName()) != null) {
                    enctypes.add(type);
                }
            }

            // Key bytes are derived once per chosen enctype from the account's user principal name
            // and password, then reused for each SPN.
            Map<Integer, byte[]> keyBytes = generateKeyBytes(enctypes, ldapTestResult.getUserPrincipalName(), actualPassword.toCharArray());

            // Produces SPN count times enctype count keys, so 2 SPNs and 2 enctypes give 4. Each
            // key is named <spn>@<realm> and carries the account's LDAP key version number.
            for (String spn : spns) {

                for (EncryptionType type : enctypes) {
                    byte[] key = keyBytes.get(type.getEnctype());
                    keys.add(new KerberosKey(new KerberosPrincipal(spn + "@" + realm), key, type.getEnctype(), ldapTestResult.getLdapKeyVersionNumber()));
                }
            }
            model.put("enctypes", enctypes);
            model.put("spns", spns);
            model.put("keys", KerbConfManager.convertKerberosKeysToList(keys));

            return keys;

        } catch (NamingException e) {
            // Maps the exception to the same model keys testConnection uses, choosing the most
            // specific subtype.
            model.put(e instanceof CommunicationException ? "communicationException" : e instanceof AuthenticationException ? "authenticationException" : "namingException", e);
            render(req, resp, model);
            return null;
        } finally {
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
     * Returns a map from enctype number to encoded key; an empty enctype list gives an empty map,
     * and a repeated enctype number overwrites the earlier entry.
     */
    private Map<Integer, byte[]> generateKeyBytes(List<EncryptionType> enctypes, String userPrincipalName, char[] password) {
        Map<Integer, byte[]> result = new HashMap<>();

        for (EncryptionType enctype : enctypes) {
            byte[] bytes = new KerberosKey(new KerberosPrincipal(userPrincipalName), password, enctype.getKerberosKeyName()).getEncoded();
            result.put(enctype.getEnctype(), bytes);
        }

        return result;
    }

    /**
     * Puts the four connection fields, password included, into the model under their own names.
     */
    private void copyConnectionAttrs(Map<String, Object> model, String serviceAccount, String serviceAccountPassword, String directory, String adServer) {
        model.put("serviceAccount", serviceAccount);
        model.put("serviceAccountPassword", serviceAccountPassword);
        model.put("directory", directory);
        model.put("adServer", adServer);
    }

    @NotNull
    private InitialDirContext getContext(String serviceAccount, String serviceAccountPassword, String ldapServerUrl) throws NamingException {
        try {
            return new InitialDirContext(directoryManager.getLdapEnv(ldapServerUrl, serviceAccount, serviceAccountPassword));
        } catch (AuthenticationException e) {
            return new InitialDirContext(directoryManager.getLdapEnv(ldapServerUrl, serviceAccount, serviceAccountPassword + "\n"));
        }
    }

    /**
     * Resolves the LDAP URL. custom returns the typed server URL, a numeric directory id returns
     * the ldap.url attribute of the matching active MS AD directory, and a null or unmatched id
     * falls back to the typed URL. A non-numeric value other than custom makes parseLong throw
     * NumberFormatException.
     */
    private String getKdc(String directory, String adServerUrl) {
        if ("custom".equals(directory)) {
            return adServerUrl;
        } else if (directory != null) {
            long directoryId = Long.parseLong(directory);
            for (DomainDirectory domainDirectory : directoryManager.getActiveMsAdDirectories()) {
                if (domainDirectory.getDirectory().getId().longValue() == directoryId) {
                    return domainDirectory.getDirectory().getAttributes().get("ldap.url");
                }
            }
        }
        return adServerUrl;
    }

    /**
     * Pairs a directory with its guessed service account for the page; the account is null when no
     * single match was found.
     */
    public static class UserDirWithAccount {

        private final DomainDirectory directory;
        private final String serviceAccount;

        public UserDirWithAccount(DomainDirectory directory, String serviceAccount) {
            this.directory = directory;
            this.serviceAccount = serviceAccount;
        }

        public DomainDirectory getDirectory() {
            return directory;
        }

        public String getServiceAccount() {
            return serviceAccount;
        }
    }

}
