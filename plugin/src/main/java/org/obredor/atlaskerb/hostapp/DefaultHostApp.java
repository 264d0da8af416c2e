/*
 * Provides the shared default behaviour of a host application adapter for an authentication
 * plugin: it classifies incoming requests (REST, OAuth, Basic, password login, SCIM, logout),
 * chooses redirects and session handling around login, and manages users, groups and directories
 * through Crowd. Most services arrive through the constructor. The delegated-directory loader,
 * application service, directory manager and caching-directory loader are looked up from the
 * component locator, while the IdP and resource-server configuration managers and the login group
 * guard are injected later through setters. Login detection reads credentials from the legacy
 * os_username/os_password parameters or from a JSON body, with stricter rules for POSTs to the
 * REST authenticate endpoint. Most Crowd writes run with Crowd's classloader as context
 * classloader, and membership add/remove calls report GroupMembershipChangeResult values instead
 * of throwing.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.obtetro.commons.fileupload.FileItemFacade;
import com.obtetro.commons.fileupload.ServletFileUploadFacade;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.CachedBodyHttpServletRequest;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;
import com.obtetro.servlet.http.MultipartHttpRequest;
import com.valvotra.scim.spi.ScimServerSpi;

import io.prometheus.client.Summary;
import io.vavr.collection.Iterator;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.IpRestrictionFilter;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.cleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.diagnostics.metrics.KSSOPluginMetrics;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.model.GroupMembershipChangeResult;
import org.obredor.atlaskerb.resourceserver.config.OAuthUtils;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.AuthorizationUtil;
import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.TargetParameterUtils;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Several product-neutral answers here switch whole code paths on or off: isLoginRequest is false,
 * shouldRequireCanLogin is true and getStandardAuthenticatorClassName is null. Overriding one of
 * them can therefore activate logic elsewhere in this class, such as the body caching in
 * shouldCacheBodyRequest or the authenticator comparison in getNonStandardAuthenticatorClassName.
 */
public abstract class DefaultHostApp implements HostApp {

    private final static Logger log = LoggerFactory.getLogger(DefaultHostApp.class);
    /**
     * Attribute key written with the value "true" onto every user created by addUser;
     * caller-supplied attributes are applied afterwards and can overwrite it.
     */
    private final static String KSSO_SAML_JIT = "ksso.saml.jit";
    /**
     * Accepts any prefix, then /rest/tsv/, exactly one path segment, then /authenticate optionally
     * followed by a slash and more. For example "/ctx/rest/tsv/1.0/authenticate" matches,
     * "/rest/tsv/1.0/x/authenticate" does not because the version part cannot contain a slash, and
     * "/rest/tsv/1.0/authenticateX" does not. DOTALL lets the dots also span line breaks.
     */
    private static final Pattern AUTHENTICATE_REST_ENDPOINT_PATTERN =
            Pattern.compile("^.*/rest/tsv/[^/]+/authenticate(?:/.*)?$", Pattern.DOTALL);

    /**
     * Returned as the same list instance by getRequireLoginPathMappings, so entries a subclass
     * adds here are exactly what callers see; it starts empty, meaning no paths are listed.
     */
    protected final List<String> preemptivePathMappings = new ArrayList<>();
    /**
     * These four private collaborators are resolved through findComponent in the full constructor
     * and can therefore be null when no component of that type is registered; the no-arg
     * constructor sets them all to null.
     */
    private final DelegatedAuthenticationDirectoryInstanceLoader delegatedInstanceLoader;
    private final ApplicationService applicationService;
    private final DirectoryManager directoryManager;
    private final RemoteUserUpdater remoteUserUpdater;
    /**
     * False unless a subclass sets it; reported by hasRestApi() and in the rest.api section of
     * asJson.
     */
    protected boolean hasRestApi;
    final TransactionTemplate transactionTemplate;
    final KerbConfManager kerbConfManager;
    final ApplicationProperties applicationProperties;
    final AuthenticationListener authenticationListener;
    final AuthenticationController authenticationController;
    final EventPublisher eventPublisher;
    final SafeRedirect safeRedirect;
    final CrowdDirectoryService crowdDirectoryService;
    final CrowdService crowdService;
    /**
     * Not final and not set by either constructor: setIdpConfManager must run before
     * getInstantRedirectProvider, and setResourceServerConfManager before
     * shouldValidateJwtAsResourceServer, because both dereference these fields without a null
     * check.
     */
    IdpConfManager idpConfManager;
    ResourceServerConfManager resourceServerConfManager;
    final JsonWrapper jsonWrapper;
    final InactiveUserCleaner inactiveUserCleaner;
    /**
     * Volatile so a guard installed by setLoginGroupMembershipGuard on one thread is visible to
     * logins on other threads; addToGroupOnLogin copies it into a local once so the null check and
     * the call use the same guard.
     */
    private volatile LoginGroupMembershipGuard loginGroupMembershipGuard;
    final PluginAccessor pluginAccessor;

    /**
     * One upload helper shared by all calls; getMultipartRequest sets the per-call file size limit
     * on it immediately before parsing.
     */
    final ServletFileUploadFacade upload = new ServletFileUploadFacade();

    /**
     * Stores the injected services and resolves the remaining Crowd collaborators through the
     * component locator. It builds the inactive-user cleaner last, passing it this host app and
     * the same config manager, Crowd services and JSON wrapper.
     */
    public DefaultHostApp(final TransactionTemplate transactionTemplate,
                          ApplicationProperties applicationProperties,
                          AuthenticationListener authenticationListener,
                          EventPublisher eventPublisher,
                          AuthenticationController authenticationController,
                          PluginAccessor pluginAccessor,
                          CrowdDirectoryService crowdDirectoryService,
                          CrowdService crowdService,
                          SafeRedirect safeRedirect,
                          KerbConfManager kerbConfManager,
                          JsonWrapper jsonWrapper) {
        this.transactionTemplate = transactionTemplate;
        this.delegatedInstanceLoader = findComponent(DelegatedAuthenticationDirectoryInstanceLoader.class);
        this.applicationService = findComponent(ApplicationService.class);
        this.directoryManager = findComponent(DirectoryManager.class);
        // The remote-user updater wraps the caching-directory loader and is the only route
        // optionallyUpdateUserFromRemoteDirectory uses to refresh a user.
        this.remoteUserUpdater = new DefaultRemoteUserUpdater(findComponent(DbCachingRemoteDirectoryInstanceLoader.class));
        this.kerbConfManager = kerbConfManager;
        this.applicationProperties = applicationProperties;
        this.authenticationListener = authenticationListener;
        this.eventPublisher = eventPublisher;
        this.authenticationController = authenticationController;
        this.pluginAccessor = pluginAccessor;
        this.safeRedirect = safeRedirect;
        this.crowdDirectoryService = crowdDirectoryService;
        this.crowdService = crowdService;
        this.jsonWrapper = jsonWrapper;
        this.inactiveUserCleaner = new InactiveUserCleaner(this, kerbConfManager, crowdService, crowdDirectoryService, jsonWrapper);
    }

    /**
     * Leaves every service field null; only the field initialisers take effect (the empty
     * path-mapping list, the upload helper and hasRestApi false). Any method that touches a
     * service therefore throws NullPointerException on an instance built this way.
     */
    public DefaultHostApp() {
        this.delegatedInstanceLoader = null;
        this.directoryManager = null;
        this.remoteUserUpdater = null;
        this.transactionTemplate = null;
        this.kerbConfManager = null;
        this.applicationProperties = null;
        this.applicationService = null;
        this.authenticationListener = null;
        this.eventPublisher = null;
        this.authenticationController = null;
        this.pluginAccessor = null;
        this.safeRedirect = null;
        this.crowdDirectoryService = null;
        this.crowdService = null;
        this.jsonWrapper = null;
        this.inactiveUserCleaner = null;

    }

    @Override
    public InactiveUserCleaner getInactiveUserCleaner() {
        return inactiveUserCleaner;
    }

    /**
     * Group sync after login is decided by the directory's sync attribute: "true" always syncs,
     * and "only_when_first_created" syncs only when isNewlyCreatedUser is set. Only CROWD and
     * CONNECTOR directories are updated. Every exception is logged and swallowed, so a failed
     * update does not reach the caller, and the latency timer is recorded in finally on every
     * path. Example: a CONNECTOR directory with "only_when_first_created" updates a new user but
     * skips a returning one.
     */
    @Override
    public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean isNewlyCreatedUser)
            throws OperationFailedException, UserNotFoundException, InactiveAccountException {

        final Summary.Timer timer = KSSOPluginMetrics.optionalUserUpdateLatency.startTimer();
        try {
            boolean doUpdate = isAlwaysSyncGroups(directory)
                    || (isSyncGroupsOnFirstCreated(directory) && isNewlyCreatedUser);
            if (doUpdate && (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR)) {
                remoteUserUpdater.updateUser(username, directory, this);
            }
        } catch (Exception e) {
            log.error("Unable to update group memberships during login. LDAP might be overloaded or unavailable.", e);
        } finally {
            timer.observeDuration();
        }
    }

    /**
     * Reads the same attribute as isSyncGroupsOnFirstCreated. A missing attribute gives null and
     * equalsIgnoreCase(null) is false, so both methods return false when it is absent or holds any
     * other value.
     */
    @Override
    public boolean isAlwaysSyncGroups(Directory directory) {
        return "true".equalsIgnoreCase(directory.getAttributes().get("crowd.sync.group.membership.after.successful.user.auth.enabled"));
    }

    @Override
    public boolean isSyncGroupsOnFirstCreated(Directory directory) {
        return "only_when_first_created".equalsIgnoreCase(directory.getAttributes().get("crowd.sync.group.membership.after.successful.user.auth.enabled"));
    }

    /**
     * Loads the delegated directory instance and creates or refreshes the user from its backing
     * LDAP. It returns false only when the user is not found there; an OperationFailedException is
     * rethrown unchecked. The cast assumes the loader yields a DelegatedAuthenticationDirectory,
     * and any other type raises ClassCastException.
     */
    @Override
    public boolean createDelegatedUser(Directory directory, String username) {
        try {
            final DelegatedAuthenticationDirectory remote = (DelegatedAuthenticationDirectory) getDelegatedInstanceLoader().getDirectory(directory);
            addOrUpdateLdapUser(username, remote);
            return true;
        } catch (UserNotFoundException e) {
            log.debug("Delegated user not created for user/lookupname '{}'", username, e);
            return false;
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException {
        // The previous context classloader is restored in finally on every path. A
        // UserNotFoundException from the directory call is logged and passed on to the caller.
        final Thread currentThread = Thread.currentThread();
        ClassLoader originalContextClassLoader = currentThread.getContextClassLoader();
        try {
            // Run the directory update with Crowd's classloader as context classloader
            currentThread.setContextClassLoader(CrowdService.class.getClassLoader());
            remote.addOrUpdateLdapUser(username);
        } catch (UserNotFoundException u) {
            // A user removed by the directory filter may still exist locally; log at debug level and pass it on
            log.debug("User not found in this delegated directory which is expected if users is removed by filter", u);
            throw u;
        } finally {
            currentThread.setContextClassLoader(originalContextClassLoader);
        }
    }

    /**
     * Refreshes an existing delegated user only when the directory enables automatic user updates
     * or group import; Boolean.parseBoolean treats a missing attribute as false. Unlike
     * createDelegatedUser, a user missing from the directory is treated as an error here and
     * surfaces as IllegalStateException.
     */
    @Override
    public void optionallyUpdateDelegatedUser(Directory directory, User user) {
        try {
            final DelegatedAuthenticationDirectory remote = (DelegatedAuthenticationDirectory) getDelegatedInstanceLoader().getDirectory(directory);
            boolean updateUser = Boolean.parseBoolean(directory.getAttributes().get("crowd.delegated.directory.auto.update.user"));
            boolean importGroups = Boolean.parseBoolean(directory.getAttributes().get("crowd.delegated.directory.importGroups"));
            if (updateUser || importGroups) {
                addOrUpdateLdapUser(user.getName(), remote);
            }
        } catch (UserNotFoundException e) {
            throw new IllegalStateException("User not found", e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        return Option.none();
    }

    /**
     * In the base class the value is returned unchanged; subclasses can override this to decrypt.
     */
    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        return ldapPasswordParameter;
    }

    /**
     * The second argument is ignored and the call goes to the one-argument overload, so overriding
     * that overload also covers this one.
     */
    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter, String dummy) {
        return optionallyDecryptLdapPassword(ldapPasswordParameter);
    }

    /**
     * Reaches the host's component manager and password encryptor by reflection through the parent
     * of the plugin's classloader. It loads the manager class, calls its static getInstance,
     * fetches the encryptor with getComponent(Class), then calls decrypt(String). Any reflection
     * or runtime failure is logged and yields none.
     */
    protected Option<String> decryptLdapPassword(String encryptedLdapPassword, String encryptorClassName, String componentManagerClassName) {
        String ldapPassword;

        try {
            // Load classes from the parent classloader
            ClassLoader loader = this.getClass().getClassLoader().getParent();

            Class<?> componentManagerClass = loader.loadClass(componentManagerClassName);
            Method getInstanceMethod = componentManagerClass.getMethod("getInstance");
            // getInstance is static, so invoke is called with a null receiver.
            Object componentManager = getInstanceMethod.invoke(null);

            // The one-element params array is reused three times. First it is the parameter-type
            // list Class used to find getComponent. Its slot is then replaced by the encryptor
            // class so the same array becomes the call argument. Finally it holds String.class to
            // find decrypt.
            Class<?>[] params = new Class[1];
            params[0] = Class.class;
            Method getComponentMethod = componentManagerClass.getDeclaredMethod("getComponent", params);

            params[0] = loader.loadClass(encryptorClassName);
            // Casting to Object[] passes the array itself as the varargs array, so getComponent
            // receives exactly one argument, the encryptor Class.
            Object encryptor = getComponentMethod.invoke(componentManager, (Object[]) params);

            params[0] = String.class;
            Method decryptMethod = loader.loadClass(encryptorClassName).getDeclaredMethod("decrypt", params);

            // Declared as Object[] but created as String[], so it can be handed straight to invoke
            // as the single decrypt argument.
            Object[] encryptedPasswordParam = new String[1];
            encryptedPasswordParam[0] = encryptedLdapPassword;
            ldapPassword = (String) decryptMethod.invoke(encryptor, encryptedPasswordParam);

            // If the output still matches what CryptoUtils treats as an encrypted value, a warning
            // for the administrator is logged, but the value is still returned as some.
            if (CryptoUtils.secretIndicatesEncryptedValue(ldapPassword)) {
                log.warn("Could not decode LDAP/AD password from database. Check that username/password logins against your LDAP User Directory works. If not, you may have to recreate the LDAP User Directory.");
            }
            return Option.of(ldapPassword);
        } catch (InvocationTargetException | IllegalAccessException
                | ClassNotFoundException | NoSuchMethodException e) {
            // Covers failures of the reflective lookup and of the invoked methods themselves; an
            // exception thrown inside decrypt arrives wrapped in InvocationTargetException.
            log.warn("Could not load method in LDAP password fetch: ", e);
        } catch (Exception e) {
            // Anything else, such as a ClassCastException from the result cast, is also only
            // logged; both catch branches fall through to none.
            log.warn("Failed to fetch LDAP password: ", e);
        }

        return Option.none();
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
        return directoryInstance.getAuthoritativeDirectory();
    }

    /**
     * Adds the user to the comma-separated groups configured in the config manager. Entries are
     * trimmed, blanks are dropped and duplicates merged, so " a, ,b,a" yields {a, b}. Groups that
     * do not exist are skipped, and permission or operation failures from Crowd are ignored for
     * that group; other exceptions propagate.
     */
    @Override
    public void optionallyAddCrowdGroups(User user) {
        Set<String> addGroups = new HashSet<String>();
        String crowdAutoAddGroups = kerbConfManager.getCrowdAutoAddGroups();
        if (crowdAutoAddGroups != null) {
            for (String g : crowdAutoAddGroups.split(",")) {
                g = g.trim();
                if (!g.isEmpty()) {
                    addGroups.add(g);
                }
            }
        }

        for (String addGroup : addGroups) {
            Group group = getCrowdService().getGroup(addGroup);
            if (group != null) {
                // The Crowd classloader scope is opened per group and closed by try-with-resources
                // even when the add fails.
                try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                    getCrowdService().addUserToGroup(user, group);
                } catch (OperationNotPermittedException | com.atlassian.crowd.exception.runtime.OperationFailedException ignore) {
                }
            }
        }
    }

    /**
     * Reads the directory's pipe-separated autoAddGroups attribute and routes each entry through
     * addToGroupOnLogin, so the login group guard applies. The outcomes only feed a debug log of
     * added, skipped and failed counts, and the method returns true in every case.
     */
    @Override
    public boolean setDefaultGroups(Principal principal, Directory directory) {
        String autoAddGroupsDefinedInLdap = directory.getAttributes().get("autoAddGroups");
        List<GroupMembershipChangeResult> results = new ArrayList<>();
        if (StringUtils.isNotBlank(autoAddGroupsDefinedInLdap)) {
            // Duplicates are removed before trimming, so "a| a" gives two entries that both become
            // "a"; the second then finds the membership already present and counts as skipped.
            Set<String> groupItems = new HashSet<>(Arrays.asList(autoAddGroupsDefinedInLdap.split("\\|")));
            for (String group : groupItems) {
                // An entry that is blank after trimming keeps its raw value, such as " ", and is
                // still passed on to addToGroupOnLogin.
                group = StringUtils.isNotBlank(group.trim()) ? group.trim() : group;
                results.add(addToGroupOnLogin(principal, group));
            }
        }

        // Three passes over the same results, one per result code; a result with any other code is
        // counted in none of them.
        long groupsAdded = results.stream()
                .filter(groupMembershipChangeResult -> groupMembershipChangeResult.code == GroupMembershipChangeResult.ResultCode.SUCCESS)
                .count();

        long groupAddsSkipped = results.stream()
                .filter(groupMembershipChangeResult -> groupMembershipChangeResult.code == GroupMembershipChangeResult.ResultCode.SKIPPED)
                .count();

        long groupAddsFailed = results.stream()
                .filter(groupMembershipChangeResult -> groupMembershipChangeResult.code == GroupMembershipChangeResult.ResultCode.FAILED)
                .count();

        log.debug("Set default groups done. Added: {}, Skipped: {}, Failed: {}", groupsAdded, groupAddsSkipped, groupAddsFailed);
        return true;
    }

    /**
     * Appends a bare clear_anonymous_session flag to the product's login page path; a login page
     * "/login.jsp" gives "/login.jsp?clear_anonymous_session".
     */
    @Override
    public String getAnonymousBrowsingLogoutPagePath() {
        return getLoginPage() + "?clear_anonymous_session";
    }

    @Override
    public List<String> getRequireLoginPathMappings() {
        return preemptivePathMappings;
    }

    <T> T findComponent(Class<T> type) {
        // Returns the first component the locator finds for the type, or null when none is
        // registered; with several registered, the locator's ordering decides which comes first.
        Collection<T> component = ComponentLocator.getComponents(type);
        return component.isEmpty() ? null : component.iterator().next();
    }

    /**
     * Base hook: no request path is treated as mapped.
     */
    @Override
    public boolean isRequestMapped(HttpServletRequestFacade req, String path) {
        return false;
    }

    /**
     * Gatekeeper for Kerberos on REST calls; checks run in order and the first failing one returns
     * false. The path must be under /rest/ and REST Kerberos must be enabled. The request must
     * carry neither Basic nor OAuth/Bearer credentials, its path must not be excluded, and it must
     * not be a forward. Unless browser REST Kerberos is enabled, it must also have no Referer
     * header. Only then does the REST IP filter decide the result.
     */
    @Override
    public boolean shouldTryKerberosForRest(HttpServletRequestFacade req, String path) {
        if (!isRestApi(path)) {
            log.debug("Request is not RestAPI");
            return false;
        }
        if (!kerbConfManager.isKerberosRestAuthEnabled()) {
            log.debug("Kerberos for REST is off");
            return false;
        }
        if (AuthorizationUtil.isBasicAuth(req)) {
            log.debug("Request is isBasicAuth");
            return false;
        }

        if (isOAuth(req)) {
            log.debug("Request is isOAuth");
            return false;
        }

        if (isRestApiExcluded(path)) {
            log.debug("Request is excluded from REST API list");
            return false;
        }

        // The container sets this attribute on forwarded dispatches, so Kerberos is not attempted
        // again on a forwarded request.
        if (req.getAttribute("jakarta.servlet.forward.request_uri") != null) {
            log.debug("Request is forwarded for proxy");
            return false;
        }

        // A Referer header is taken as the sign of a browser-originated REST call; when browser
        // REST Kerberos is disabled, such calls are left to other authentication.
        if (!kerbConfManager.isKerberosRestFromBrowserEnabled() && StringUtils.isNotBlank(req.getHeader("referer"))) {
            log.debug("Request isKerberosRestFromBrowserEnabled (containing referer) is off");
            return false;
        }

        // The client address is resolved by the config manager and tested against the
        // REST-specific IP filter, whose answer becomes the method's result.
        String remoteAddress = kerbConfManager.getRemoteIpAddress(req);
        IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
        IpRestrictionFilter restFilter = restrictionCfg.getRestIpFilter();
        boolean isRemoteAddressEnabled = restFilter.isRemoteAddressEnabled(remoteAddress);
        log.debug("isRemoteAddressEnabled: {}", isRemoteAddressEnabled);
        return isRemoteAddressEnabled;

    }

    /**
     * Case-insensitive prefix test on the Authorization header. "Bearer abc" and "OAuth realm=..."
     * are true, while "Basic ..." and a missing header are false. Any value starting with those
     * letters counts, because only the prefix is compared.
     */
    @Override
    public boolean isOAuth(HttpServletRequestFacade req) {
        String azn = req.getHeader("Authorization");
        if (azn != null) {
            azn = azn.toLowerCase();
            return azn.startsWith("oauth") || azn.startsWith("bearer");
        } else {
            return false;
        }
    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        Set<String> forcedSsoUrls = kerbConfManager.getForcedSsoUrls();

        if (isRestApi(internalPath)) {
            forcedSsoUrls = forcedSsoUrls.stream()
                    .filter(url -> StringUtils.startsWith(url, "/rest/"))
                    .collect(Collectors.toSet());
        }

        for (String url : forcedSsoUrls) {
            boolean matching;
            if (StringUtils.endsWith(url, "*")) {
                // Only the final * is removed, so "/a*b*" becomes a prefix test for "/a*b".
                url = StringUtils.substringBeforeLast(url, "*");
                matching = StringUtils.startsWith(internalPath, url);
            } else {
                matching = StringUtils.equals(internalPath, url);
            }
            if (matching) {
                return true;
            }
        }

        return false;
    }

    /**
     * The path is canonicalised by HttpUrlUtils before matching, so the pattern is tested against
     * the normalised form rather than the raw request path.
     */
    public static boolean matchesRestEndpointPatternForAuthenticate(String path) {
        Matcher authenticateRestUrlPattern = AUTHENTICATE_REST_ENDPOINT_PATTERN
                .matcher(HttpUrlUtils.canonicalizeRequestPath(path));
        return authenticateRestUrlPattern.matches();
    }

    @Override
    public boolean isDefaultRestEndpointForAuthentication(HttpServletRequestFacade req) {
        String path = HttpUrlUtils.getInternalPath(req);
        return matchesRestEndpointPatternForAuthenticate(path);
    }

    /**
     * In this base class the REST password-login endpoint is exactly the authenticate endpoint;
     * newIsPasswordLoginRequest and getLoginRequestUsername depend on this through
     * isRestPasswordLoginPost.
     */
    @Override
    public boolean isRestPasswordLoginEndpoint(HttpServletRequestFacade req) {
        return isDefaultRestEndpointForAuthentication(req);
    }

    /**
     * Base default false, which also keeps shouldCacheBodyRequest false until a subclass
     * recognises login requests.
     */
    @Override
    public boolean isLoginRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean isJsmLogoutPage(HttpServletRequestFacade req) {
        return false;
    }

    /**
     * A request carrying OAuth/Bearer or Basic credentials in its headers counts as a token
     * request.
     */
    @Override
    public boolean isAuthTokenRequest(HttpServletRequestFacade req) {
        return isOAuth(req) || AuthorizationUtil.isBasicAuth(req);
    }

    /**
     * True when either the legacy form parameter or the JSON/REST detection finds a password; the
     * legacy check runs first and, when true, avoids reading the body.
     */
    @Override
    public boolean isPasswordLoginRequest(HttpServletRequestFacade req) {
        return legacyIsPasswordLoginRequest(req) || newIsPasswordLoginRequest(req);
    }

    /**
     * Legacy detection needs a non-blank os_password parameter. A blank value does not count here,
     * though getLoginRequestPassword still returns it.
     */
    protected boolean legacyIsPasswordLoginRequest(HttpServletRequestFacade req) {
        return StringUtils.isNotBlank(legacyGetLoginRequestPassword(req));
    }

    /**
     * Prefers the os_password parameter whenever it is present, even if empty, and only otherwise
     * parses the request body; null means neither source supplied a password.
     */
    @Override
    public String getLoginRequestPassword(HttpServletRequestFacade req) {
        // We need to handle the old and the new login page.
        return legacyGetLoginRequestPassword(req) != null
                ? legacyGetLoginRequestPassword(req)
                : newGetLoginRequestPassword(req);
    }

    public String legacyGetLoginRequestPassword(HttpServletRequestFacade req) {
        return req.getParameter("os_password");
    }

    /**
     * Parses the whole body as a JSON object and returns its top-level password value. An empty
     * body, a JSON array, malformed JSON or any other exception yields null, as does a missing
     * key.
     */
    protected String newGetLoginRequestPassword(HttpServletRequestFacade req) {
        try {
            JSONObject jsonObject = new JSONObject(readRequestBody(req));

            if (!jsonObject.has("password")) {
                return null;
            }

            return jsonObject.getString("password");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only POSTs to the REST password-login endpoint qualify, and the check leans towards true. A
     * password key anywhere in the JSON body, a body that does not parse, or a form parameter
     * named password in any case all count. Example: {"user":{"Password":"x"}} is true because
     * nested keys are searched case-insensitively.
     */
    protected boolean newIsPasswordLoginRequest(HttpServletRequestFacade req) {
        if (!isRestPasswordLoginPost(req)) {
            return false;
        }

        String body = readRequestBody(req);
        return jsonBodyMayContainPassword(body) || hasPasswordRequestParameter(req);
    }

    /**
     * A blank body means no password. A body that fails to parse is treated as possibly holding
     * one, so a malformed request is still handled as a password login.
     */
    private static boolean jsonBodyMayContainPassword(String body) {
        if (StringUtils.isBlank(body)) {
            return false;
        }

        try {
            return jsonMayContainPassword(parseJsonObjectOrArray(body));
        } catch (JSONException ignore) {
            return true; // Treat malformed JSON as possibly containing a password.
        }
    }

    /**
     * Chooses the parser from the first non-blank character: "[" gives a JSONArray and anything
     * else a JSONObject. A body that is neither throws JSONException, which the caller maps to
     * true.
     */
    private static Object parseJsonObjectOrArray(String body) {
        return body.trim().startsWith("[")
                ? new JSONArray(body)
                : new JSONObject(body);
    }

    /**
     * Depth-first search for a key equal to password in any letter case. Objects check each key
     * and recurse into its value, arrays recurse into each element, and scalars end the search
     * with false. Example: [{"a":[{"PASSWORD":1}]}] returns true after descending through the
     * outer array, the object and the inner array.
     */
    private static boolean jsonMayContainPassword(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (String key : object.keySet()) {
                if ("password".equalsIgnoreCase(key) || jsonMayContainPassword(object.get(key))) {
                    return true;
                }
            }
            return false;
        }

        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                if (jsonMayContainPassword(array.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans every request parameter name, so "Password" or "PASSWORD" match as well as "password".
     */
    private static boolean hasPasswordRequestParameter(HttpServletRequestFacade req) {
        Enumeration<String> names = req.getParameterNames();
        while (names.hasMoreElements()) {
            if ("password".equalsIgnoreCase(names.nextElement())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the body through getReader and joins lines without separators, so "{\n\"a\":1\n}"
     * becomes "{\"a\":1}", which still parses as JSON. An IOException is logged and whatever was
     * read so far is returned, possibly the empty string. Several detectors call this on the same
     * request, so each call depends on getReader supplying the body again.
     */
    protected String readRequestBody(HttpServletRequestFacade req) {
        // The cast to Object lets the instanceof compile even when the facade type and the
        // cached-body class are unrelated at compile time; the result only selects a trace
        // message.
        if ((Object) req instanceof CachedBodyHttpServletRequest) {
            log.trace("Request is CachedBodyHttpServletRequest");
        } else {
            log.trace("Request is not CachedBodyHttpServletRequest");
        }
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader reader = req.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            log.error("Error reading request body", e);
        }

        return stringBuilder.toString();
    }

    /**
     * For a POST to the REST password endpoint the strict body rules of
     * getRestAuthenticateUsername apply and no fallback is tried. Otherwise os_username wins when
     * present, then the JSON body's username.
     */
    @Override
    public String getLoginRequestUsername(HttpServletRequestFacade req) {
        if (isRestPasswordLoginPost(req)) {
            return getRestAuthenticateUsername(req);
        }

        return legacyGetLoginRequestUsername(req) != null
                ? legacyGetLoginRequestUsername(req)
                : newGetLoginRequestUsername(req);
    }

    /**
     * The method comparison is case-insensitive, so "post" also qualifies.
     */
    private boolean isRestPasswordLoginPost(HttpServletRequestFacade req) {
        return "POST".equalsIgnoreCase(req.getMethod()) && isRestPasswordLoginEndpoint(req);
    }

    /**
     * Returns the body's username only when it is a JSON string and agrees with any os_username
     * parameter. Body {"username":"alice"} gives "alice" with no parameter and still "alice" with
     * os_username=alice, but null with os_username=bob. {"username":42} gives null because the
     * value is not a String.
     */
    private String getRestAuthenticateUsername(HttpServletRequestFacade req) {
        String username;
        try {
            // opt returns null for a missing key, which then fails the instanceof test and leaves
            // username null.
            Object value = new JSONObject(readRequestBody(req)).opt("username");
            username = value instanceof String
                    ? (String) value
                    : null;
        } catch (JSONException ignore) {
            return null; // Malformed JSON, do not extract a principal local password can authenticate it.
        }

        String parameterUsername = legacyGetLoginRequestUsername(req);
        if (parameterUsername != null && !parameterUsername.equals(username)) {
            return null; // Ambiguous login request, do not extract a principal that local password can authenticate.
        }

        return username;
    }

    protected String legacyGetLoginRequestUsername(HttpServletRequestFacade req) {
        return req.getParameter("os_username");
    }

    /**
     * Same rules as newGetLoginRequestPassword: any failure, an array body or a missing key yields
     * null.
     */
    protected String newGetLoginRequestUsername(HttpServletRequestFacade req) {
        try {
            JSONObject jsonObject = new JSONObject(readRequestBody(req));

            if (!jsonObject.has("username")) {
                return null;
            }

            return jsonObject.getString("username");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean hasRestApi() {
        return hasRestApi;
    }

    /**
     * Null-safe prefix test that requires the trailing slash: "/rest/api" is true, while "/rest",
     * "/restore" and null are false.
     */
    @Override
    public boolean isRestApi(String internalPath) {
        return Option.of(internalPath).map(path -> path.startsWith("/rest/")).getOrElse(Boolean.FALSE);
    }

    /**
     * All three parts must hold. API tokens must be enabled. The path must be REST, start with a
     * configured access URL (each URL-decoded first) or be an additional built-in API request. The
     * request must carry a Basic header or an API-token header, checked with the configured
     * additional bearer key. An access URL that cannot be decoded is logged and skipped; an entry
     * "/plugins/servlet/my%20app" is compared as "/plugins/servlet/my app".
     */
    @Override
    public boolean shouldTryApiTokenAuthentication(HttpServletRequestFacade req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        boolean inAccessUrls = false;
        Set<String> tokenAccessUrls = kerbConfManager.getApiTokenAccessUrls();
        for (String url : tokenAccessUrls) {
            try {
                // This is a prefix comparison, so an entry "/plugins/servlet/x" also admits
                // "/plugins/servlet/xyz".
                if (StringUtils.startsWith(internalPath, HttpUrlUtils.urlDecode(url))) {
                    inAccessUrls = true;
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                log.error("Unable to decode API token access URLs");
            }
        }
        return kerbConfManager.isApiTokensEnabled() && (isRestApi(internalPath) || inAccessUrls ||
                urlInAdditionalBuiltInApiRequest(req))
                && (HttpUrlUtils.requestHasBasicAuthHeader(req) || ApiTokenUtil.requestHasApiTokenAuthHeader(req, kerbConfManager.getAdditionalBearerKey()));
    }

    /**
     * Same path scan as shouldTryApiTokenAuthentication, but gated on any resource server being
     * enabled and on an Authorization header being present as judged by OAuthUtils;
     * resourceServerConfManager must already be set.
     */
    @Override
    public boolean shouldValidateJwtAsResourceServer(HttpServletRequestFacade req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        boolean inAccessUrls = false;
        Set<String> tokenAccessUrls = kerbConfManager.getApiTokenAccessUrls();
        for (String url : tokenAccessUrls) {
            try {
                if (StringUtils.startsWith(internalPath, HttpUrlUtils.urlDecode(url))) {
                    inAccessUrls = true;
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                log.error("Unable to decode API token access URLs");
            }
        }
        return resourceServerConfManager.isAnyResourceServersEnabled() && (isRestApi(internalPath) || urlInAdditionalBuiltInApiRequest(req) || inAccessUrls) &&
                OAuthUtils.requestHasAuthorizationHeader(req);
    }

    @Override
    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean shouldRequireCanLogin(HttpServletRequestFacade req) {
        return true;
    }

    /**
     * Looks up the session without creating one. A missing session, an exception during lookup or
     * an exception inside isAppLoggedIn all end as false through filterTry, mapTry and getOrElse.
     */
    @Override
    public boolean isLoggedIn(HttpServletRequestFacade req) {
        return Try.of(() -> req.getSessionKsso(false))
                .filterTry(Objects::nonNull)
                .mapTry(this::isAppLoggedIn)
                .getOrElse(Boolean.FALSE);
    }

    /**
     * True if any of four signals holds: the user is logged in, the Origin host equals the base
     * URL host, the Referer host does, or Sec-Fetch-Site is same-origin, same-site or none. All
     * header values are computed before the final expression is evaluated.
     */
    @Override
    public boolean isRequestFromHostApp(HttpServletRequestFacade request) {

        // The list contains check is case-sensitive, so "Same-Origin" does not match.
        boolean secFetchSiteHeaderMatches = Option.of(request.getHeader("Sec-Fetch-Site"))
                .peek(header -> log.debug("Sec-Fetch-Site header: " + header))
                .map(header -> io.vavr.collection.List.of("same-origin", "same-site", "none")
                .contains(header))
                .peek(contains -> log.debug("Sec-Fetch-Site contains same-origin, same-site or none: " + contains))
                .getOrElse(Boolean.FALSE);

        // An unparsable base URL gives an empty host string, which cannot equal any parsed host,
        // so Origin and Referer then never match.
        String baseUrlHost = Try.of(() -> new URI(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getHost())
                .onSuccess(uri -> log.debug("Base url host: " + uri))
                .getOrElse("");

        // A missing header makes new URI(null) throw inside mapTry, which turns into false. Only
        // the host is compared, so a different scheme or port on the same host still matches.
        boolean originHeaderMatches = Try.of(() -> request.getHeader("Origin"))
                .mapTry(headerValue -> baseUrlHost.equals(new URI(headerValue).getHost()))
                .getOrElse(Boolean.FALSE);

        boolean refererHeaderMatches = Try.of(() -> request.getHeader("Referer"))
                .mapTry(headerValue -> baseUrlHost.equals(new URI(headerValue).getHost()))
                .getOrElse(Boolean.FALSE);

        return isLoggedIn(request) || originHeaderMatches || refererHeaderMatches || secFetchSiteHeaderMatches;
    }

    /**
     * True for paths under /rest/applinks, /rest/capabilities or /rest/gadgets, or when the
     * Authorization header is OAuth/Bearer.
     */
    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequestFacade request) {

        boolean isApplinksPath = Option.of(request)
                .map(HttpUrlUtils::getInternalPath)
                .map(internalPath -> internalPath.startsWith("/rest/applinks")
                || internalPath.startsWith("/rest/capabilities")
                || internalPath.startsWith("/rest/gadgets"))
                .getOrElse(Boolean.FALSE);

        return isApplinksPath || isOAuth(request);
    }

    // we default to seraph here, overriding it for other authentication systems
    protected boolean isAppLoggedIn(HttpSessionFacade session) {
        // isLoggedIn only calls this with a non-null session. The session counts as logged in when
        // the Seraph default authenticator's user attribute is present, whatever its value.
        return session.getAttribute("seraph_defaultauthenticator_user") != null;
    }

    /**
     * Invalidates only an existing session; no session is created and the response is not touched.
     */
    @Override
    public void invalidateSession(HttpServletResponseFacade resp,
                                  HttpServletRequestFacade req) {
        Option.of(req.getSessionKsso(false))
                .peek(HttpSessionFacade::invalidate);
    }

    /**
     * Creates the session if needed and stores the IdP id and the username, using "[anonymous]"
     * when the username is null. It then redirects a non-blank target through SafeRedirect and
     * otherwise sends the browser to the context root.
     */
    @Override
    public void addSsoProtectedAnonymousBrowsingSession(
            String username, IdpConfiguration idpConfiguration,
            HttpServletRequestFacade request, HttpServletResponseFacade response,
            String targetUrl) throws IOException {

        Option.of(request.getSession(true))
                .peek(authenticatedAnonymousBrowsingSession -> {
                    authenticatedAnonymousBrowsingSession.setAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID", idpConfiguration.getId());
                    authenticatedAnonymousBrowsingSession.setAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER", Option.of(username).getOrElse("[anonymous]"));
                });
        if (StringUtils.isNotBlank(targetUrl)) {
            safeRedirect.sendRedirect(targetUrl, request, response, this);
        } else {
            response.sendRedirect(request.getContextPath() + "/");
        }
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        return false;
    }

    /**
     * Writes a zero-delay meta refresh page. escapeHtml4 turns &, <, > and double quotes into
     * entities, so the URL cannot end the double-quoted content attribute. The method is final, so
     * subclasses use it as is.
     */
    protected final void metaRefresh(HttpServletResponseFacade resp, String url) throws IOException {
        resp.setContentType("text/html");
        resp.getWriter().print("<html><head><meta http-equiv=\"refresh\" content=\"0;URL='" + StringEscapeUtils.escapeHtml4(url) + "'\" /></head></html>");
    }

    /**
     * Sends an expired replacement (max age 0) for every incoming cookie named
     * ksso_idp_session_data, each scoped to the context path plus "/". A null cookie array does
     * nothing.
     */
    @Override
    public void deleteIdpSessionDataCookie(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        CookieFacade[] cookies = req.getCookiesKsso();
        if (cookies != null) {
            for (CookieFacade cookie : cookies) {
                if (cookie.getName().equals("ksso_idp_session_data")) {
                    CookieFacade delCookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "ksso_idp_session_data", null);
                    delCookie.setMaxAge(0);
                    delCookie.setPath(req.getContextPath() + "/");
                    res.addCookie(delCookie);
                }
            }
        }
    }

    @Override
    public String getTargetParameterName() {
        return "os_destination";
    }

    /**
     * Redirect after a successful Kerberos login. An os_destination starting with "http" (https
     * included) is sent as is. A relative one gets a leading "/" if needed plus the context path,
     * so "secure/Dashboard" under context "/ctx" becomes "/ctx/secure/Dashboard". Every route goes
     * through SafeRedirect, and the principal and filter chain are not used.
     */
    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
        // Cache headers must be set before sendRedirect commits the response.
        preventCaching(resp);
        // First priority is os_destination parameter
        // Otherwise the request URI with its query string
        String os_destination = req.getParameter("os_destination");
        if (os_destination != null) {
            if (os_destination.startsWith("http")) {
                // Full URL
                safeRedirect.sendRedirect(os_destination, req, resp, this);
            } else {

                // Relative URL
                if (!os_destination.startsWith("/")) {
                    os_destination = "/" + os_destination;
                }
                safeRedirect.sendRedirect(req.getContextPath() + os_destination, req, resp, this);
            }
        } else {
            // The request URI already includes the context path, so it is redirected to directly;
            // appending the query string keeps the original parameters, as in "/ctx/browse?x=1".
            String url = req.getRequestURI();

            String queryString = req.getQueryString();
            if (queryString != null) {
                url += "?" + queryString;
            }
            safeRedirect.sendRedirect(url, req, resp, this);
        }
    }

    protected void preventCaching(HttpServletResponseFacade resp) {
        // Keep the browser from caching the response
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
    }

    @Override
    public CrowdDirectoryService getCrowdDirectoryService() {
        return this.crowdDirectoryService;
    }

    @Override
    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    @Override
    public CrowdService getCrowdService() {
        return crowdService;
    }

    @Override
    public ApplicationService getApplicationService() {
        return applicationService;
    }

    /**
     * Null when no loader component was found or the no-arg constructor was used;
     * createDelegatedUser and optionallyUpdateDelegatedUser call getDirectory on it directly.
     */
    @Override
    public DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader() {
        return delegatedInstanceLoader;
    }

    /**
     * For multipart content the whole request is parsed once with the given per-file size limit
     * and wrapped, so parameters and uploaded files are read from the parsed items. For any other
     * content the wrapper's getFile and getFilename throw IllegalStateException.
     */
    @Override
    public MultipartHttpRequest getMultipartRequest(HttpServletRequestFacade req, long maxSize) throws IOException {

        if (upload.isMultipartHttpContent(req)) {
            // The limit is set on the shared helper right before parsing, so it governs this
            // parse; a later call with another size replaces it.
            upload.setFileSizeMax(maxSize);
            List<FileItemFacade> list = upload.parseRequest(req);
            return new MultipartHttpRequest(req) {
                @Override
                public String getParameter(String name) {
                    // Returns the first form field with that name; file items with the same name
                    // are ignored, and a missing field gives null.
                    for (FileItemFacade fileItem : list) {
                        if (fileItem.isFormField() && name.equals(fileItem.getFieldName())) {
                            return fileItem.getString();
                        }
                    }
                    return null;
                }

                @Override
                public Map<String, String[]> getParameterMap() {
                    // Groups form-field values by name in upload order, so fields a=1, a=2 and b=3
                    // produce {a:[1,2], b:[3]}. File items are left out, and the map's key order
                    // is unspecified.
                    Map<String, List<String>> params = new HashMap<>();
                    for (FileItemFacade fileItem : list) {
                        if (fileItem.isFormField()) {
                            if (!params.containsKey(fileItem.getFieldName())) {
                                params.put(fileItem.getFieldName(), new ArrayList<String>());
                            }
                            params.get(fileItem.getFieldName()).add(fileItem.getString());
                        }
                    }
                    Map<String, String[]> result = new HashMap<>();
                    for (String name : params.keySet()) {
                        List<String> values = params.get(name);
                        result.put(name, values.toArray(new String[values.size()]));
                    }
                    return result;
                }

                @Override
                public byte[] getFile(String name) {
                    for (FileItemFacade fileItem : list) {
                        if (!fileItem.isFormField() && name.equals(fileItem.getFieldName())) {
                            return fileItem.get();
                        }
                    }
                    return null;
                }

                @Override
                public String getFilename(String name) {
                    for (FileItemFacade fileItem : list) {
                        if (!fileItem.isFormField() && name.equals(fileItem.getFieldName())) {
                            return fileItem.getName();
                        }
                    }
                    return null;
                }
            };
        }
        return new MultipartHttpRequest(req) {
            @Override
            public byte[] getFile(String name) {
                throw new IllegalStateException("Not a multipart request");
            }

            @Override
            public String getFilename(String name) {
                throw new IllegalStateException("Not a multipart request");
            }
        };
    }

    @Override
    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    @Override
    public boolean isPublicAccessEnabled() {
        return false;
    }

    /**
     * A null username or group is logged at debug level and answers false without asking Crowd.
     */
    @Override
    public boolean isUserInGroup(String username, String group) {
        if ((username != null) && (group != null)) {
            return getCrowdService().isUserMemberOfGroup(username, group);
        } else {
            log.debug(String.format("Checked group memberships of username %s and group %s", username, group));
            return false;
        }
    }

    /**
     * An empty required-group set lets everyone through; otherwise membership in any one group
     * suffices. Example: required {a, b} with the user only in b gives true.
     */
    @Override
    public boolean isUserInRequiredGroups(String username) {
        Set<String> requiredGroups = kerbConfManager.getRequiredGroups();
        if (requiredGroups.isEmpty()) {
            return true;
        }
        return requiredGroups
                .stream()
                .anyMatch(group -> isUserInGroup(username, group));
    }

    @Override
    public boolean isExistingGroup(String groupName) {
        return getCrowdService().getGroup(groupName) != null;
    }

    @Override
    public Group getGroup(String groupName) {
        return getCrowdService().getGroup(groupName);
    }

    /**
     * Creates a group from a minimal Group implementation that supplies only the name and
     * name-based ordering. Failures (an invalid group, missing permission, or anything else such
     * as a read-only directory) are logged and never propagated; isExistingGroup afterwards shows
     * whether the group exists.
     */
    @Override
    public void addGroup(final String groupName) {
        try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
            getCrowdService().addGroup(new Group() {
                @Override
                public String getName() {
                    return groupName;
                }

                @Override
                public int compareTo(Group group) {
                    return groupName.compareTo(group.getName());
                }
            });
        } catch (InvalidGroupException e) {
            log.error("Unable to create group: " + groupName, e);
        } catch (OperationNotPermittedException e) {
            log.error("Not enough rights to create group: " + groupName, e);
        } catch (Exception e) {
            // Any other failure is only logged, not propagated
            log.error("Unable to create group: '" + groupName + "' Possible read-only directory?", e);
        }
    }

    /**
     * Adds each of the given groups which does not yet exist in Crowd, by calling addGroup() for it.
     *
     * @param groupNames - list of group names to be added
     */
    @Override
    public void addGroups(Set<String> groupNames) {
        // Only names for which getGroup returns null are passed to addGroup, so existing groups
        // are left untouched.
        for (String idpGroup : groupNames) {
            if (!isExistingGroup(idpGroup)) {
                addGroup(idpGroup);
            }
        }
    }

    /**
     * Removes the user from all groups, in the writable and active internal directories, which are not among the
     * groups coming from the IdP.
     *
     * @param principal     seraph principal holding information about user/s
     * @param groupsFromIdp set of user groups comming from Identity Provider
     */
    @Override
    public boolean removeNonIdpGroupsFromUser(Principal principal, Set<String> groupsFromIdp) {
        // Only active, writable INTERNAL directories are searched. The query asks for the user's
        // parent groups, nested ones included, from index 0 with no upper limit (-1), and each
        // group not named by the IdP is removed. The result turns false only when a directory
        // search fails; a failed removal shows only in its logged result. Example: current {a, b,
        // c} and IdP {a} removes b and c.
        boolean success = true;
        MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user())
                .withName(principal.getName()).startingAt(0).returningAtMost(-1);
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            if (isWritableAndActive(directory) && (directory.getType() == DirectoryType.INTERNAL)) {

                try {
                    List<String> userCurrentGroups = getDirectoryManager().searchNestedGroupRelationships(directory.getId(),
                            membershipQuery);

                    for (String userGroup : userCurrentGroups) {
                        if (!groupsFromIdp.contains(userGroup)) {
                            // Removal goes through CrowdService by name rather than through this
                            // directory, so it acts on the user and group as CrowdService resolves
                            // them.
                            GroupMembershipChangeResult result = removeUserFromGroup(principal, userGroup);
                            log.debug("Try to remove user {} from group {}: {}", principal.getName(), userGroup,
                                    result);
                        }
                    }
                } catch (DirectoryNotFoundException e) {
                    log.error("Directory not found during group search", e);
                    success = false;
                } catch (OperationFailedException e) {
                    log.error("Operation failed during group search", e);
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    public void setLoginGroupMembershipGuard(LoginGroupMembershipGuard guard) {
        this.loginGroupMembershipGuard = guard;
    }

    /**
     * When a guard is installed and the user resolves in Crowd, the guard is asked first. RESTORED
     * reports success without adding the membership here, SKIP reports skipped, and any other
     * answer falls through to the normal add. With no guard or an unknown user the membership is
     * added directly.
     */
    @Override
    public GroupMembershipChangeResult addToGroupOnLogin(Principal principal, String groupName) {
        LoginGroupMembershipGuard guard = this.loginGroupMembershipGuard;
        if (guard != null) {
            com.atlassian.crowd.embedded.api.User user;
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                user = getCrowdService().getUser(principal.getName());
            }
            if (user != null) {
                switch (guard.beforeLoginGroupAdd(user.getDirectoryId(), user.getName(), groupName)) {
                    case RESTORED:
                        return GroupMembershipChangeResult.from(
                                GroupMembershipChangeResult.ResultCode.SUCCESS,
                                "Restored soft-cleaned SCIM membership");
                    case SKIP:
                        return GroupMembershipChangeResult.from(
                                GroupMembershipChangeResult.ResultCode.SKIPPED,
                                "Soft-cleaned SCIM user, membership not assigned by SCIM");
                    default:
                        break;
                }
            }
        }
        return addToGroupIfUserNotMember(principal, groupName);
    }

    /**
     * An existing membership gives SKIPPED, and a missing user or group gives FAILED with both
     * flags in the message; an unknown group reads "unable to find user: false, unable to find
     * group: true". Any exception is logged and becomes FAILED carrying the exception class and
     * message, so nothing is thrown.
     */
    @Override
    public GroupMembershipChangeResult addToGroupIfUserNotMember(Principal principal, String groupName) {
        try {
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                if (isUserInGroup(principal.getName(), groupName)) {
                    log.debug("Not adding user {} to group {}, membership already exists.", principal.getName(),
                            groupName);
                    return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.SKIPPED, "Membership already exists");
                }

                com.atlassian.crowd.embedded.api.User user = crowdService.getUser(principal.getName());
                Group group = crowdService.getGroup(groupName);
                if ((user != null) && (group != null)) {
                    getCrowdService().addUserToGroup(user, group);
                    return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.SUCCESS);
                }
                return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.FAILED, String.format(
                        "Failed to add group membership. Unable to find user: %b, unable to find group: %b in crowd directory",
                        user == null, group == null));
            }
        } catch (Exception e) {
            log.error(
                    "Failed to add user '{}' to group '{}'. This is typically because the user and group are both in a read-only directory or that the database operation otherwise failed.",
                    principal.getName(), groupName, e);
            return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.FAILED, String.format("Error trying to add user to group: %s('%s')",
                    e.getClass().getName(), e.getMessage()));
        }
    }

    /**
     * Mirror of addToGroupIfUserNotMember: no membership gives SKIPPED, an unresolved user or
     * group gives FAILED with flags, and any exception gives FAILED with its class and message.
     */
    @Override
    public GroupMembershipChangeResult removeUserFromGroup(Principal principal, String groupName) {
        try {
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {

                if (!isUserInGroup(principal.getName(), groupName)) {
                    String message = "Not removing group membership, already deleted.";
                    log.debug(message);
                    return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.SKIPPED, "Not removing group membership, already deleted.");
                }

                com.atlassian.crowd.embedded.api.User user = crowdService.getUser(principal.getName());
                Group group = crowdService.getGroup(groupName);
                if ((user != null) && (group != null)) {
                    getCrowdService().removeUserFromGroup(user, group);
                    return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.SUCCESS);
                }
                return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.FAILED, String.format(
                        "Failed to remove group membership. Unable to find user: %b, unable to find group: %b in crowd directory",
                        user == null, group == null));
            }
        } catch (Exception e) {
            log.error("Failed removing user '{}' to group '{}'", principal.getName(), groupName, e);
            return GroupMembershipChangeResult.from(GroupMembershipChangeResult.ResultCode.FAILED, String.format("Error trying to remove user from group: %s('%s')",
                    e.getClass().getName(), e.getMessage()));
        }
    }

    /**
     * Compares the class name of Seraph's configured authenticator with the product's standard one
     * and returns it only when they differ, so even a subclass of the standard authenticator
     * counts as non-standard. With getStandardAuthenticatorClassName returning null, as in this
     * base class, the answer is null.
     */
    @Override
    public String getNonStandardAuthenticatorClassName() {
        String standardAuthenticatorClass = getStandardAuthenticatorClassName();
        if (standardAuthenticatorClass == null) {
            return null;
        }
        Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        if (!authenticator.getClass().getName().equals(standardAuthenticatorClass)) {
            return authenticator.getClass().getName();
        }
        return null;
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return null;
    }

    @Override
    public boolean isModificationOnGetSupported() {
        return true;
    }

    /**
     * Fetches the Crowd model User through the DirectoryManager, since the event takes that type
     * together with the user's Directory and the current Application. It then publishes
     * UserAuthenticatedEvent with this host app as source. Precondition: the principal resolves to
     * a CrowdService user, because its directory id is read before the try. Lookup failures are
     * logged and no event is sent.
     */
    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade httpServletRequest,
                                              HttpServletResponseFacade httpServletResponse) {


        com.atlassian.crowd.embedded.api.User crowdServiceUser = getCrowdService().getUser(user.getName());
        Directory directory = getCrowdDirectoryService().findDirectoryById(crowdServiceUser.getDirectoryId());
        ApplicationFactory applicationFactory = ComponentLocator.getComponent(ApplicationFactory.class);
        Application application = applicationFactory.getApplication();
        DirectoryManager manager = ComponentLocator.getComponent(DirectoryManager.class);
        try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
            User userByName = manager.findUserByName(directory.getId(), user.getName());
            eventPublisher.publish(new UserAuthenticatedEvent(this, directory, application, userByName));
        } catch (DirectoryNotFoundException e) {
            log.error("Directory not found", e);
        } catch (UserNotFoundException e) {
            log.error("User not found", e);
        } catch (OperationFailedException e) {
            log.error("Operation failed", e);
        } catch (IllegalArgumentException e) {
            log.debug("Unable to perform publishUserAuthenticatedEvent", e);
        }
    }

    /**
     * Without an id the default JIT directory is used. With an id, every directory is searched by
     * id regardless of type or active state, and an unknown id gives empty.
     */
    @Override
    public Optional<Directory> findJitDirectory(Optional<Long> directoryId) {
        if (!directoryId.isPresent()) {
            return getDefaultJitDirectory();
        } else {
            for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
                if (directory.getId().equals(directoryId.get())) {
                    return Optional.of(directory);
                }
            }
        }
        return Optional.empty();
    }

    // Invalidates the session on login like seraph does, keeping all attributes not in the exclude list
    @SuppressWarnings("unchecked")
    protected void seraphLikeInvalidateSession(HttpServletRequestFacade httpServletRequest) {
        // Follows Seraph's session-invalidation setting: when it is off, or there is no session,
        // or the session is new, nothing changes. Otherwise it copies the attributes not in the
        // exclude list, invalidates the session, creates a new one and puts the copies back.
        // Example: attributes {a, b} with exclude list [b] leave a new session holding only a.
        HttpSessionFacade session = httpServletRequest.getSessionKsso(false);
        SecurityConfig securityConfig = SecurityConfigFactory.getInstance();

        if (!securityConfig.isInvalidateSessionOnLogin()) {
            return;
        }

        List<String> excludeList = securityConfig.getInvalidateSessionExcludeList();

        if ((session != null) && !session.isNew()) {

            // The snapshot must be taken before invalidate, because an invalidated session no
            // longer allows attribute access.
            Map<String, Object> sessionContents = new HashMap<>();
            Enumeration<String> attributes = session.getAttributeNames();

            while (attributes.hasMoreElements()) {
                String name = attributes.nextElement();

                if (!excludeList.contains(name)) {
                    sessionContents.put(name, session.getAttribute(name));
                }
            }

            // invalidation may fail, e.g. during shutdown
            try {
                session.invalidate();
                HttpSessionFacade newSession = httpServletRequest.getSessionKsso(true);

                for (Map.Entry<String, Object> entry : sessionContents.entrySet()) {
                    newSession.setAttribute(entry.getKey(), entry.getValue());
                }
            } catch (IllegalStateException exception) {
                log.warn("Couldn't invalidate for request because " + exception.getMessage());
            }
        }
    }

    /**
     * Hard redirect is off when noautosso appears as a parameter or anywhere in the redirect
     * target, as with os_destination "/x?noautosso", or when shouldDisableRedirect says so.
     */
    @Override
    public boolean shouldEnableHardRedirect(HttpServletRequestFacade req) {

        String samlRedirectTarget = getRedirectTarget(req);
        return (req.getParameter("noautosso") == null
                && ((samlRedirectTarget == null) || !samlRedirectTarget.contains("noautosso"))
                && !shouldDisableRedirect(req));
    }

    /**
     * Picks the IdP to redirect to immediately; requires idpConfManager to be set. It returns null
     * when hard redirect is disabled, or when manual login is wanted and no provider forces
     * re-login after logout. If the login script condition asks for federated SSO, the HARD-policy
     * providers decide: exactly one is returned, and with several the first is returned only when
     * IdP priority is enabled. Zero providers, or several without priority, give null.
     */
    @Override
    public IdpConfiguration getInstantRedirectProvider(HttpServletRequestFacade req, HttpServletResponseFacade resp
            , SsoScriptLoginHookUrlReadingCondition loginScriptCondition) {

        if (!shouldEnableHardRedirect(req)
                || (shouldLoginManually(req, resp) && !idpConfManager.isAnyProviderForcingReLoginAfterLogout())) {
            return null;
        }

        if (loginScriptCondition.shouldDoFederatedSSO(req)) {
            List<IdpConfiguration> hardRedirectIdps = idpConfManager.getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD);
            if (hardRedirectIdps.size() == 1
                    || (idpConfManager.isUseIdpPriority() && !hardRedirectIdps.isEmpty())) {
                return hardRedirectIdps.get(0);
            }
        }

        return null;
    }

    /**
     * Null-safe; redirect is disabled by a noredirect parameter or by "noredirect" anywhere in the
     * redirect target.
     */
    @Override
    public boolean shouldDisableRedirect(HttpServletRequestFacade req) {
        if (req == null) {
            return false;
        }

        return req.getParameter("noredirect") != null
                || Option.of(getRedirectTarget(req))
                .map(redirectTarget -> redirectTarget.contains("noredirect"))
                .getOrElse(Boolean.FALSE);
    }

    /**
     * Delegates to the SAL authentication controller, which decides whether this principal may log
     * in for this request.
     */
    @Override
    public boolean canLogin(Principal user, HttpServletRequestFacade request) {
        return authenticationController.canLogin(user, request);
    }

    @Override
    public boolean isLicensed(Principal user) {
        return false;
    }

    /**
     * Base answer false; removeAllRememberMeTokens throws unless a subclass changes both.
     */
    @Override
    public boolean supportsRemoveAllRememberMeTokens() {
        return false;
    }

    @Override
    public void removeAllRememberMeTokens() {
        throw new RuntimeException("Not implemented for " + applicationProperties.getDisplayName() + ", check supportsRemoveAllRememberMeTokens before calling this method!");
    }

    @Override
    public void setRememberMeCookie(HttpServletRequestFacade request, HttpServletResponseFacade response, String username) {
        // Stopping here for generic implementation, must be implemented in products that support remember me.
        log.debug("Remember me functionality is not implemented for this product");
    }

    // Generic implementation
    @Override
    public boolean canAddUser() {
        // True as soon as one writable directory exists; active state is not considered here.
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            if (isWritableDirectory(directory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writable means one of four directory types (INTERNAL, DELEGATING, CROWD or CONNECTOR)
     * allowing both CREATE_USER and UPDATE_USER; active state is not checked.
     */
    @Override
    public boolean isWritableDirectory(Directory directory) {
        return (directory.getType() == DirectoryType.INTERNAL
                        || directory.getType() == DirectoryType.DELEGATING
                        || directory.getType() == DirectoryType.CROWD
                        || directory.getType() == DirectoryType.CONNECTOR)
                && directory.getAllowedOperations().contains(OperationType.CREATE_USER)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
    }

    /**
     * Stricter on state but looser on operations than isWritableDirectory: the directory must be
     * active, CONNECTOR is not accepted, and only CREATE_USER is required.
     */
    @Override
    public boolean isWritableAndActive(Directory directory) {
        return directory.isActive() &&
                (directory.getType() == DirectoryType.INTERNAL
                        || directory.getType() == DirectoryType.DELEGATING
                        || directory.getType() == DirectoryType.CROWD)
                && directory.getAllowedOperations().contains(OperationType.CREATE_USER);
    }

    /**
     * Null-safe check for user updates: the directory must be active, one of the four writable
     * types, and allow UPDATE_USER; CREATE_USER is not needed.
     */
    @Override
    public boolean isDirectoryCanUpdateUser(Directory directory) {
        return directory != null
                && directory.isActive() &&
                (directory.getType() == DirectoryType.INTERNAL
                        || directory.getType() == DirectoryType.DELEGATING
                        || directory.getType() == DirectoryType.CROWD
                        || directory.getType() == DirectoryType.CONNECTOR)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER);
    }

    /**
     * Collects every directory passing isWritableDirectory, active or not;
     * getWritableAndActiveUserDirectories below adds the active filter.
     */
    @Override
    public Set<Directory> getWritableUserDirectories() {
        Set<Directory> directories = new HashSet<Directory>();
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            if (isWritableDirectory(directory)) {
                directories.add(directory);
            }
        }
        return directories;
    }

    @Override
    public Set<Directory> getWritableAndActiveUserDirectories() {
        Set<Directory> directories = new HashSet<Directory>();
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            if (isWritableDirectory(directory) && directory.isActive()) {
                directories.add(directory);
            }
        }
        return directories;
    }

    /**
     * Candidates are active, writable INTERNAL directories. When several qualify, HashSet
     * iteration order decides which one is returned, so the choice does not follow directory
     * order.
     */
    @Override
    public Optional<Directory> getDefaultJitDirectory() {
        Set<Directory> directories = new HashSet<Directory>();
        for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
            if (isWritableAndActive(directory) && (directory.getType() == DirectoryType.INTERNAL)) {

                directories.add(directory);
            }
        }

        if (directories.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(directories.iterator().next());
        }
    }

    /**
     * Null when CrowdService does not know the user; otherwise the directory holding that user.
     */
    @Override
    public Directory getDirectoryForUser(String username) {
        com.atlassian.crowd.embedded.api.User user = getCrowdService().getUser(username);
        if (user != null) {
            return getCrowdDirectoryService().findDirectoryById(user.getDirectoryId());
        } else {
            return null;
        }
    }

    /**
     * Convenience overload that passes no extra attributes.
     */
    @Override
    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive)
            throws UserAlreadyExistsException {
        addUser(directory, username, fullName, email, groups, isActive, null);
    }

    /**
     * Creates a user in the given directory with display name, email, active flag and the
     * ksso.saml.jit marker, without a password credential, then adds it to each named group that
     * exists. Missing groups are skipped silently, and an exception from a group add propagates
     * after the user already exists. UserAlreadyExistsException and runtime exceptions pass
     * through; other checked exceptions are wrapped.
     */
    @Override
    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive,
                        Map<String, String> attributes) throws UserAlreadyExistsException {
        boolean isCreated = false;
        try {
            UserTemplateWithAttributes template = new UserTemplateWithAttributes(username, directory.getId());
            template.setDisplayName(fullName);
            template.setEmailAddress(email);
            template.setActive(isActive);
            template.setAttribute(KSSO_SAML_JIT, "true");

            // Applied after the marker, so a caller attribute named ksso.saml.jit replaces its
            // value.
            if (attributes != null) {
                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    template.setAttribute(entry.getKey(), entry.getValue());
                }
            }

            UserWithAttributes u;
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                u = getDirectoryManager().addUser(directory.getId(), template, PasswordCredential.NONE);
                isCreated = true;

                // groups is iterated directly and must not be null; u is the user just created, so
                // no second lookup is needed before adding memberships.
                for (String groupName : groups) {
                    Group group = getCrowdService().getGroup(groupName);
                    if (group != null) {
                        getCrowdService().addUserToGroup(u, group);
                    }
                }
            }

            log.info("Successfully added new user " + username + " to directory " + directory.getName());
        } catch (UserAlreadyExistsException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null map does nothing. Entries are written one by one, so an
     * OperationNotPermittedException part way through leaves the earlier attributes set.
     */
    @Override
    public void setUserAttributes(com.atlassian.crowd.embedded.api.User user, Map<String, String> attributes) throws OperationNotPermittedException {
        if (attributes != null) {
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    crowdService.setUserAttribute(user, entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * No-op in the base class apart from a debug log.
     */
    @Override
    public void setUserProperties(com.atlassian.crowd.embedded.api.User user, Map<String, String> properties,
                                  boolean isRemoveUnusedUserAttributes) {
        log.debug("Setting user properties is not implemented for this Atlassian product");
    }

    /**
     * Builds a template with name, display name, email and active flag and hands it to
     * CrowdService; updateUserInDirectory instead writes to the given directory through
     * DirectoryManager. Checked exceptions are wrapped in RuntimeException.
     */
    @Override
    public void updateUser(Directory directory, String username, String fullName, String email, boolean isActive) {
        try {
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                UserTemplateWithAttributes template = new UserTemplateWithAttributes(username, directory.getId());
                template.setDisplayName(fullName);
                template.setEmailAddress(email);
                template.setActive(isActive);
                crowdService.updateUser(template);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same template as updateUser, but written through DirectoryManager to the directory's id; the
     * field is used directly, so it must not be null.
     */
    @Override
    public void updateUserInDirectory(Directory directory, String username, String fullName, String email,
            boolean isActive) {
        try {
            try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                UserTemplateWithAttributes template = new UserTemplateWithAttributes(username, directory.getId());
                template.setDisplayName(fullName);
                template.setEmailAddress(email);
                template.setActive(isActive);
                directoryManager.updateUser(directory.getId(), template);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<Group> getAllGroups() {

        // We want no restrictions to get all groups
        SearchRestriction restriction = NullRestrictionImpl.INSTANCE;

        // Start 0 with a maximum of -1 asks for all results, and GroupType.GROUP limits the search
        // to ordinary groups; the iterable is copied into a new list.
        Query<Group> query = new GroupQuery<Group>(Group.class,
                GroupType.GROUP, restriction, 0, -1);
        Iterable<Group> source = crowdService.search(query);
        Collection<Group> target = new ArrayList<>();
        source.forEach(target::add);
        return target;
    }

    @Override
    public String getDefaultAdminGroupName() {
        return null;
    }

    @Override
    public String normalizeUsername(String username) {
        return username;
    }

    @Override
    public boolean isSMTPSupported() {
        return true;
    }

    /**
     * True only when a default SMTP mail server is configured; sendEmail relies on that server.
     */
    @Override
    public boolean isSMTPEnabled() {
        MailServerManager serverManager = MailFactory.getServerManager();
        return serverManager.isDefaultSMTPMailServerDefined();
    }

    /**
     * Sends one plain email through the default SMTP server; a MailException is rethrown as
     * RuntimeException.
     */
    @Override
    public void sendEmail(String recipient, String subject, String body) {
        Email email = new Email(recipient);
        email.setSubject(subject);
        email.setBody(body);
        try {
            MailFactory.getServerManager().getDefaultSMTPMailServer().send(email);
        } catch (MailException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the redirect target from the os_destination parameter, or null if it is absent
     */
    @Override
    public String getRedirectTarget(HttpServletRequestFacade req) {
        // A destination SafeRedirect considers local gets a leading "/" if needed and the context
        // path, so "secure/x" under "/ctx" becomes "/ctx/secure/x"; any other destination is
        // returned unchanged.
        String osDestination = req.getParameter("os_destination");
        if (osDestination != null) {
            if (safeRedirect.isLocal(osDestination)) {
                if (!osDestination.startsWith("/")) {
                    osDestination = "/" + osDestination;
                }
                return req.getContextPath() + osDestination;
            } else {
                return osDestination;
            }
        }

        return null;
    }

    /**
     * The plugin works in a kerberos subfolder of the application home.
     */
    @Override
    public File getHomeDirectory() {
        return new File(applicationProperties.getHomeDirectory(), "kerberos");
    }

    /**
     * Logs go to a log folder under the local home directory when the product reports one,
     * otherwise under the kerberos folder from getHomeDirectory.
     */
    @Override
    public File getLogDirectory() {
        return new File(applicationProperties.getLocalHomeDirectory()
                .map(Path::toString)
                .orElseGet(() -> getHomeDirectory().toString()), "log");
    }

    /**
     * Excluded entries are joined to "/rest" and compared as prefixes, so an entry "/api/2/search"
     * excludes "/rest/api/2/search" and anything longer. Paths outside /rest always answer false.
     */
    @Override
    public boolean isRestApiExcluded(String path) {
        String basePath = "/rest";
        if (path.startsWith(basePath)) {
            for (String excludedPath : kerbConfManager.getRestExcludedPaths()) {
                if (path.startsWith(basePath + excludedPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same forward test that shouldTryKerberosForRest performs inline.
     */
    boolean isForwarded(HttpServletRequestFacade req) {
        return req.getAttribute("jakarta.servlet.forward.request_uri") != null;
    }

    /**
     * && binds tighter than ||, so this reads (no keytab && requireLogin) || (keytab &&
     * requireLogin && forceLogin). Without a keytab, requireLogin alone gives true whatever
     * forceLogin is; with a keytab, forceLogin must also be on.
     */
    public static boolean shouldDispatchToLoginPage(KerbConfManager kerbConfManager) {
        return ((!kerbConfManager.isKeytabConfigured()) && kerbConfManager.isRequireLogin())
                || (kerbConfManager.isKeytabConfigured() && kerbConfManager.isRequireLogin())
                && (kerbConfManager.isForceLogin());
    }

    @Override
    public boolean shouldCheckUserAccess() {
        return false;
    }

    @Override
    public boolean isSyncDirCompatible() {
        return true;
    }

    /**
     * SCIM requests are those under /scim/ or /plugins/servlet/ksso/scim/; a null internal path
     * answers false.
     */
    @Override
    public boolean isScimRequest(HttpServletRequestFacade req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        return Option.of(internalPath)
                .map(path -> {
                    return path.startsWith("/scim/")
                            || path.startsWith("/plugins/servlet/ksso/scim/");
                })
                .getOrElse(() -> false);
    }

    private boolean isHasRestApi() {
        return hasRestApi;
    }

    /**
     * Builds a diagnostics snapshot: the REST API flag, JVM and OS system properties, application
     * properties with build date, build number and home path, and whether Crowd lets new users
     * reset passwords. A SimpleDateFormat is created per call because that class is not
     * thread-safe; its pattern gives millisecond precision and an offset such as +01:00, or Z for
     * UTC.
     */
    @Override
    public JSONObject asJson() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        JSONObject json = new JSONObject();

        JSONObject restAPIObj = new JSONObject();
        restAPIObj.put("has.rest.api", isHasRestApi());
        json.put("rest.api", restAPIObj);

        JSONObject environmentObj = new JSONObject();

        JSONObject javaObj = new JSONObject();
        // Display name of the default zone, a human-readable name rather than its id.
        javaObj.put("jvm.time.zone", TimeZone.getDefault().getDisplayName());
        javaObj.put("version", System.getProperty("java.version"));
        javaObj.put("class.path", System.getProperty("java.class.path"));
        javaObj.put("home", System.getProperty("java.home"));
        javaObj.put("vendor", System.getProperty("java.vendor"));
        environmentObj.put("java", javaObj);

        JSONObject osObj = new JSONObject();
        osObj.put("arch", System.getProperty("os.arch"));
        osObj.put("name", System.getProperty("os.name"));
        osObj.put("version", System.getProperty("os.version"));
        environmentObj.put("os", osObj);
        json.put("environment", environmentObj);

        JSONObject appPropsObj = new JSONObject();
        appPropsObj.put("display.name", applicationProperties.getDisplayName());
        appPropsObj.put("version", applicationProperties.getVersion());
        appPropsObj.put("base.url", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        appPropsObj.put("platform.id", applicationProperties.getPlatformId());

        JSONObject buildObj = new JSONObject();
        buildObj.put("date", dateFormat.format(applicationProperties.getBuildDate()));
        buildObj.put("number", applicationProperties.getBuildNumber());
        appPropsObj.put("build", buildObj);
        // A null home directory is reported as the empty string.
        appPropsObj.put("home.directory.path", Option.of(applicationProperties.getHomeDirectory())
                .map(File::getAbsolutePath)
                .getOrElse(""));
        json.put("application.properties", appPropsObj);

        JSONObject crowdServiceObj = new JSONObject();
        crowdServiceObj.put("can.new.user.reset.password",
                crowdService.getCapabilitiesForNewUsers().canResetPassword());
        json.put("crowd.service", crowdServiceObj);

        return json;
    }

    /**
     * Returns a fresh list holding only the main logout page on each call.
     */
    @Override
    public List<String> getLogoutPages() {
        List<String> logoutPages = new ArrayList<String>();
        logoutPages.add(getMainLogoutPage());
        return logoutPages;
    }

    /**
     * Case-insensitive exact comparison with the request's internal path, so a logout page matches
     * only when the whole path equals it.
     */
    @Override
    public boolean isLogoutPage(HttpServletRequestFacade req) {
        String requestPath = HttpUrlUtils.getInternalPath(req);
        for (String logoutPage : getLogoutPages()) {
            if (logoutPage.equalsIgnoreCase(requestPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isJiraCrowdRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public void setIdpConfManager(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    @Override
    public void setResourceServerConfManager(ResourceServerConfManager resourceServerConfManager) {
        this.resourceServerConfManager = resourceServerConfManager;
    }

    /**
     * Runs the cleanup through the cleaner built in the full constructor.
     */
    @Override
    public UserCleanupResult cleanupInactiveUsers(
            String currentUserName,
            DryRunAttributes dryRunAttributes,
            DateTime runTimestamp,
            String runId) throws ConfigurationException {

        return inactiveUserCleaner.cleanUsers(currentUserName, dryRunAttributes, runTimestamp, runId);
    }

    @Override
    public boolean isJsmLoginPage(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public String getLastLoginParameter() {
        return "login.lastLoginMillis";
    }

    @Override
    public com.atlassian.crowd.embedded.api.UserWithAttributes getUserForCleanup(com.atlassian.crowd.embedded.api.User user) {
        return crowdService.getUserWithAttributes(user.getName());
    }

    /**
     * These status and last-run-id accessors all delegate to the cleaner, where that state lives;
     * this class keeps none of it.
     */
    @Override
    public InactiveUserCleaner.CleanupStatus getUserCleanupExecuteStatus() {
        return inactiveUserCleaner.getUserCleanupExecuteStatus();
    }

    @Override
    public InactiveUserCleaner.CleanupStatus getJsmCleanupExecuteStatus() {
        return inactiveUserCleaner.getJsmCleanupExecuteStatus();
    }

    @Override
    public void setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus status) {
        inactiveUserCleaner.setUserCleanupExecuteStatus(status);
    }

    @Override
    public void setJsmCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus status) {
        inactiveUserCleaner.setJsmCleanupExecuteStatus(status);
    }

    /**
     * Uses the given properties rather than the field and requires the platform id to equal "jira"
     * exactly.
     */
    @Override
    public boolean supportsAvatars(ApplicationProperties applicationProperties) {
        return applicationProperties.getPlatformId().equals("jira");
    }

    @Override
    public Map<String, String> mapNameToExternalId(List<com.atlassian.crowd.embedded.api.User> userBatch,
                                                   Map<String, String> userData) {
        // should be implemented if the hook is implemented
        throw new NotImplementedException("Not yet implemented");
    }

    @Override
    public Map<String, String> getUsersProfilePicture(List<com.atlassian.crowd.embedded.api.User> users) {
        // should be implemented if the hook is implemented
        throw new NotImplementedException("Not yet implemented");
    }

    @Override
    public Map<String, String> getUsersProfilePictureForVelocity(List<CrowdUserWrapper> users){
        // should be implemented if the hook is implemented
        throw new NotImplementedException("Not yet implemented");
    }

    @Override
    public void setUserProfilePicture(String userName, String fileExtension, byte[] imageBytes, Path avatarDirPath) {
        throw new NotImplementedException("Setting profile picture is not supported yet.");
    }

    @Override
    public String getUserCleanupLastRunId() {
        return inactiveUserCleaner.getUserCleanupLastRunId();
    }

    @Override
    public String getJsmCleanupLastRunId() {
        return inactiveUserCleaner.getJsmCleanupLastRunId();
    }

    @Override
    public void setUserCleanupLastRunId(String lastRunId) {
        inactiveUserCleaner.setUserCleanupLastRunId(lastRunId);
    }

    @Override
    public boolean sendToDashboardAfterLogin() {
        return true;
    }

    @Override
    public void setJsmCleanupLastRunId(String lastRunId) {
        inactiveUserCleaner.setJsmCleanupLastRunId(lastRunId);
    }

    @Override
    public boolean isJsmUser(String username) {
        throw new NotImplementedException("Checking for JSM membership is only enabled in Jira");
    }

    @Override
    public Set<Group> getJSMGroups() {
        throw new NotImplementedException("Retrieving JSM groups is only enabled in Jira");
    }

    /**
     * Marks the session with Boolean true under hasUsedTraditionalLogin; the response is unused.
     */
    @Override
    public void hasUsedTraditionalLogin(HttpServletRequestFacade request, HttpServletResponseFacade response) {
        request.getSessionKsso().setAttribute("hasUsedTraditionalLogin", true);
    }

    @Override
    public void notLoginRequest(HttpServletRequestFacade request, HttpServletResponseFacade response) {
    }

    /**
     * Built from the plugin key base part plus "-key", so a base part "x" yields
     * "/rest/plugins/1.0/x-key/license".
     */
    @Override
    public String getLicenseEndpoint() {
        return "/rest/plugins/1.0/" + PluginKey.getPluginKeyBasepart() + "-key/license";
    }

    /**
     * Starts one new background thread per call and returns at once. For every tenant in the SPI
     * map, the thread finds its config by tenant id and asks the SPI to reload all users, passing
     * the config's cache-file flag. A tenant without an SPI raises RuntimeException and one
     * without a config raises from get(); either ends the thread and skips the remaining tenants.
     */
    @Override
    public void readUsersIntoCache(ScimConfManager.ScimConfigState state,
                                   io.vavr.collection.List<ScimTenantConfig> tenantConfigs) {

        log.debug("readAllUsersIntoCache triggering.");
        Runnable runnable = () -> {
            log.debug("readAllUsersIntoCache for SCIM dir.");
            for (Iterator<String> it = state.getSpiMap().keySet().iterator(); it.hasNext(); ) {
                String tenantId = it.next();
                ScimServerSpi spi = state.getSpiMap()
                        .get(tenantId)
                        .getOrElseThrow(() -> new RuntimeException("Unable to get spi for given tenantId"));
                ScimTenantConfig config = tenantConfigs.find(c -> c.getTenantId().equals(tenantId)).get();
                spi.readAllUsersIntoCache(true, config.isUseCacheFile());
            }
            log.debug("readAllUsersIntoCache for SCIM dir finished.");
        };
        // The thread gets no name or explicit daemon flag, so it inherits the creating thread's
        // daemon status.
        new Thread(runnable).start();
        log.debug("readAllUsersIntoCache triggered.");
    }

    @Override
    public boolean isProductInReadOnlyMode() {
        return false;
    }

    /**
     * This hook and the account-edit and user-profile hooks that follow are inert in the base
     * class: they answer false, null, an empty list or the empty string, or do nothing.
     */
    @Override
    public boolean isLdapPasswordCaptureRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public void storeLdapPassword(HttpServletRequestFacade req) {
    }

    @Override
    public boolean isEditAccountGetRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean isAdminEditAccountGetRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean isEditAccountPostRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public boolean isAdminEditAccountPostRequest(HttpServletRequestFacade req) {
        return false;
    }

    @Override
    public String getEditAccountName(HttpServletRequestFacade req) {
        return null;
    }

    @Override
    public String getEditAccountEmail(HttpServletRequestFacade req) {
        return null;
    }

    @Override
    public UserProfile getEditAccountUser(UserManager userManager, HttpServletRequestFacade req) {
        return null;
    }

    @Override
    public String getDatabaseUrl() {
        return null;
    }

    @Override
    public void setUserProfileValue(String username, String key, String value) {
    }

    @Override
    public io.vavr.collection.List<String> getUserProfileKeys() {
        return io.vavr.collection.List.empty();
    }

    @Override
    public String getUserProfileValue(String username, String key) {
        return "";
    }

    /**
     * Only os_destination is a target parameter in the base class; getRedirectTarget and
     * postSuccessfulLoginWithKerberosAction read the same name.
     */
    @Override
    public String[] getTargetUrlParameters() {
        return new String[]{
                "os_destination",
        };
    }

    /**
     * Every username is accepted in the base class.
     */
    @Override
    public boolean doesUserHaveApplicationLicense(String username) {
        return true;
    }

    /**
     * A non-blank system property decides first, with Boolean.parseBoolean making "TRUE" true and
     * "yes" false. Otherwise, or if reading the property throws (for example a SecurityException),
     * the product's own default decides.
     */
    @Override
    public boolean shouldUseLegacyLoginExperience() {
        try {
            String authenticationLegacyModeProperty = System.getProperty("atlassian.authentication.legacy.mode");
            if (StringUtils.isNotBlank(authenticationLegacyModeProperty)) {
                return Boolean.parseBoolean(authenticationLegacyModeProperty);
            }
            return isLegacyLoginPageDefaultOnCurrentApplicationVersion();
        } catch (Exception e) {
            return isLegacyLoginPageDefaultOnCurrentApplicationVersion();
        }
    }

    @Override
    public boolean shouldIncludeContextPathInWebResource() {
        return true;
    }

    @Override
    public boolean shouldDoKerberosForURL(HttpServletRequestFacade req) {
        return true;
    }

    @Override
    public boolean shouldAvoidKerberosDueToLogout(HttpServletRequestFacade req) {
        return false;
    }

    /**
     * Delegates extraction and decoding of the target parameter to TargetParameterUtils, giving it
     * this host app and the config manager.
     */
    @Override
    public String getTargetAfterRedirect(HttpServletRequestFacade request){
        return TargetParameterUtils.extractAndDecodeTargetParameter(request, this , kerbConfManager);
    }

    /**
     * True only when the new login page is the default and the request is a login request; with
     * isLoginRequest false in this class, the base answer is false.
     */
    @Override
    public boolean shouldCacheBodyRequest(HttpServletRequestFacade req) {
        return !isLegacyLoginPageDefaultOnCurrentApplicationVersion()
                && isLoginRequest(req);
    }

    @Override
    public boolean isUpgradeWarningPage(HttpServletRequestFacade request) {
        return false;
    }
}
