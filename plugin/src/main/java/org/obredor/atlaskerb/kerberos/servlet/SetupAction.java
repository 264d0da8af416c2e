/*
 * Runs a multi-page setup wizard over HTTP, built from a fixed, ordered list of steps. Each step
 * can show itself by filling the template model, process a submitted form, or guess its value with
 * no user input. GET renders the first step along with a preview of the automatic guesses. POST
 * either runs every guess and jumps straight to the last step, re-shows a named step, moves back,
 * or processes the current step and advances only when it succeeds. State travels between requests
 * only as request parameters, which are copied into a fresh model on each POST, and every LDAP or
 * DNS lookup opens and closes its own JNDI context.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.DnsRecord;
import org.obredor.atlaskerb.DnsUtils;
import org.obredor.atlaskerb.DomainDirectory;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.LdapPrincipalSearcher;
import org.obredor.atlaskerb.LdapTestResult;
import org.obredor.atlaskerb.LdapTestTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.kerberos.AtlDirectoryManager;
import org.obredor.atlaskerb.kerberos.keytab.EncryptionType;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.TextParseException;

/**
 * The step list is built once per servlet instance and shared by all requests, so steps keep no
 * per-request fields and put everything they produce into the model map passed to them.
 */
public class SetupAction extends RequireAdminServlet {

    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final AtlDirectoryManager directoryManager;
    private final UserLookupService userLookupService;
    private final KerbConfManager kerbConfManager;
    /**
     * Order matters: doGetKsso shows element 0, the guess shortcut shows the last element, and
     * back/next move by list position. canGuess also runs guesses in this order, so later steps
     * can read what earlier ones stored, such as directory before realm and serviceName before
     * account.
     */
    private final List<Step> steps = new ArrayList<Step>();
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Step names must be unique, because getStep returns the first step whose name matches the
     * posted "step" parameter.
     */
    @Inject
    public SetupAction(RequireAdminServletDependencyBucket bucket, LdapPrincipalSearcher ldapPrincipalSearcher, AtlDirectoryManager directoryManager) {

        super(bucket);
        this.templateRenderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.userLookupService = bucket.getUserLookupService();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;

        steps.add(new StartStep());
        steps.add(new AdConnectStep());
        steps.add(new ServiceNameStep());
        steps.add(new RealmStep());
        steps.add(new AccountStep());
        steps.add(new EncryptionStep());
        steps.add(new SummaryStep());

    }

    /**
     * Two separate models are used so that guessed values sit under the "guess" key and do not mix
     * with the page's own values. Because canGuess stops at the first failing step, the guess map
     * may be only partly filled when canGuess is false.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Map <String, Object> model = newModel(req);
        Map <String, Object> guess = newModel(req);
        model.put("canGuess", canGuess(req, guess));
        model.put("guess", guess);
        Step firstStep = steps.get(0);
        showStep(req, resp, model, firstStep);
    }

    /**
     * The order here matters: the step fills the model first, and then the derived and common
     * values are added, so displayName always ends up as the application's display name whatever
     * the step put there.
     */
    private void showStep(HttpServletRequestFacade req, HttpServletResponseFacade resp, Map<String, Object> model, Step step) throws IOException {
        model.put("step", step.getName());
        step.show(req, model);
        // Derives a file-name form of the service name, for example "host.example.com:8443"
        // becomes "host.example.com_8443". StringUtils.replace returns null when serviceName is
        // absent from the model.
        model.put("serviceNameFilename", StringUtils.replace((String) model.get("serviceName"), ":", "_"));
        model.put("displayName", applicationProperties.getDisplayName());

        resp.setContentType("text/html");
        try {
            // Rendering failures are rethrown unchecked instead of through this method's
            // IOException clause.
            templateRenderer.render("templates/atlaskerb/setup.vm", model, resp.getWriter());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        super.doPostKsso(req, resp);

        boolean canGuess = req.getParameter("guess") != null;
        if (canGuess) {
            // The guess model is built without copyParams, so the guesses work only from the
            // request host and the configured directories, not from the submitted form fields.
            Map <String, Object> model = newModel(req);
            if (!canGuess(req, model)) {
                canGuess = false;
            }
            if (canGuess) {
                Step lastStep = steps.get(steps.size() - 1);
                showStep(req, resp, model, lastStep);
                return;
            }
        }

        // A failed guess attempt leaves its partial values behind in the discarded model, and
        // normal processing starts again from the posted parameters.
        Map<String, Object> model = newModel(req);
        copyParams(req, model);

        // A null step parameter matches no step, because equals(null) is false, so it ends in the
        // redirect below.
        Step step = getStep(req.getParameter("step"));
        if (step != null) {
            if (req.getParameter("showStep") != null) {
                showStep(req, resp, model, step);
                return;
            }

            Step nextStep = null;
            if (req.getParameter("back") != null) {
                nextStep = getPreviousStep(step);
            } else {
                if (step.process(req, model)) {
                    nextStep = getNextStep(step);
                } else {
                    nextStep = step;
                }
            }

            // nextStep is null when going back from the first step or forward from the last one,
            // so the current step is shown again.
            if (nextStep == null) {
                nextStep = step;
            }

            showStep(req, resp, model, nextStep);
            return;
        }

        resp.sendRedirect("setup");
    }

    /**
     * Stops at the first step whose guess returns false. The model keeps whatever the earlier,
     * successful steps stored.
     */
    private boolean canGuess(HttpServletRequestFacade req, Map<String, Object> model) {
        for (Step step : steps) {
            if (!step.guess(req, model)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps are compared by identity. The loop stops at index 1 because the first step has no
     * predecessor, so a first step, or a step not in the list, yields null.
     */
    private Step getPreviousStep(Step step) {
        for (int i=steps.size()-1; i >= 1; i--) {
            Step next = steps.get(i);
            if (next == step) {
                return steps.get(i-1);
            }
        }
        return null;
    }

    /**
     * For the last step, hasNext() is false after it, so the loop runs out and null is returned.
     */
    private Step getNextStep(Step step) {
        Iterator<Step> iterator = steps.iterator();
        while (iterator.hasNext()) {
            Step next = iterator.next();
            if (next == step && iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    private Step getStep(String name) {
        for (Step step : steps) {
            if (step.getName().equals(name)) {
                return step;
            }
        }
        return null;
    }

    /**
     * Trims leading labels until only two remain, then reads the TXT record of
     * "_kerberos.<domain>" through the JNDI DNS provider. For example, "app.corp.example.com"
     * becomes "corp.example.com" and then "example.com". A single-label host stays unchanged.
     */
    private void guessRealmUsingDns(Map<String, Object> model, String serverName) {
        String domain = serverName;
        // The loop continues while there is a second dot after the first, so a name with exactly
        // one dot stops the loop.
        while (domain.contains(".") && domain.indexOf(".", domain.indexOf(".") + 1) != -1) {
            domain = domain.substring(domain.indexOf(".") + 1);
        }

        model.put("realmDomain", domain);

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

        DirContext context = null;
        String providerUrl = null;
        String kerberosRecord = null;
        try {
            context = new InitialDirContext(env);
            // The provider URL is read from the context's environment only so it can be reported
            // in the model and in log messages.
            providerUrl = context.getEnvironment().get("java.naming.provider.url").toString();


            kerberosRecord = "_kerberos." + domain;
            Attributes attributes = context.getAttributes(kerberosRecord, new String[] {"TXT"});
            // Only the first TXT value is used, and it is uppercased into the realm, for example
            // "example.com" becomes "EXAMPLE.COM". The source record and provider are kept so the
            // page can show where the suggestion came from.
            if (attributes.size() > 0) {
                String value = attributes.get("TXT").get().toString();
                String realm = value.toUpperCase();
                model.put("suggestedRealm", realm);
                model.put("realmGuessedFromRecord", kerberosRecord);
                model.put("realmGuessedFromRecordValue", value);
                model.put("realmGuessedFromDnsProvider", providerUrl);
            }

        } catch (NameNotFoundException e) {
            model.put("ldapServerNotFound", true);
        } catch (NamingException e) {
            log.error("Failed to lookup realm guessed from record '" + Option.of(kerberosRecord).getOrElse("")
                + "' using providerUrl '" + Option.of(providerUrl).getOrElse("") + "'");
            model.put("ldapServerNotFound", true);
        } finally {
            // A failure while closing the context is logged and flagged the same way as a lookup
            // failure.
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    log.error("Failed to lookup realm guessed from record '" + Option.of(kerberosRecord).getOrElse("")
                        + "' using providerUrl '" + Option.of(providerUrl).getOrElse("") + "' with context " + context);
                    model.put("ldapServerNotFound", true);
                }
            }

        }
    }

    /**
     * "manual" is written by AdConnectStep.process when the user does not fetch values from AD. It
     * comes back on later POSTs through the "directory" parameter.
     */
    private boolean isManual(Map<String, Object> model) {
        return "manual".equals(model.get("directory"));
    }

    /**
     * Fills "spnMatches" for the account page. LDAP errors are swallowed so the page still
     * renders, just without matches.
     */
    private void accountParams(Map<String, Object> model) {
        model.put("displayName", applicationProperties.getDisplayName());
        try {
            lookupSpn(model);
        } catch (NamingException ignored) {
        }
    }

    /**
     * Reads the root DSE (empty base name, object scope) and treats the server as Active Directory
     * only when both forestfunctionality and defaultNamingContext are present. Connection and
     * search errors propagate to AdConnectStep, which turns them into messages, while a failure to
     * close becomes a RuntimeException.
     */
    private boolean ldapConnect(Map<String, Object> model) throws NamingException {
        InitialDirContext context = null;

        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);
            context = new InitialDirContext(env);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = context.search("", "(objectClass=*)", sc).next().getAttributes();
            return rootAttrs.get("forestfunctionality") != null && rootAttrs.get("defaultNamingContext") != null;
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
     * accountValid starts true, and each check can only clear it. AES128 needs the account's
     * AES128 on and AES256 off, AES256 needs AES256 on, and RC4 needs both AES types off. For
     * example, enctype "aes128-sha1" on an account that supports both types sets disableAES256 and
     * makes it invalid. Nothing happens when no account info is present.
     */
    private void validateAccountInfo(HttpServletRequestFacade req, Map<String, Object> model) {
        LdapTestResult accountInfo = (LdapTestResult) model.get("accountInfo");
        if (accountInfo != null) {
            model.put("accountValid", true);

            if ("AES128-SHA1".equalsIgnoreCase((String) model.get("enctype"))) {
                if (!accountInfo.isEncryptionTypeSupported("AES128-SHA1")) {
                    model.put("needAES128", true);
                    model.put("accountValid", false);
                }
                if (accountInfo.isEncryptionTypeSupported("AES256-SHA1")) {
                    model.put("disableAES256", true);
                    model.put("accountValid", false);
                }

            }

            if ("AES256-SHA1".equalsIgnoreCase((String) model.get("enctype"))) {
                if (!accountInfo.isEncryptionTypeSupported("AES256-SHA1")) {
                    model.put("needAES256", true);
                    model.put("accountValid", false);
                }
            }

            if ("RC4-HMAC-NT".equalsIgnoreCase((String) model.get("enctype"))) {
                if (accountInfo.isEncryptionTypeSupported("AES256-SHA1")) {
                    model.put("disableAES256", true);
                    model.put("accountValid", false);
                }

                if (accountInfo.isEncryptionTypeSupported("AES128-SHA1")) {
                    model.put("disableAES128", true);
                    model.put("accountValid", false);
                }
            }

            // If userAccountControl cannot be read, only a flag is set and the account-state
            // checks are skipped. Validity then rests on the encryption checks alone. Otherwise, a
            // DES-only, disabled or expired account, or a password that can expire, is invalid.
            if (accountInfo.getUnreadableAttributes().contains("userAccountControl")) {
                model.put("misisingUserAccountControl", true);
            } else {
                if (accountInfo.isAccountDesOnly() || accountInfo.isAccountDisabled() || accountInfo.isAccountPasswordHasExpired() || !accountInfo.isAccountPasswordNeverExpires()) {
                    model.put("accountValid", false);
                }
            }

        }
    }

    /**
     * Reads defaultNamingContext and the first domainFunctionality value from the root DSE, and
     * records in "AESUnsupported" whether that level supports AES. It then searches under the
     * naming context for the trimmed account name. The model must already hold "account". The
     * first hit is stored as "accountInfo", but the whole list is returned so callers can insist
     * on exactly one match.
     */
    private List<LdapTestResult> lookupAccount(Map<String, Object> model) throws NamingException {
        DirContext context = null;
        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);
            context = new InitialDirContext(env);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = context.search("", "(objectClass=*)", sc).next().getAttributes();

            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();
            model.put("AESUnsupported", !new LdapTestTool().functionalLevelSupportsAES((String) rootAttrs.get("domainFunctionality").get(0)));

            String lookupAccount = model.get("account").toString().trim();
            List<LdapTestResult> accountResult = ldapPrincipalSearcher.findAccountsForAccountName(context, defaultNamingContext, lookupAccount, kerbConfManager.isLdapFilterEncoding());
            if (!accountResult.isEmpty()) {
                model.put("accountInfo", accountResult.get(0));
            }
            return accountResult;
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
     * Searches the directory for accounts holding the SPN "HTTP/<serviceName>", for example
     * "HTTP/app.example.com". The result is always stored as "spnMatches", even when empty.
     */
    private List<LdapTestResult> lookupSpn(Map<String, Object> model) throws NamingException {
        String lookupSpn = "HTTP/" + model.get("serviceName");
        DirContext context = null;
        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);
            context = new InitialDirContext(env);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = context.search("", "(objectClass=*)", sc).next().getAttributes();

            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

            List<LdapTestResult> result = ldapPrincipalSearcher.findAccountsForSpn(context, defaultNamingContext, lookupSpn, true);
            model.put("spnMatches", result);
            return result;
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
     * Each POST rebuilds its state only from these eight parameters, so the form must send them
     * all back. serviceName is lowercased and realm uppercased, for example "example.com" becomes
     * "EXAMPLE.COM", and missing parameters become null entries.
     */
    private void copyParams(HttpServletRequestFacade req, Map<String, Object> model) {
        model.put("serviceName", lowercase(req, "serviceName"));
        model.put("directory", req.getParameter("directory"));
        model.put("ldap_baseurl", req.getParameter("ldap_baseurl"));
        model.put("ldap_username", req.getParameter("ldap_username"));
        model.put("ldap_password", req.getParameter("ldap_password"));
        model.put("realm", uppercase(req, "realm"));
        model.put("account", req.getParameter("account"));
        model.put("enctype", req.getParameter("enctype"));
    }

    private String lowercase(HttpServletRequestFacade req, String paramName) {
        String value = req.getParameter(paramName);
        return value == null ? null : value.toLowerCase();
    }
    private String uppercase(HttpServletRequestFacade req, String paramName) {
        String value = req.getParameter(paramName);
        return value == null ? null : value.toUpperCase();
    }

    /**
     * Turns the naming context into a realm. For example, "DC=Corp,DC=Example,DC=com" is
     * lowercased, then "dc=" is dropped to give "corp,example,com", commas become dots, and the
     * result is uppercased to "CORP.EXAMPLE.COM". It returns null when the attribute is missing,
     * which makes RealmStep.guess fail.
     */
    private String lookupRealm(Map<String, Object> model) throws NamingException {
        DirContext context = null;

        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);
            context = new InitialDirContext(env);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = context.search("", "(objectClass=*)", sc).next().getAttributes();

            Attribute dncAttr = rootAttrs.get("defaultNamingContext");
            if (dncAttr == null) {
                return null;
            }

            String defaultNamingContext = (String) dncAttr.get();
            String realm = defaultNamingContext.toLowerCase().replace("dc=", "").replace(',', '.').toUpperCase();
            model.put("suggestedRealm", realm);
            model.put("defaultNamingContext", defaultNamingContext);
            return realm;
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
     * A "directory" value equal to the id of an active LDAP directory uses that directory's
     * environment. Null, "custom", or any value that matches no active id (such as "manual") falls
     * back to the URL and credentials entered in the form.
     */
    private Hashtable<String,String> getEnvForDirectoryOrConnectionDetails(Map<String, Object> model) {
        String dirId = (String) model.get("directory");
        if (dirId != null && !"custom".equals(dirId)) {
            for (Directory directory : directoryManager.getActiveLdapDirectories()) {
                if (directory.getId().toString().equals(dirId)) {
                    return directoryManager.getEnvForDirectory(directory);
                }
            }
        }
        String baseUrl = (String) model.get("ldap_baseurl");
        return directoryManager.getLdapEnv(addLdapProtocol(baseUrl), (String) model.get("ldap_username"), (String) model.get("ldap_password"));
    }

    public static String addLdapProtocol(String baseUrl) {
        if (baseUrl != null && !baseUrl.startsWith("ldap://") && !baseUrl.startsWith("ldaps://")) {
            if (baseUrl.endsWith(":636")) {
                baseUrl = "ldaps://" + baseUrl;
            } else {
                baseUrl = "ldap://" + baseUrl;
            }
        }
        return baseUrl;
    }

    /**
     * A step's name is both the "step" parameter value and the template's step key. process
     * returns true to advance and false to show the step again with flags it put in the model.
     * guess stores the value the step would collect and returns false when it cannot, which ends
     * the whole guess chain.
     */
    abstract class Step {

        private final String name;

        public Step(String name) {
            this.name = name;
        }

        abstract boolean process(HttpServletRequestFacade req, Map<String, Object> model);

        public String getName() {

            return name;
        }

        public abstract void show(HttpServletRequestFacade req, Map<String, Object> model);

        public abstract boolean guess(HttpServletRequestFacade req, Map<String, Object> model);
    }

 /**
  * Never blocks, either when guessing or when processing. The page reads the canonical and
  * absolute base URLs side by side.
  */
 class StartStep extends Step {
        public StartStep() {
            super("start");
        }

        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            return true;
        }

        @Override
        boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("host", req.getServerName());

            String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
            model.put("configuredBaseUrl", baseUrl);

            String actualUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            model.put("actualBaseUrl", actualUrl);

            model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());


        }
    }

    /**
     * Lets the user pick a configured AD directory or enter custom connection details. The
     * connection is checked only when values are fetched from AD.
     */
    class AdConnectStep extends Step {
        public AdConnectStep() {
            super("ad");
        }

        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            // Guessing succeeds only when exactly one active AD directory exists. With zero or
            // several, the choice is ambiguous and the guess fails.
            List<DomainDirectory> activeLdapDirectories = directoryManager.getActiveMsAdDirectories();
            if (activeLdapDirectories.size() == 1) {
                model.put("directory", activeLdapDirectories.get(0).getDirectory().getId().toString());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            // Only this exact button label triggers a connection. Any other submit switches to
            // manual mode and advances without touching LDAP.
            if ("Fetch values from AD".equals(req.getParameter("ad_connect"))) {

                // For custom details, all three fields are required. Every missing field is
                // flagged at once so the form can mark them together.
                if ("custom".equals(model.get("directory"))) {
                    String ldap_baseurl = (String) model.get("ldap_baseurl");
                    String ldap_username = (String) model.get("ldap_username");
                    String ldap_password = (String) model.get("ldap_password");

                    boolean formValid = true;
                    if (isBlank(ldap_baseurl)) {
                        model.put("hostRequired", true);
                        formValid = false;
                    }

                    if (isBlank(ldap_username)) {
                        model.put("usernameRequired", true);
                        formValid = false;
                    }

                    if (isBlank(ldap_password)) {
                        model.put("passwordRequired", true);
                        formValid = false;
                    }

                    if (!formValid) {
                        return false;
                    }
                }

                // Connect
                try {
                    if (ldapConnect(model)) {
                        return true;
                    } else {
                        model.put("notActiveDirectory", true);
                        return false;
                    }

                } catch (NamingException e) {
                    // The root cause is compared by exact class, so subclasses fall through. For
                    // example, an UnknownHostException root becomes "Unknown host". Any failure,
                    // whether mapped to a message or not, sets connectionFailed and keeps the user
                    // on this step.
                    if (e instanceof AuthenticationException) {
                        model.put("authError", "Wrong username or password");
                    } else if (e instanceof  CommunicationException && e.getRootCause() != null) {
                        if (e.getRootCause().getClass() == UnknownHostException.class) {
                            model.put("serverError", "Unknown host");
                        } else if (e.getRootCause().getClass() == ConnectException.class) {
                            if (e.getRootCause().getMessage().toLowerCase().contains("operation timed")) {
                                model.put("serverError", "Connection timed out");
                            } else if (e.getRootCause().getMessage().toLowerCase().contains("refused")) {
                                model.put("serverError", "Connection refused");
                            }
                        } else if (e.getRootCause().getClass() == SocketTimeoutException.class) {
                            model.put("serverError", "Connection timed out");
                        }
                    }

                    model.put("connectionFailed", true);
                    return false;
                }
            } else {
                model.put("directory", "manual");
            }

            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            model.put("step", "ad");
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("userDirectories", directoryManager.getActiveMsAdDirectories());
        }
    }

    /**
     * Whitespace-only input counts as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Collects the fully qualified host name the service is reached by.
     */
    class ServiceNameStep extends Step {
        public ServiceNameStep() {
            super("serviceName");
        }

        /**
         * Guesses the service name from the DNS A record of the request's host. Only a
         * TextParseException makes the guess fail.
         */
        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            try {
                String serverName = req.getServerName();
                DnsRecord dnsRecord = DnsUtils.lookup(serverName);
                model.put("serviceName", dnsRecord.getARecord());
                return true;
            } catch (TextParseException e) {
                return false;
            }

        }

        @Override
        boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            // Checks the raw parameter. A value without a dot, such as "app", is rejected as not
            // fully qualified.
            String serviceName = req.getParameter("serviceName");
            if (isBlank(serviceName)) {
                model.put("required", true);
                return false;
            }
            if (!serviceName.contains(".")) {
                model.put("fqdnRequired", true);
                return false;
            }
            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            // guessedName starts as the request host and is replaced by the A record name when the
            // DNS lookup succeeds. A failed lookup leaves the host and sets dnsFailed.
            String serverName = req.getServerName();
            model.put("host", serverName);
            model.put("shortForm", !serverName.contains("."));
            model.put("guessedName", serverName);
            try {
                DnsRecord dnsRecord = DnsUtils.lookup(serverName);
                model.put("aRecord", dnsRecord.getARecord());
                model.put("cnameAlias", dnsRecord.getCNAMEalias());
                model.put("guessedName", dnsRecord.getARecord());
            } catch (TextParseException e) {
                model.put("dnsFailed", true);
            }
        }
    }

    /**
     * Suggests the Kerberos realm from the directory's naming context, or from DNS in manual mode.
     */
    class RealmStep extends Step {
        public RealmStep() {
            super("realm");
        }

        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            try {
                // lookupRealm runs on a copy so that its suggestedRealm and defaultNamingContext
                // entries do not leak into the guess model. Only "realm" is written back.
                HashMap<String, Object> copy = new HashMap<String, Object>();
                copy.putAll(model);
                String realm = lookupRealm(copy);
                if (realm == null) {
                    return false;
                }
                model.put("realm", realm);
                return true;
            } catch (NamingException e) {
                return false;
            }
        }

        @Override
        boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            if (isBlank(req.getParameter("realm"))) {
                model.put("required", true);
                return false;
            }
            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            // In directory mode, the realm comes from the LDAP naming context, and LDAP errors
            // just leave no suggestion. In manual mode, it comes from the DNS TXT record.
            if (!isManual(model)) {
                try {
                    lookupRealm(model);
                } catch (NamingException ignored) {

                }
            } else {
                guessRealmUsingDns(model, req.getServerName());
            }
        }
    }

    class AccountStep extends Step {
        public AccountStep() {
            super("account");
        }

        /**
         * Exactly one account holding the HTTP SPN is taken as the account. With none, a generated
         * name is used. Several matches make the guess fail, because the choice is ambiguous.
         */
        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            try {
                List<LdapTestResult> spnMatches = lookupSpn(model);
                if (spnMatches.size() == 1) {
                    model.put("account", spnMatches.get(0).getServicePrincipalUsername());
                    return true;
                } else {
                    if (spnMatches.size() == 0) {
                        model.put("account", defaultUsername((String) model.get("serviceName")));
                        return true;
                    }

                    return false;

                }
            } catch (NamingException e) {
                return false;
            }


        }

        @Override
        boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            if (isBlank(req.getParameter("account"))) {
                model.put("required", true);
                return false;
            }

            // In directory mode, "change_account" and "reload_account" only re-show the step. A
            // single matching account that lacks "HTTP/<serviceName>" among its SPN aliases
            // (compared case-insensitively) stops the flow as "existingAccount" until the user
            // confirms with "use_existing_account". LDAP errors let the step pass.
            if (!isManual(model)) {

                if (req.getParameter("change_account") != null) {
                    return false;
                }

                if (req.getParameter("reload_account") != null) {
                    return false;
                }

                try {
                    List<LdapTestResult> ldapTestResults = lookupAccount(model);
                    if (ldapTestResults.size() == 1) {
                        LdapTestResult result = ldapTestResults.get(0);
                        String expectedSpn = "HTTP/" + req.getParameter("serviceName");

                        if (result.getServicePrincipalAliases().stream().noneMatch(spn -> spn.equalsIgnoreCase(expectedSpn)) && req.getParameter("use_existing_account") == null) {
                            model.put("existingAccount", result);
                            return false;

                        }
                    }
                } catch (NamingException e) {
                    return true;
                }
            }

            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            model.put("suggestedAccount", defaultUsername((String) model.get("serviceName")));
            model.put("displayName", applicationProperties.getDisplayName());
            if (!isManual(model)) {
                accountParams(model);
            }
        }

        /**
         * Builds "svc-" plus the first four letters of the display name (left out when the service
         * name already contains them), then "sso-" and the first host label cut to eight
         * characters with trailing dashes removed. For example, "Tracker" with
         * "issues-prod-01.example.com" gives "svc-tracsso-issues-p", and a host label
         * "abcdefg-hij" is cut to "abcdefg". A null service name gives "svc-tracsso".
         */
        private String defaultUsername(String serviceName) {
            StringBuilder sb = new StringBuilder("svc-");
            String prodName = applicationProperties.getDisplayName().toLowerCase();
            if (prodName.length() > 4) {
                prodName = prodName.substring(0, 4);
            }

            if (serviceName == null || !serviceName.toLowerCase().contains(prodName)) {
                sb.append(prodName);
            }
            sb.append("sso");
            if (serviceName != null) {
                String instance = serviceName.contains(".") ? serviceName.substring(0, serviceName.indexOf(".")) : serviceName;
                if (instance.length() > 8) {
                    instance = instance.substring(0,8);
                    while (instance.endsWith("-")) {
                        instance = instance.substring(0, instance.length() - 1);
                    }
                }

                sb.append("-").append(instance);
            }
            return sb.toString();
        }
    }

    class EncryptionStep extends Step {
        public EncryptionStep() {
            super("encryption");
        }

        /**
         * Runs show on a copy to get the recommendation and writes only its ktpass name as
         * "enctype". This guess always succeeds.
         */
        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            Map<String, Object> tempModel = new HashMap<String, Object>();
            tempModel.putAll(model);
            show(req, tempModel);
            EncryptionType encType = (EncryptionType) tempModel.get("recommendedEncType");
            model.put("enctype", encType.getKtpassName());
            return true;
        }

        @Override
        boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            // limitedKeyLength is read from the model after TestKerberosAction.checkMaxKeyLength
            // has run on it.
            TestKerberosAction.checkMaxKeyLength(model);

            model.put("availableEncTypes", Arrays.asList(EncryptionType.byEncType(18), EncryptionType.byEncType(17), EncryptionType.byEncType(23)));

            EncryptionType accountEncryptionType = null;
            Boolean aesUnSupported = null;
            boolean limitedKeyLength = Boolean.TRUE.equals(model.get("limitedKeyLength"));

            // The account's strongest type counts only when exactly one account matches.
            // "AESUnsupported" is set by lookupAccount and is left null in manual mode or when
            // LDAP fails.
            if (!isManual(model)) {
                try {
                    List<LdapTestResult> ldapTestResults = lookupAccount(model);
                    if (ldapTestResults.size() == 1) {
                        LdapTestResult result = ldapTestResults.get(0);
                        model.put("accountInfo", result);
                        accountEncryptionType = result.getStrongestEncryptionType();
                    }
                    if (Boolean.TRUE.equals(model.get("AESUnsupported"))) {
                        aesUnSupported = true;
                    }
                } catch (NamingException e) {
                    // ignore
                }
            }

            model.put("recommendedEncType", recommendEncryptionType(accountEncryptionType, aesUnSupported, limitedKeyLength));
        }

        /**
         * Picks in this order: rc4 when AES is unsupported. Otherwise, with no account info,
         * aes128 if key length is limited and aes256 if not. An account whose strongest type is
         * aes256 is downgraded to aes128 under a limited key length, and any other account keeps
         * its strongest type.
         */
        private EncryptionType recommendEncryptionType(EncryptionType accountEncryptionType, Boolean aesUnSupported, boolean limitedKeyLength) {
            EncryptionType rc4 = EncryptionType.byEncType(23);
            EncryptionType aes128 = EncryptionType.byEncType(17);
            EncryptionType aes256 = EncryptionType.byEncType(18);

            if (Boolean.TRUE.equals(aesUnSupported)) {
                return rc4;
            } else if (accountEncryptionType == null) {
                return limitedKeyLength ? aes128 : aes256;
            }
            else {
                if (accountEncryptionType.getEnctype() == aes256.getEnctype() && limitedKeyLength) {
                    return aes128;
                }
                return accountEncryptionType;

            }
        }
    }

    /**
     * Final page, which reports whether a keytab is configured and, in directory mode, checks the
     * chosen account.
     */
    class SummaryStep extends Step {
        public SummaryStep() {
            super("summary");
        }

        @Override
        public boolean guess(HttpServletRequestFacade req, Map<String, Object> model) {
            return true;
        }

        @Override
        boolean process(HttpServletRequestFacade req, Map<String, Object> model) {
            return true;
        }

        @Override
        public void show(HttpServletRequestFacade req, Map<String, Object> model) {
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("host", req.getServerName());
            model.put("manageKeytab", kerbConfManager.isKeytabConfigured());
            TestKerberosAction.checkMaxKeyLength(model);

            if (!isManual(model)) {
                Hashtable env = getEnvForDirectoryOrConnectionDetails(model);
                try {
                    URI providerUrl = new URI(env.get("java.naming.provider.url").toString());
                    model.put("suggestedADServer", providerUrl.getHost());
                } catch (URISyntaxException ignored) {

                }
                try {
                    lookupAccount(model);
                    validateAccountInfo(req, model);
                } catch (NamingException e) {
                    //ignore
                }
            }

        }
    }
}
