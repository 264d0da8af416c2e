/*
 * Serves an admin-only diagnostic page that tries a Kerberos SPNEGO handshake with the current
 * browser and reports why single sign-on would or would not work. doGetKsso builds one model map
 * per request, and a chain of check and add methods writes flags, values and error text into it.
 * tryNegotiation then decodes the Negotiate header, findUser and checkUserAccess resolve the
 * authenticated principal, and decodeKerberosToken compares the ticket against the configured
 * keytab. Several checks read keys written by earlier ones, so the call order in doGetKsso
 * matters. The finished model is rendered through Velocity templates, or reduced to a one-line
 * success text for ajax requests.
 */
package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.CheckedFunction1;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.DnsRecord;
import org.obredor.atlaskerb.DnsUtils;
import org.obredor.atlaskerb.ExceptionTool;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.IpRestrictionFilter;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.Keytab;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.kerberos.keytab.EncryptionType;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.userlookup.UsernameTransformAction;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.velocity.model.DirectoryDto;
import org.evletor.serberuhs.DecodedKerberosToken;
import org.evletor.serberuhs.SpNego;
import org.evletor.serberuhs.SpNegoResult;
import org.evletor.serberuhs.exceptions.NtlmTokenException;
import org.evletor.serberuhs.keytab.KeytabInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.TextParseException;

/**
 * Diagnostic servlet behind RequireAdminServlet; the fields hold only collaborators, and every
 * result of a request lives in the model map built for that request.
 */
public class TestKerberosAction extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(TestKerberosAction.class);
    /**
     * These collaborators are all taken from the dependency bucket in the constructor and never
     * reassigned.
     */
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    @Inject
    public TestKerberosAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.idpConfManager = bucket.getIdpConfManager();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // Starts from the base model produced by the superclass; every check below adds keys to
        // this same map, and the templates read them by name.
        Map<String, Object> model = newModel(req);

        model.put("exceptionTool", new ExceptionTool());
        // The list is stored in the model by reference, so errors added later still reach the
        // template; an ajax request only reports success while it stays empty.
        List<String> errors = new ArrayList<>();
        model.put("errors", errors);

        checkNonstandardSeraphAuthenticator(model, errors);
        checkPublicAccessVsPreemptive(model);
        checkPublicAccessVsRequiredGroups(model);

        // Must run before checkGitCnameSetup, because checkDns inside it stores the "host" and
        // "isCNAME" keys that method reads. Its "remoteAddr" value is later replaced by
        // checkIpRestrictions.
        addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager, applicationProperties, userLookupService, hostApp, "Kerberos");
        checkLicensing(model);
        checkRequestUrlStartsWithBaseUrl(req, model);
        addHostAndDomainName(model, req.getHeader("Host"));
        checkIpRestrictions(req, model);
        checkDisabledUserAgent(req, model);
        checkJavaVersion(model);
        checkSupportedBrowser(model, req.getHeader("User-Agent"));
        checkGitCnameSetup(model);
        checkUsingIpAddress(model, req);

        // The keytab is rebuilt from the configured entries here, and again in checkGitCnameSetup
        // and decodeKerberosToken; none of them shares an instance.
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));

        SpNego result = null;
        // Negotiation is only attempted when the JCE policy check passes; otherwise result stays
        // null, no user is looked up and the ajax branch cannot report success.
        boolean policyFilesValid = checkMaxKeyLength(model);
        model.put("policyFilesValid", policyFilesValid);
        boolean kerberosEnabledForUser = false;

        if (policyFilesValid) {
            result = tryNegotiation(model, req, resp);
            if (result != null && result.getResult() == SpNegoResult.AUTHORIZED) {
                // findUser also fills userProfile, canLogin and the lookup details, and returns
                // null when no matching, present user was found.
                Principal principal = findUser(result, model, req);

                if (principal != null) {
                    KerbConfManager.KerberosUserPermissionType kerberosUserPermission = kerbConfManager.getKerberosUserPermission();
                    model.put("kerberosUserPermission",kerberosUserPermission);
                    // Only reached when a principal was found; otherwise kerberosEnabledForUser
                    // keeps false.
                    kerberosEnabledForUser = checkUserAccess(principal,kerberosUserPermission);
                    model.put("kerberosEnabledForUser",kerberosEnabledForUser);
                    model.put("globalIpRestrictionTypeUnrestricted", kerbConfManager.getIpRestrictionConfig().getGlobalRestrictionType()== KerbConfManager.IpRestrictionType.UNRESTRICTED);
                }

                String enforceIP = kerbConfManager.getRemoteIpAddress(req);
                // putIfAbsent keeps any value already stored under this key, so the global IP
                // check only adds it when nothing set it earlier.
                model.putIfAbsent("isIpValidGlobal", kerbConfManager.getIpRestrictionConfig().getGlobalIpFilter().isRemoteAddressEnabled(enforceIP));
            }
        }

        // With a keytab parameter and a user who can log in, the admin is sent back to the config
        // page instead of seeing the report; canLogin is only set by findUser.
        if (req.getParameter("keytab") != null && Boolean.TRUE.equals(model.get("canLogin"))) {
            resp.sendRedirect("config");
            return;
        }

        resp.setContentType("text/html");
        // The ajax branch writes a body only on full success: no errors, an AUTHORIZED result and
        // Kerberos enabled for the user. In every other case the response stays empty and keeps
        // whatever status tryNegotiation set, for example 401 with a Negotiate challenge.
        if (req.getParameter("ajax")!=null) {
            if (errors.isEmpty() && result!=null && result.getResult()==SpNegoResult.AUTHORIZED &&  kerberosEnabledForUser) {
                UserProfile userProfile = (UserProfile) model.get("userProfile");
                if (userProfile != null) {
                    resp.setHeader("X-Kerberos-Success", "true");
                    resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    // The text is the user's full name followed by the authorized principal, for
                    // example "(Principal: user@REALM)".
                    resp.getWriter().print(userProfile.getFullName() + " (Principal: " + result.getAuthorizedPrincipal() + ")");
                } else {
                    // Reached when a principal passed every check but the user manager returned no
                    // profile for it.
                    resp.sendError(404);
                }
            }
        } else {
            // The debug section is rendered first into a string so the main template can embed it
            // through the debugInfo key.
            StringWriter debuginfo = new StringWriter();
            renderer.render("templates/atlaskerb/debuginfo.vm", model, debuginfo);
            model.put("debugInfo", debuginfo);

            renderer.render("templates/atlaskerb/testresult.vm", model, resp.getWriter());
        }
    }

    private void checkRequestUrlStartsWithBaseUrl(HttpServletRequestFacade req, Map<String, Object> model) {
        String reqBaseUrl = HttpUrlUtils.extractRequestBaseUrlWithContextPath(req);
        boolean isBaseUrlEqualToRequestUrl;
        isBaseUrlEqualToRequestUrl = reqBaseUrl.equals(applicationProperties.getBaseUrl(UrlMode.CANONICAL));
        model.put("reqBaseUrl", reqBaseUrl);
        model.put("reqUrlStartsWithBaseUrl", isBaseUrlEqualToRequestUrl);
    }

    /**
     * Only when Kerberos SCM URLs are enabled, checks whether a hostname reached through a CNAME
     * appears as the host part of a keytab principal. Depends on "isCNAME" and "host" stored
     * earlier by checkDns.
     */
    private void checkGitCnameSetup(Map<String, Object> model) {
        if (this.kerbConfManager.isBitbucketKerberosScmUrlsEnabled()) {
            model.put("gitEnabled", this.kerbConfManager.isBitbucketKerberosScmUrlsEnabled());
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("cnameFoundInKeytab", false);

            // A missing or non-Boolean value becomes false, because the lifted cast turns a
            // ClassCastException into an empty Option.
            Boolean isCNAME = Option.of(model.get("isCNAME"))
                .flatMap(CheckedFunction1.lift(Boolean.class::cast))
                .getOrElse(false);

            if (isCNAME) {
                // Only the first keytab entry is checked
                for (KeytabInfo info : keytab.getEntries()) {
                    // Non-String or missing "host" values count as no match; the comparison
                    // ignores case.
                    Boolean isHost = Option.of(model.get("host"))
                            .flatMap(CheckedFunction1.lift(String.class::cast))
                            .map(info.getHostPart()::equalsIgnoreCase)
                            .getOrElse(false);

                    if (isHost) {
                        model.put("cnameFoundInKeytab", true);
                    }

                    break;
                }
            }
        }
    }

    /**
     * For ENABLE_SOME_USERS the user must sit in an allowed directory or group, with the
     * configured allow and deny group lists also consulted; any other type allows the user only
     * when it is ENABLE_ALL_USERS.
     */
    private boolean checkUserAccess(Principal principal, KerbConfManager.KerberosUserPermissionType kerberosUserPermission) {
        if (KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS.equals(kerberosUserPermission)) {
            List<Directory> dirsAllowing = new ArrayList<>();
            try {
                // If the directory search throws, the warning is logged and the check continues
                // with an empty list, so only the group rules can still allow the user.
                dirsAllowing = userLookupService.getDirectoriesAllowingKerberosLogin();
            } catch (RuntimeException e) {
                log.warn("Not able to search for directories: " + e.getMessage());
            }
            return userLookupService.isUserInAllowedDirectoryOrGroup(dirsAllowing, hostApp, kerbConfManager.getAllowKerberosLoginGroups(), kerbConfManager.getDisallowKerberosLoginGroups(), principal.getName(), AuthMethod.KERBEROS);
        } else {
            return KerbConfManager.KerberosUserPermissionType.ENABLE_ALL_USERS.equals(kerberosUserPermission);
        }
    }

    private void checkNonstandardSeraphAuthenticator(Map<String, Object> model, List<String> errors) {
        // A non-null class name means the host application uses a custom authenticator; this is
        // the only check here that adds to the errors list, which blocks the ajax success text.
        String nonStandardAuthenticator = hostApp.getNonStandardAuthenticatorClassName();
        if (nonStandardAuthenticator != null) {
            errors.add("Non standard authenticator");
            model.put("nonStandardSeraphAuthenticator", nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }
    }

    private void checkPublicAccessVsRequiredGroups(Map<String, Object> model) {
        // Flags the combination of public access with no required groups, in which any directory
        // user passes the group requirement.
        model.put("shouldEnableRequiredGroups", kerbConfManager.getRequiredGroups().isEmpty() && hostApp.isPublicAccessEnabled());
    }

    private void checkPublicAccessVsPreemptive(Map<String, Object> model) {
        // Flags public access while preemptive login is off; both conditions must hold.
        model.put("shouldEnablePreemptive", !kerbConfManager.isRequireLogin() && hostApp.isPublicAccessEnabled());
    }

    /**
     * Stores the active directories twice, as template-friendly objects and as a comma-separated
     * name list such as "Internal, Corporate LDAP", plus the describer used by the template.
     */
    public static void checkUserDirectories(Map<String,Object> model, UserLookupService userLookupService) {
        model.put("activeUserDirectories", DirectoryDto.getVelocityCompatibleUserDirectories(userLookupService.getActiveUserDirectories()));
        model.put("userLookupService", userLookupService);
        StringBuilder list  = new StringBuilder();
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            if (list.length()!=0) {
                list.append(", "); }
            list.append(directory.getName());
        }
        model.put("activeUserDirectoriesList",list.toString());

        model.put("directoryDescriber", new DirectoryDescriber());
    }

    private void checkUsingIpAddress(Map<String, Object> model, HttpServletRequestFacade req) {
        String serverName = req.getServerName();

        for (char c : serverName.toCharArray()) {
            if (!Character.isDigit(c) && c!='.') {
                return;
            }
        }

        model.put("usingIpAddress", true);
    }


    /**
     * Returns whether strong encryption can be used, and records where the JCE policy jars live
     * for the template. It returns false when a policy jar exists but cannot be read, when the
     * Cipher class cannot be loaded, or when AES is unknown; a 128-bit AES limit still returns
     * true but sets limitedKeyLength.
     */
    public static boolean checkMaxKeyLength(Map<String, Object> model) {
        try {
            File libSecurityDir = new File(new File(System.getProperty("java.home"), "lib"), "security");
            File usExportPolicyFile = new File(libSecurityDir , "US_export_policy.jar");
            File localPolicyFile = new File(libSecurityDir , "local_policy.jar");
            model.put("usExportPolicyFile", usExportPolicyFile);
            model.put("localPolicyFile", localPolicyFile);

            model.put("libSecurity", System.getProperty("java.home")+File.separator+"lib"+File.separator+"security"+File.separator);


            final String javaVersion = System.getProperty("java.version");
            // Versions starting with "1.8" get the Java 8 policy download page; every other
            // version gets the Java 7 page.
            if (javaVersion.startsWith("1.8")) {
                model.put("policyLink", "http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html");
            } else {
                model.put("policyLink", "http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
            }

            // A missing jar is fine; only a present but unreadable jar fails the check.
            if (existsAndIsNotReadable(localPolicyFile) || existsAndIsNotReadable(usExportPolicyFile)) {
                return false;
            }

            try {

                int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
                if (maxKeyLength==128) {
                    model.put("limitedKeyLength", true);
                }
                return true;

            } catch (NoClassDefFoundError e) {
                model.put("noClassDefGettingMaxAllowedKeyLength", true);
                return false;
            }

        } catch (NoSuchAlgorithmException e) {
            return false;
        }


    }

    /**
     * True only for a file that exists and cannot be read; a missing file gives false.
     */
    private static boolean existsAndIsNotReadable(File policyFile) {
        return policyFile.exists() && !policyFile.canRead();
    }


    /**
     * Fills environment, configuration and request details shared by the Kerberos test page and
     * any caller passing another authentication name in authThisTest. It also runs the
     * authorization-header, user-directory, DNS and plugin-version checks, so a DNS or resource
     * failure shows up here.
     */
    public static void addDebugInfo(HttpServletRequestFacade req, Map<String, Object> model,
                                    ConnectorConfManager connectorConfManager,
                                    IdpConfManager idpConfManager,
                                    KerbConfManager kerbConfManager,
                                    ApplicationProperties applicationProperties,
                                    UserLookupService userLookupService,
                                    HostApp hostApp,
                                    String authThisTest) {

        model.put("javaVersion", System.getProperty("java.vendor") +" "+ System.getProperty("java.version"));
        model.put("isPreemptiveAuthEnabled", kerbConfManager.isRequireLogin());
        model.put("isRestAuthEnabled", kerbConfManager.isKerberosRestAuthEnabled());
        model.put("isTraditionalLoginPrevented", kerbConfManager.isTraditionalLoginPrevented());
        model.put("isTraditionalLoginJsmPrevented", kerbConfManager.isTraditionalLoginJsmPrevented());
        model.put("isBasicAuthPreventedByFileExisting", kerbConfManager.isBasicAuthPreventedByFileExisting());
        model.put("basicAuthPermissionType", kerbConfManager.getBasicAuthPermissionType());
        model.put("basicAuthPermissionSomeUsersConfig", kerbConfManager.getBasicAuthPermissionSomeUsersConfig());
        model.put("isRemembermeCookieEnabled", kerbConfManager.isRemembermeCookieEnabled());
        model.put("authNameThisTest", authThisTest);
        model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
        model.put("kerberosConfigured", kerbConfManager.isKeytabConfigured());
        model.put("canonicalBaseUrl",applicationProperties.getBaseUrl(UrlMode.CANONICAL));
        model.put("databaseUrl",hostApp.getDatabaseUrl());
        model.put("activeProviders", idpConfManager.countActiveProviders());
        model.put("connectorsEnabled",!connectorConfManager.getDirectories().isEmpty());
        model.put("osName", System.getProperty("os.name"));
        model.put("osVersion", System.getProperty("os.version"));
        model.put("isWindows", System.getProperty("os.name").toLowerCase().contains("windows"));
        model.put("javaHome", System.getProperty("java.home"));
        model.put("userAgent", req.getHeader("User-Agent"));
        model.put("requestURL", req.getRequestURL().toString());
        String remoteAddr = req.getRemoteAddr();
        model.put("remoteAddr", remoteAddr);
        Set<String> localIpAddresses = getLocalIpAddresses();
        model.put("localIpAddresses", localIpAddresses);
        // Compares the client address as resolved by the Kerberos configuration, not the raw
        // remote address stored just above, with every address of this machine's interfaces.
        model.put("isLocalAccess", localIpAddresses.contains(kerbConfManager.getRemoteIpAddress(req)));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("applicationVersion", applicationProperties.getVersion());
        model.put("applicationProperties",applicationProperties);
        // Both session values come from the session the facade returns; the last-access time is
        // converted from epoch milliseconds into a Date.
        model.put("sessionMaxInactiveInterval", req.getSessionKsso().getMaxInactiveInterval());
        model.put("sessionLastAccessedTime", new Date(req.getSessionKsso().getLastAccessedTime()));
        checkAuthorizationHeader(req, model);
        checkUserDirectories(model,userLookupService);
        checkDns(model,req);
        addPluginVersion(model);

        // A TreeMap keeps the forwarding headers sorted by name; the name match ignores case, so
        // X-Forwarded-For and x-forwarded-for are both kept.
        TreeMap<String, String> xForwardedHeaders = new TreeMap<>();
        Enumeration<String> headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            if (name.toLowerCase().startsWith("x-forwarded-")) {
                xForwardedHeaders.put(name, req.getHeader(name));
            }
        }
        model.put("xForwardedHeaders", xForwardedHeaders);
    }

    /**
     * Collects the textual form of every address on every network interface into a sorted set;
     * IPv6 addresses may carry a scope suffix in that form.
     */
    private static Set<String> getLocalIpAddresses() {
        Set<String> addresses = null;
        try {
            addresses = new TreeSet<>() ;
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface next = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = next.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    addresses.add(inetAddress.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // keep whatever addresses were collected so far
        }
        return addresses;
    }

    /**
     * Reads the Maven-generated properties file from the plugin's own jar; on an IOException the
     * error is logged and pluginVersion is left unset.
     */
    private static void addPluginVersion(Map<String, Object> model) {
        Properties props = new Properties();
        try (InputStream resourceStream = TestKerberosAction.class.getResourceAsStream("/META-INF/maven/no.obredor.kerberosauth/kerberosauth-plugin/pom.properties")) {
            props.load(resourceStream);
            model.put("pluginVersion", props.getProperty("version"));
        } catch (IOException e) {
            log.error("Could not load plugin version",e);
        }
    }

    /**
     * Exactly one of licenseValid and licenseMissing is set, depending on whether the license
     * manager holds a license.
     */
    private void checkLicensing(Map<String, Object> model) {
        if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
            PluginLicense license = kerbConfManager.getLicenseManager().getLicense().get();
            model.put("licenseValid", license.isValid());
        } else {
            model.put("licenseMissing", Boolean.TRUE);
        }
    }

    /**
     * Strips any port from the Host header and derives the domain as the last two labels. Trace
     * for "jira.example.com": lastDot is 12, indexOf(".", i) is 4 for i up to 4 and 12 from i=5,
     * so domain becomes "example.com". With no dot, lastDot and indexOf are both -1 and the whole
     * host becomes the domain.
     */
    private void addHostAndDomainName(Map<String, Object> model, String host) {
        String address = host;
        if (address.contains(":")) {
            address = address.substring(0,address.indexOf(":"));
        }

        int lastDot = address.lastIndexOf(".");
        for (int i=0;i<address.length();i++) {
            if (address.indexOf(".",i)==lastDot) {
                model.put("domain", address.substring(i));
                break;
            }
        }

        model.put("address", address);
    }

    /**
     * Detects the browser and operating system from the User-Agent for browser-specific setup
     * hints. Order matters: Edge, Opera, Vivaldi and Brave agents also contain "chrome" and
     * "safari", and Chrome agents contain "safari", so the more specific tests come first. Firefox
     * is tested before "chrom" so it takes that branch first.
     */
    public static void checkSupportedBrowser(Map<String, Object> model, String userAgent) {
        if (userAgent != null) {
            String lcAgent = userAgent.toLowerCase();
            if (lcAgent.contains("edge/") || lcAgent.contains("edg/")) {
                model.put("browserName", "Edge");
                model.put("usingChromium", Boolean.TRUE);
                // browserPolicyPath is only set for Chromium-based browsers, the ones that also
                // get usingChromium true.
                model.put("browserPolicyPath", "com.microsoft.Edge");
            } else if (lcAgent.contains("opera") || lcAgent.contains("opr/")) {
                model.put("browserName", "Opera");
                model.put("usingChromium", Boolean.TRUE);
                model.put("browserPolicyPath", "org.chromium.Chromium");
            } else if (lcAgent.contains("vivaldi/")) {
                model.put("browserName", "Vivaldi");
                model.put("usingChromium", Boolean.TRUE);
                model.put("browserPolicyPath", "com.vivaldi.Vivaldi");
            } else if (lcAgent.contains("brave/")) {
                model.put("browserName", "Brave");
                model.put("usingChromium", Boolean.TRUE);
                model.put("browserPolicyPath", "com.brave.Browser");
            } else  if (lcAgent.contains("firefox")) {
                model.put("browserName", "Firefox");
                model.put("usingChromium", Boolean.FALSE);
            } else if (lcAgent.contains("chrom")) {
                model.put("browserName", "Chrome");
                model.put("usingChromium", Boolean.TRUE);
                model.put("browserPolicyPath", "com.google.Chrome");
            } else if (lcAgent.contains("safari")) {
                model.put("browserName", "Safari");
                model.put("usingChromium", Boolean.FALSE);
            } else if (lcAgent.contains("explorer") || lcAgent.contains("msie") || (lcAgent.contains("trident/") && lcAgent.contains("rv:11"))) {
                model.put("browserName", "Internet Explorer");
                model.put("usingChromium", Boolean.FALSE);
            }

            // Only one operating system flag is set, tested in the order Mac, Windows, Linux;
            // other agents get none.
            if (lcAgent.contains("macintosh")) {
                model.put("usingMac", Boolean.TRUE);
            }  else if (lcAgent.contains("windows")) {
                model.put("usingWindows", Boolean.TRUE);
            }  else if (lcAgent.contains("linux")) {
                model.put("usingLinux", Boolean.TRUE);
            }
        }
    }

    /**
     * Records the global IP restriction type and whether the client address, as resolved by the
     * Kerberos configuration, passes the global filter. This replaces the raw "remoteAddr" value
     * stored by addDebugInfo.
     */
    private void checkIpRestrictions(HttpServletRequestFacade req, Map<String, Object> model) {
        IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
        String ipAddress = kerbConfManager.getRemoteIpAddress(req);

        IpRestrictionFilter ipRestrictionFilter = restrictionCfg.getGlobalIpFilter();
        model.put("ipRestrictionType",restrictionCfg.getGlobalRestrictionType().name());
        model.put("isGlobalIpEnabled",ipRestrictionFilter.isRemoteAddressEnabled(ipAddress));

        model.put("remoteAddr", ipAddress);
    }

    /**
     * Both the custom and the default user-agent lists are evaluated and reported separately, so
     * the template can show which one blocks a browser.
     */
    private void checkDisabledUserAgent(HttpServletRequestFacade req, Map<String, Object> model) {
        String userAgent = req.getHeader("User-agent");
        model.put("isUserAgentEnabledByCustomList", kerbConfManager.isUserAgentEnabledByCustomList(userAgent));
        model.put("isUserAgentEnabledByDefaultList", kerbConfManager.isUserAgentEnabledByDefaultList(userAgent));
    }

    /**
     * For each active directory, lists the name variants of the principal in the order
     * sortAndFilterUTAs returns the transform actions, honouring the regex-only lookup setting.
     * The result is a HashMap keyed by directory name, so directory order is not kept and two
     * directories with the same name leave only the last.
     */
    private Map<String, List<String>> getSortedDirectoryLookupNames(String userPrincipalName) {
        List<Directory> dirs = userLookupService.getActiveUserDirectories();
        Map<String, List<String>> result = new HashMap<>();
        for (Directory dir : dirs) {
            Map<UsernameTransformAction, String> lookupNames = userLookupService.findLookupNamesInDir(userPrincipalName, dir);

            List<String> orderedTransformations = userLookupService.sortAndFilterUTAs(lookupNames, kerbConfManager.isOnlyRegexTransformationLookup()).stream().map(lookupNames::get).collect(Collectors.toList());
            result.put(dir.getName(), orderedTransformations);
        }
        return result;

    }

    /**
     * Resolves the authenticated principal to a host-application user and fills the model with
     * what the template needs to explain the outcome. Returns the user's principal only when the
     * lookup state is FOUND and a principal is present; every other case returns null.
     */
    private Principal findUser(SpNego spNego, Map<String, Object> model, HttpServletRequestFacade req) {
        if (spNego.getResult() == SpNegoResult.AUTHORIZED) {
            String authorizedPrincipal = spNego.getAuthorizedPrincipal();

            StringBuilder list  = new StringBuilder();

            Map<UsernameTransformAction, String> lookupNames = userLookupService.getAccountNamesForLookup(authorizedPrincipal);
            for (UsernameTransformAction action : lookupNames.keySet()) {
                if (list.length()!=0) {
                    list.append(", "); }
                list.append(lookupNames.get(action));
            }

            model.put("sortedDirectoryLookupNames", getSortedDirectoryLookupNames(spNego.getAuthorizedPrincipal()));

            PrincipalEntry principalEntry = userLookupService.lookupUserForKerberos(authorizedPrincipal, false);

            String contextPath = req.getContextPath();
            model.put("contextPath",contextPath);

            // Any state other than INACTIVE, including not found, is reported as active.
            model.put("isActive", principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE );
            if (principalEntry.getUserState() == PrincipalEntry.UserState.FOUND && principalEntry.getPrincipal().isPresent()) {
                Principal principal = principalEntry.getPrincipal().get();
                model.put("usersDirectory", hostApp.getDirectoryForUser(principal.getName()));
                model.put("userPrincipal",principal);
                model.put("userPrincipalName",principal.getName());
                model.put("userProfile", userManager.getUserProfile(principal.getName()));

                model.put("canLogin", hostApp.canLogin(principal, req));
                // When the user lacks a required group, the configured required groups are listed
                // comma-joined; login may still be possible, since canLogin is computed
                // separately.
                if (!hostApp.isUserInRequiredGroups(principal.getName())) {
                    model.put("requiredGroup", StringUtils.join(kerbConfManager.getRequiredGroups(),","));
                }
                return principal;
            } else {
                // Not found: the template gets a link to the user management page under this
                // context path, and canLogin is false.
                model.put("userManagerLink", contextPath + hostApp.getUserManagerLink());
                model.put("canLogin", false);
            }
        }
        return null;
    }

    /**
     * Flags a Java specification version below 1.7; "1.6" parses to 1.6 and is flagged, while "11"
     * parses to 11.0 and is not.
     */
    private void checkJavaVersion(Map<String, Object> model) {
        float specificationVersion = Float.parseFloat(System.getProperty("java.specification.version"));
        if (specificationVersion < 1.7) {
            model.put("outdatedJava",System.getProperty("java.specification.version"));
        }
    }

    /**
     * Without a "Negotiate " Authorization header, answers 401 with a Negotiate challenge and
     * returns null, so the browser can retry with a ticket. With one, it decodes the token,
     * negotiates against the keytab subject and runs the failure-message checks; NTLM tokens also
     * get a 401.
     */
    private SpNego tryNegotiation(Map<String, Object> model, HttpServletRequestFacade request, HttpServletResponseFacade response) {
        String atz = request.getHeader("Authorization");
        if (atz != null && atz.startsWith("Negotiate ")) {
            SpNego spNego = new SpNego();
            model.put("spNego", spNego);
            DecodedKerberosToken decodedKerberosToken;
            try {
                decodedKerberosToken = kerbConfManager.decodeKerberosToken(request);
            } catch (Exception e) {
                model.put("decodeKerberosTokenException", e);
                if (e instanceof NtlmTokenException || e instanceof SpNego.DirectNtlmTokenException) {
                    response.setStatus(HttpURLConnection.HTTP_UNAUTHORIZED);
                }
                return spNego;
            }
            // Exposes the subject's Kerberos principals and the keys the keytab holds for each;
            // with several principals or keytabs the last non-empty key list wins.
            Subject subject = kerbConfManager.getSubject(decodedKerberosToken);
            for (KerberosPrincipal principal : subject.getPrincipals(KerberosPrincipal.class)) {
                model.put("subjectPrincipal", principal);
                for (KeyTab cred : subject.getPrivateCredentials(KeyTab.class)) {
                    KerberosKey[] keys = cred.getKeys(principal);
                    ArrayList<KerberosKey> keyList  = new ArrayList<>(Arrays.asList(keys));
                    if (keyList.size()>0) {
                        model.put("subjectKeys", KerbConfManager.convertKerberosKeysToList(keyList));
                    }
                }
            }
            spNego.negotiate(subject, request, response);

            if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NTLM) {
                response.setStatus(HttpURLConnection.HTTP_UNAUTHORIZED);
            }

            // These checks only read the negotiation outcome, and all except checkSpNegoResult act
            // only on AUTHORIZATION_FAILED with a message, so their order does not matter.
            checkSpNegoResult(spNego, model);
            checkChannelBindingMismatch(spNego, model);
            checkAES256NotPermitted(spNego, model);
            checkChecksumFailed(spNego, model);
            checkOutdatedVersion(spNego, model);

            decodeKerberosToken(spNego, model);

            return spNego;

        } else {
            response.setStatus(HttpURLConnection.HTTP_UNAUTHORIZED);
            response.setHeader("WWW-Authenticate", "Negotiate");
        }

        return null;
    }

    private void decodeKerberosToken(SpNego spNego, Map<String, Object> model) {
        try {
            byte[] kerberosToken = spNego.getKerberosToken();
            if (kerberosToken != null) {
                DecodedKerberosToken decodedKerberosToken = DecodedKerberosToken.fromToken(kerberosToken);
                model.put("decodedKerberosToken", decodedKerberosToken);
                model.put("decodedKerberosEnctype", EncryptionType.byEncType(decodedKerberosToken.getEncType()));

                Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());

                String decodedPrincipal = decodedKerberosToken.getService()+"/"+decodedKerberosToken.getHost()+ "@" + decodedKerberosToken.getRealm();
                model.put("decodedKerberosPrincipal",decodedPrincipal);
                for (KeytabInfo info : keytab.getEntries()) {
                    // Names are matched ignoring case; a match that differs only in case still
                    // counts but also raises the case-sensitivity warning with the keytab's
                    // spelling.
                    if (keytab.nameOf(info).equalsIgnoreCase(decodedPrincipal)) {
                        if (!keytab.nameOf(info).equals(decodedPrincipal)) {
                            model.put("showCaseSensitiveWarning", true);
                            model.put("caseSensitiveWarningKeytab", keytab.nameOf(info));
                        }
                        model.put("keytabHasMatchingName",true);
                        // With the same encryption type, the key version decides: equal means the
                        // keytab can decrypt the ticket, while a higher or lower keytab version is
                        // reported as a newer or older key.
                        if (info.getEncType() == decodedKerberosToken.getEncType()) {
                            if (info.getKvno() == decodedKerberosToken.getKvno()){
                                model.put("keytabHasMatchingKey",true);
                            } else if (info.getKvno() > decodedKerberosToken.getKvno()) {
                                model.put("keytabHasNewerKey",true);
                            } else if (info.getKvno() < decodedKerberosToken.getKvno()) {
                                model.put("keytabHasOlderKey",true);
                            }
                        }else if (info.getEncType()==17) {
                            model.put("keytabHas128",true);
                        } else if (info.getEncType()==18) {
                            model.put("keytabHas256",true);
                        }
                    }
                    // Checked for every entry, whatever its name, so a matching encryption type
                    // under another principal also sets the flag.
                    if (info.getEncType() == decodedKerberosToken.getEncType()) {
                        model.put("keytabHasMatchingEnctype", true);
                    }
                    // Takes the text after the first "@"; an entry without a realm gives an empty
                    // string, which equals its upper case and raises no flag.
                    String keyRealm = StringUtils.substringAfter(keytab.nameOf(info), "@");
                    if (!StringUtils.equals(keyRealm, keyRealm.toUpperCase())) {
                        model.put("realmContainsLowercase",true);
                    }

                }
            }
        } catch (Exception e) {
            model.put("decodeTokenException",e);
        }
    }

    /**
     * Set only for an AUTHORIZATION_FAILED result whose exception message contains this text.
     */
    private void checkChecksumFailed(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "Checksum failed")) {
            model.put("checkSumFailed",true);
        }
    }

    /**
     * Stores the result name and, when there is an exception, its stack trace cut to at most 1200
     * characters with "..." appended even when the trace is shorter.
     */
    private void checkSpNegoResult(SpNego spNego, Map<String, Object> model) {
        model.put("spNegoResult", spNego.getResult().name());
        if (spNego.getException() != null) {
            StringWriter out = new StringWriter();
            spNego.getException().printStackTrace(new PrintWriter(out));
            String t = out.toString();
            model.put("spNegoException", t.substring(0,Math.min(t.length(), 1200))+"...");
        }
    }

    /**
     * The raw header value, including any Negotiate token, is stored for display when present.
     */
    private static void checkAuthorizationHeader(HttpServletRequestFacade request, Map<String, Object> model) {
        String atz = request.getHeader("Authorization");
        if (atz!=null) {
            model.put("authorizationHeader", atz);
        }
    }

    private void checkOutdatedVersion(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "Specified version of key is not available")) {
            model.put("keyVersionNotAvailable", Boolean.TRUE);
        }
    }

    /**
     * On a channel binding mismatch, "javaVersion" is replaced by the bare version number,
     * dropping the vendor prefix addDebugInfo stored.
     */
    private void checkChannelBindingMismatch(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "Channel binding mismatch")) {
            model.put("channelBindingMismatch", Boolean.TRUE);
            model.put("javaVersion", System.getProperty("java.version"));
        }
    }

    /**
     * Both conditions must hold: the message mentions AES256 and also one of the two texts saying
     * the type is not permitted or not enabled.
     */
    private void checkAES256NotPermitted(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "AES256")) {
            if (failedWithExceptionMessageContaining(spNego,"encryption type not in permitted_enctypes list")
             || failedWithExceptionMessageContaining(spNego,"is not supported/enabled")) {
                model.put("aesNotPermitted", Boolean.TRUE);
            }
        }
    }

    /**
     * True only for an AUTHORIZATION_FAILED result with a non-null exception whose non-null
     * message contains the substring; the match is case-sensitive.
     */
    private boolean failedWithExceptionMessageContaining(SpNego spNego, String substring) {
        return spNego.getResult() == SpNegoResult.AUTHORIZATION_FAILED && spNego.getException() != null && spNego.getException().getMessage() != null  && spNego.getException().getMessage().contains(substring);
    }

    /**
     * Looks up the host name of the request URL in DNS and records whether it resolves directly to
     * an A record or, otherwise, is treated as a CNAME. A TextParseException from the lookup sets
     * dnsFailed; a malformed request URL is rethrown unchecked.
     */
    public static void checkDns(Map<String, Object> model,HttpServletRequestFacade request) {
        try {
            String host = new URI(request.getRequestURL().toString()).getHost();
            model.put("host", host);
            try {
                DnsRecord record = DnsUtils.lookup(host);
                model.put("aRecord",record.getARecord());
                model.put("isARecord",record.isHostnameARecord());
                model.put("isCNAME", !record.isHostnameARecord());
            } catch (TextParseException e) {
                model.put("dnsFailed", Boolean.TRUE);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exposed to templates through the directoryDescriber key to give a one-line summary of a user
     * directory.
     */
    public static class DirectoryDescriber {
        /**
         * Internal directories give "Internal"; connectors give the implementation, the access
         * mode and the main LDAP attributes; any other type gives type and class. Example: an
         * Active Directory connector with local groups and autoAddGroups "users" yields "Microsoft
         * Active Directory  (Read Only, with Local Groups, default group(s): users), usernameAttr:
         * ..." with a double space from the two appends.
         */
        public static String describe(DirectoryDto directory) {
            if (directory.getTypeEnum()== DirectoryType.INTERNAL) {
                return "Internal";
            } else if (directory.getTypeEnum()==DirectoryType.CONNECTOR) {
                StringBuilder sb = new StringBuilder();
                if (directory.getImplementationClass()!=null && directory.getImplementationClass().contains("MicrosoftActiveDirectory")) {
                    sb.append("Microsoft Active Directory ");
                } else {
                    sb.append(directory.getImplementationClass());
                }
                sb.append(" ");
                // Read/write is tested first, so a directory with both write-back and local groups
                // is described as Read/Write.
                if ("true".equals(directory.getAttributes().get("ldap.propogate.changes"))){
                    sb.append("(Read/Write)");
                }else if ("true".equals(directory.getAttributes().get("ldap.local.groups"))) {
                    sb.append("(Read Only, with Local Groups");
                    String autoAddGroups = directory.getAttributes().get("autoAddGroups");
                    // A value that is blank after trimming counts as having no default groups.
                    if ( autoAddGroups!= null && autoAddGroups.trim().length()>0) {
                        sb.append(", default group(s): ").append(autoAddGroups);
                    } else {
                        sb.append(", no default groups ");
                    }
                    sb.append(")");
                } else {
                    sb.append("(Read Only)");
                }
                // Missing attributes are appended as the text "null" by StringBuilder.
                sb.append(", usernameAttr: ").append(directory.getAttributes().get("ldap.user.username"));
                sb.append(", followReferrals: ").append(directory.getAttributes().get("ldap.referral"));
                sb.append(", baseDn: ").append(directory.getAttributes().get("ldap.basedn"));
                sb.append(", userDn: ").append(directory.getAttributes().get("ldap.user.dn"));

                return sb.toString();
            } else return  directory.getType() + " (" + directory.getImplementationClass() + ")";
        }
    }
}
