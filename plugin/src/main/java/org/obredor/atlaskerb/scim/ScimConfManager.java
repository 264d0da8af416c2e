/*
 * Manages SCIM provisioning configuration by combining tenant XML files under the host home's
 * "scim" folder with the internal directories that scimHostApp reports, keyed by tenant id. The
 * result is an immutable ScimConfigState kept in an AtomicReference. Every write replaces a state
 * id stored in plugin settings with a fresh UUID, and currentState rebuilds the cached state
 * whenever its id no longer matches the stored one. Each state builds one user repository and one
 * server SPI per tenant that has both a config file and a directory. The constructor installs
 * soft-clean and login-group hooks on the host app and reads the state once.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.valvotra.scim.ScimLib;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.atlassian.AtlScimServerSpi;
import com.valvotra.scim.atlassian.ScimProvisioningEvents;
import com.valvotra.scim.atlassian.auth.BasicAuthCredentials;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.NoCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;
import com.valvotra.scim.atlassian.hostapp.DefaultScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.Tuple;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.LoginGroupMembershipGuard;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Component
public class ScimConfManager implements DebugInfo {

    private static final Logger log = LoggerFactory.getLogger(ScimConfManager.class);

    /**
     * Alphabet for nextPassword: 62 characters (digits plus upper- and lower-case letters), each
     * picked with equal chance.
     */
    private static final String PASSWORD_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Element and attribute names of a tenant XML file. parseTenantConfig and
     * persistScimTenantConfig use the same constants, so a renamed value would stop existing files
     * from being read back.
     */
    private static final String SCIM_CONFIG_ELEMENT = "scim-config";
    private static final String KIND_ATTR = "kind";
    private static final String NAME_ATTR = "name";
    private static final String CREDENTIALS_ATTR = "scim-credentials";
    private static final String AUTH_METHOD_ATTR = "auth-method";
    /**
     * Default value: false
     */
    private static final String USE_CACHE_FILE = "use-cache-file";
    /**
     * Default value: false
     */
    private static final String LINK_USERS_ON_CREATE = "link-users-on-create";
    /**
     * Default value: false
     */
    private static final String PROTECT_ADMIN_GROUPS = "protect-admin-groups";
    /**
     * Prefix used when moving a protected group to a shadow group.
     */
    private static final String SHADOW_GROUP_PREFIX = "shadow-group-prefix";
    /**
     * Whether group memberships of SCIM users may be soft-cleaned. Default value: false
     */
    private static final String SOFT_CLEAN_MEMBERSHIPS = "soft-clean-memberships";
    /**
     * Tag names of child elements, one per group name; they are read back with childElementTexts.
     */
    private static final String ADMIN_GROUP_ELEMENT = "admin-group";
    private static final String BLOCKED_GROUP_ELEMENT = "blocked-group";

    /**
     * @deprecated Use {@link ScimConfManager#CREDENTIALS_ATTR} instead
     */
    @Deprecated
    private static final String APPLICATION_SECRET_ATTR = "application-secret";
    /**
     * @deprecated Use {@link ScimConfManager#AUTH_METHOD_ATTR} instead
     */
    @Deprecated
    private static final String AUTHENTICATE_BEARER_TOKEN_ENABLED_ATTR = "authenticate-bearer-boken-enabled";

    private final ApplicationProperties applicationProperties;
    private final ApiServerConfManager apiServerConfManager;
    private final HostApp hostApp;
    private final PluginSettings settings;
    private final TransactionTemplate txTemplate;
    private final ScimHostApp scimHostApp;
    /**
     * Holds the whole current state. It is replaced, never mutated, and currentState's
     * compareAndSet compares by identity.
     */
    private AtomicReference<ScimConfigState> state = new AtomicReference<>();
    /**
     * Registered with ScimLib once, in the constructor. readState prunes it to the tenants that
     * still have a directory.
     */
    private ScimProvisioningEvents eventList;
    private final SecureRandom secureRandom;
    private final CacheManager cacheManager;
    private final DebugInfoWriter debugInfoWriter;

    @Inject
    public ScimConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory, @ComponentImport TransactionTemplate txTemplate,
                           @ComponentImport ApplicationProperties applicationProperties, @ComponentImport CacheManager cacheManager, ApiServerConfManager apiServerConfManager,
                           HostAppFactory hostAppFactory, ScimHostApp scimHostApp, DebugInfoWriter debugInfoWriter) {
        this.applicationProperties = applicationProperties;
        this.cacheManager = cacheManager;
        this.apiServerConfManager = apiServerConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.txTemplate = txTemplate;
        this.scimHostApp = scimHostApp;
        this.debugInfoWriter = debugInfoWriter;
        // Hands this instance to the debug writer before any state exists, so the writer must not
        // read the configuration during this call.
        debugInfoWriter.setScimConfManager(this);
        // getInactiveUserCleaner can return null, and then no soft-clean hook is installed.
        if (hostApp.getInactiveUserCleaner() != null) {
            hostApp.getInactiveUserCleaner().setMembershipSoftCleaner(this::softCleanMembership);
        }

        this.eventList = new ScimProvisioningEvents();
        // eventList must be assigned before readState below, because readState calls pruneTenants
        // on it.
        ScimLib.registerListener(this.eventList);
        // The guard decides, per SSO login group add, whether a soft-cleaned SCIM user gets that
        // group back. See beforeLoginGroupAdd.
        hostApp.setLoginGroupMembershipGuard(this::beforeLoginGroupAdd);
        // A broken configuration is only logged, so the component is still created. If readState
        // did not set the state, an empty state is set so later calls still have one.
        try {
            this.readState();
            this.fixOldDirectoryPermissions();
        } catch (Exception e) {
            log.warn("Unexpected error: Invalid SCIM configuration", e);
            this.state.compareAndSet(null, new ScimConfigState(null, io.vavr.collection.List.empty(), io.vavr.collection.HashMap.empty()));
        }
        // Assigned after the try, so nextId and nextPassword work even when the configuration
        // failed to load.
        this.secureRandom = new SecureRandom();
    }
    
    public boolean isScimEnabled() {
    	// SCIM is reported as disabled only when the host product matches "bamboo".
    	return !hostApp.isProductMatch("bamboo");
    }

    public boolean isScimBaseUrlEndpointEnabled() {
    	// An absent setting counts as enabled. Only the exact string "false" turns the endpoint
    	// off.
    	return !StringUtils.equals("false", (String)settings.get(KEYS.SCIM_BASE_URL_SERVLET_ENABLED.key));
    }
    
    public void setScimBaseUrlEndpointEnabled(boolean value) {
    	// Stored as the string "true" or "false", which is what isScimBaseUrlEndpointEnabled
    	// compares against.
    	settings.put(KEYS.SCIM_BASE_URL_SERVLET_ENABLED.key, String.valueOf(value));
    }

    public Option<ScimServerSpi> getScimServerSpi(String tenantId) {
        // Empty when the tenant lacks either a config file or a matching internal directory,
        // because the state only builds SPIs for complete pairs.
        return currentState().getSpi(tenantId);
    }

    public Option<ScimDirectory> getScimDirectoryByInternalId(long internalIdent) {
        // Linear search over the current state's directories, comparing the internal directory id.
        return currentState().getScimDirectories().find(dir -> dir.getDirectoryId() == internalIdent);
    }

    public String getApiServerEndpoint(String tenantId, ScimVersion version) {
        // For tenant "t1" this gives the API server URL followed by "/scim/t1/" and the version's
        // path value.
        return apiServerConfManager.getServerUrl() +
                "/scim/" + tenantId  + "/" + version.pathValue();
    }

    public String getBaseUrlEndpoint(String tenantId, ScimVersion version) {
        // Same path shape as getApiServerEndpoint, but under the product's absolute base URL and
        // the plugin servlet path.
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)  +
                "/plugins/servlet/ksso/scim/" + tenantId  + "/" + version.pathValue();
    }

    public Set<String> getPrivilegedGroupNames() {
        return this.hostApp.getPrivilegedGroupNames();
    }

    public io.vavr.collection.List<String> applyGroupPolicy(String tenantId) {
        // Returns the names of groups the tenant's repository moved to shadow groups. An unknown
        // tenant yields an empty list.
        return currentState().getRepository(tenantId).map(AtlassianUserRepository::applyGroupPolicy).getOrElse(io.vavr.collection.List.empty())
                .peek(groupName -> log.warn("SCIM group '{}' in tenant {} is protected by the SCIM group policy and was moved to a shadow group", groupName, tenantId));
    }

    public boolean softCleanMembership(long directoryId, String username, String groupName) {
        // Returns false unless the directory belongs to SCIM, its group protection enables
        // soft-clean, and a repository exists. Otherwise it returns the repository's result. The
        // inactive user cleaner calls this through the hook set in the constructor.
        ScimConfigState current = currentState();
        return getScimDirectoryByInternalId(directoryId)
                .filter(dir -> dir.getConfig().getGroupProtection().isSoftCleanMemberships())
                .flatMap(dir -> current.getRepository(dir.getTenantId()))
                .map(repository -> repository.softCleanMembership(username, groupName))
                .getOrElse(false);
    }

    public LoginGroupMembershipGuard.Decision beforeLoginGroupAdd(long directoryId, String username, String groupName) {
        // Returns NOT_APPLICABLE unless the directory has soft-clean enabled and the user is
        // currently soft-cleaned. Returns RESTORED when the user was soft-cleaned from this very
        // group and the restore succeeds. Returns SKIP in every other case, so the login does not
        // add the group.
        ScimConfigState current = currentState();
        Option<AtlassianUserRepository> maybeRepository = getScimDirectoryByInternalId(directoryId)
                .filter(dir -> dir.getConfig().getGroupProtection().isSoftCleanMemberships())
                .flatMap(dir -> current.getRepository(dir.getTenantId()));

        if (!maybeRepository.isEmpty() && maybeRepository.get().isSoftCleaned(username)) {
            AtlassianUserRepository repository = maybeRepository.get();
            // The && short-circuits, so a restore is tried only for a group the user was
            // soft-cleaned from.
            if (repository.isSoftCleanedFrom(username, groupName) && repository.restoreSoftCleanedMembership(username, groupName)) {
                log.info("Restored soft-cleaned membership of {} in {} at SSO login", username, groupName);
                return LoginGroupMembershipGuard.Decision.RESTORED;
            }

            log.info("Not adding soft-cleaned SCIM user {} to {} at SSO login: not assigned by the SCIM source", username, groupName);
            return LoginGroupMembershipGuard.Decision.SKIP;
        }

        return LoginGroupMembershipGuard.Decision.NOT_APPLICABLE;
    }

    public io.vavr.collection.List<String> findSoftCleanedGroupNames(String tenantId, String username) {
        // Empty list when the tenant has no repository in the current state.
        return currentState().getRepository(tenantId)
                .map(repository -> repository.findSoftCleanedGroupNames(username))
                .getOrElse(io.vavr.collection.List.empty());
    }

    public io.vavr.collection.List<String> restoreSoftCleanedMemberships(String tenantId, String username) {
        // Empty list when the tenant has no repository. Otherwise it returns what the repository
        // reports as restored.
        return currentState().getRepository(tenantId)
                .map(repository -> repository.restoreSoftCleanedMemberships(username))
                .getOrElse(io.vavr.collection.List.empty());
    }

    public Option<ScimDirectory> getScimDirectory(String tenantId) {
        // Matches on the config's tenant id, and StringUtils.equals treats a null tenantId as
        // matching only a null id.
        return currentState().getScimDirectories().find(dir -> StringUtils.equals(dir.getConfig().getTenantId(), tenantId));
    }

    /**
     * Returns a list of internal crowd directories that belong to scim, but have no associated tenant configurations
     */
    public io.vavr.collection.List<Directory> findStaleInternalDirectories() {
        // Keeps the SCIM directories whose tenant-id key has no tenant config in the current
        // state.
        io.vavr.collection.List<String> configTenantIds = getTenantConfigs().map(cfg -> cfg.getTenantId());
        return scimHostApp.findScimDirectories().filterKeys(tenantId -> !configTenantIds.contains(tenantId)).toList()
                .map(tup -> tup._2);
    }

    public io.vavr.collection.List<CrowdDirectoryWrapper> findStaleInternalDirectoriesForVelocity() {
        // Same selection as findStaleInternalDirectories, with each directory wrapped in
        // CrowdDirectoryWrapper.
        io.vavr.collection.List<String> configTenantIds = getTenantConfigs().map(cfg -> cfg.getTenantId());
        return scimHostApp.findScimDirectories().filterKeys(tenantId -> !configTenantIds.contains(tenantId)).toList()
                .map(tup -> tup._2).map(CrowdDirectoryWrapper::new);
    }

    /**
     * For existing SCIM directories that has obsolete permissions, update permissions to the latest version
     */
    private void fixOldDirectoryPermissions() {
        // A directory counts as old when its allowed operations lack any entry of
        // DefaultScimHostApp.ALL_OPS.
        io.vavr.collection.List<Directory> oldDirectories = scimHostApp.findScimDirectories().map(t -> t._2)
                .filter(directory -> !directory.getAllowedOperations().containsAll(DefaultScimHostApp.ALL_OPS))
                .toList();
        if (!oldDirectories.isEmpty()) {
            log.info("Resetting allowed operations for SCIM directories: {}", oldDirectories.map(dir -> dir.getName()).mkString(","));
        }
    	oldDirectories.forEach(directory -> {
    			// Each reset runs in its own Try, so one failing directory is logged and the rest
    			// are still reset.
    			Try.of(() -> scimHostApp.resetAllowedOperations(directory)).onFailure(failure -> log.error("Directory permission reset failed", failure.getCause()));
    		});
    }

    /**
     * Returns a list of tenant configurations that do not have an associated internal crowd directory.
     */
    public io.vavr.collection.List<ScimTenantConfig> findStaleTenantConfigs() {
        // The reverse of findStaleInternalDirectories: tenant configs whose id is not a key among
        // the SCIM directories.
        io.vavr.collection.Set<String> directoryTenantIds = scimHostApp.findScimDirectories().keySet();
        return getTenantConfigs().filter(config -> !directoryTenantIds.contains(config.getTenantId()));
    }

    public io.vavr.collection.List<ScimDirectory> getScimDirectories() {
        return currentState().getScimDirectories();
    }

    public io.vavr.collection.List<ScimTenantConfig> getTenantConfigs() {
        return currentState().getTenantConfigs();
    }

    ScimConfigState currentState() {
        // Needs a non-null state, which the constructor guarantees. A null stored id matches a
        // state built with a null id, so there is no rebuild until some write stores an id.
        ScimConfigState cachedState = this.state.get();
        String currentStateId = currentStateId();
        if (!cachedState.isCurrent(currentStateId)) {
            ScimConfigState nextState = readState(currentStateId);
            // If another thread swapped in a state first, that state is returned and this rebuilt
            // one is dropped. The stored id itself is never changed here.
            if (this.state.compareAndSet(cachedState, nextState)) {
                return nextState;
            } else {
                return this.state.get();
            }
        } else {
            return cachedState;
        }
    }

    private String currentStateId() {
        return (String)this.settings.get(KEYS.SCIM_DIRECTORY_STATE_ID.key);
    }

    private void updateStateId() {
        // Any new random value works, because readers only test for equality. Writing it makes
        // every cached state stale.
        String nextId = UUID.randomUUID().toString();
        this.settings.put(KEYS.SCIM_DIRECTORY_STATE_ID.key, nextId);
    }

    private ScimConfigState readState(String stateId) {
        // Reads every config file from disk and asks the host app for directories on each rebuild,
        // so the cost grows with the number of tenants.
        io.vavr.collection.List<ScimTenantConfig> tenantConfigs = readTenantConfigs();
        io.vavr.collection.Map<String, Directory> scimDirectories = scimHostApp.findScimDirectories();
        return new ScimConfigState(stateId, tenantConfigs, scimDirectories);
    }

    /**
     * Reads all tenant configurations from the XML files in the SCIM config directory.
     */
    private io.vavr.collection.List<ScimTenantConfig> readTenantConfigs() {
        final File configDir = getConfigHomeDir();
        // A missing folder means no tenants yet. persistScimTenantConfig creates the folder on the
        // first save.
        if (!configDir.exists()) {
            return io.vavr.collection.List.empty();
        }

        // listFiles returns null on an I/O error, which Option turns into an empty list. A single
        // unparsable file makes parseTenantConfig throw and fails the whole read.
        return Option.of(configDir.listFiles(f -> f.getName().endsWith(".xml"))).map(io.vavr.collection.List::of).getOrElse(io.vavr.collection.List.empty())
                .map(this::parseTenantConfig);
    }

    private File getTenantCacheFile(String tenantId) {
        final File configDir = getConfigHomeDir();
        // Returns null when the config folder does not exist. For tenant "abc" the path is
        // scim/abc-cache.json.
        if (!configDir.exists()) {
            return null;
        }

        return new File(configDir + File.separator + tenantId + "-" + "cache.json");
    }

    private ScimTenantConfig parseTenantConfig(File xmlFile) {
        try {
            final Document document = XmlSecurity.secureDocumentBuilder().parse(xmlFile);
            final Element element = document.getDocumentElement();

            // DOM getAttribute returns "" for a missing attribute, so a file without "kind" or
            // with an unknown kind makes valueOf throw IllegalArgumentException, and this catch
            // block does not handle it.
            ScimProviderKind kind = ScimProviderKind.valueOf(element.getAttribute(KIND_ATTR));
            
            // Because getAttribute never returns null, the isNotEmpty filter is what detects
            // absence. It falls back to the deprecated application-secret attribute.
            String credentialsSaved = Option.of(element.getAttribute(CREDENTIALS_ATTR))
                    .filter(StringUtils::isNotEmpty)
                    .getOrElse(element.getAttribute(APPLICATION_SECRET_ATTR));
            // The deprecated flag defaults to true when missing. It matters only when auth-method
            // is missing or unknown.
            boolean authenticateBearerTokenEnabled = Option.of(element.getAttribute(AUTHENTICATE_BEARER_TOKEN_ENABLED_ATTR))
    				.filter(StringUtils::isNotEmpty)
    				.map(Boolean::valueOf)
    				.getOrElse(true);
            boolean useCacheFile = Option.of(element.getAttribute(USE_CACHE_FILE))
    				.filter(StringUtils::isNotEmpty)
    				.map(Boolean::valueOf)
    				.getOrElse(false);
            boolean linkUsersOnCreate = Option.of(element.getAttribute(LINK_USERS_ON_CREATE))
    				.filter(StringUtils::isNotEmpty)
    				.map(Boolean::valueOf)
    				.getOrElse(false);

            // Example: a file with only application-secret="x" has neither auth-method nor the
            // bearer flag, so valueOf("") fails and the method becomes BEARER using secret "x".
            ScimAuthMethod authMethod = Try.of(() -> ScimAuthMethod.valueOf(element.getAttribute(AUTH_METHOD_ATTR)))
            		.getOrElse(authenticateBearerTokenEnabled ? ScimAuthMethod.BEARER : ScimAuthMethod.NONE);

            final String directoryName = element.getAttribute(NAME_ATTR);
            // The tenant id comes from the file name, not the content: "acme.xml" gives "acme".
            final String tenantId = StringUtils.substringBefore(xmlFile.getName(), ".xml");

            Credentials credentials;
            // The auth method decides which Credentials type parses the saved string. Any method
            // other than BEARER or BASIC uses NoCredentials.
            if (authMethod == ScimAuthMethod.BEARER) {
				credentials = BearerTokenCredentials.fromConfig(credentialsSaved);
			} else if (authMethod == ScimAuthMethod.BASIC) {
				credentials = BasicAuthCredentials.fromConfig(credentialsSaved);
			} else {
				credentials = NoCredentials.fromConfig(credentialsSaved);
			}

            return new ScimTenantConfig(tenantId, directoryName, credentials, authMethod, kind, useCacheFile, linkUsersOnCreate, parseGroupProtection(element));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    private ScimGroupProtection parseGroupProtection(Element element) {
        // Missing boolean attributes parse as false, because parseBoolean("") is false. A missing
        // shadow prefix becomes "".
        return new ScimGroupProtection(
                Boolean.parseBoolean(element.getAttribute(PROTECT_ADMIN_GROUPS)),
                childElementTexts(element,ADMIN_GROUP_ELEMENT),
                childElementTexts(element,BLOCKED_GROUP_ELEMENT),
                element.getAttribute(SHADOW_GROUP_PREFIX),
                Boolean.parseBoolean(element.getAttribute(SOFT_CLEAN_MEMBERSHIPS)));
    }

    private static List<String> childElementTexts(Element element, String tagName) {
        List<String> values = new ArrayList<>();
        // getElementsByTagName matches descendants at any depth, in document order, so order
        // within each group list survives a save and reload.
        NodeList nodes = element.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    /**
     * Only appends children, so it expects a freshly created element. persistScimTenantConfig
     * creates a new document each time.
     */
    private static void persistGroupProtection(Document document, Element element, ScimGroupProtection protection) {
        element.setAttribute(PROTECT_ADMIN_GROUPS, Boolean.toString(protection.isProtectAdminGroups()));
        element.setAttribute(SHADOW_GROUP_PREFIX, protection.getShadowGroupPrefix());
        element.setAttribute(SOFT_CLEAN_MEMBERSHIPS, Boolean.toString(protection.isSoftCleanMemberships()));
        for (String group : protection.getExtraAdminGroups()) {
            Element child = document.createElement(ADMIN_GROUP_ELEMENT);
            child.setTextContent(group);
            element.appendChild(child);
        }
        for (String group : protection.getBlockedGroups()) {
            Element child = document.createElement(BLOCKED_GROUP_ELEMENT);
            child.setTextContent(group);
            element.appendChild(child);
        }
    }

	public void readState() {
        // Uses the stored id, so the next currentState call sees this state as current and does
        // not rebuild it.
        ScimConfigState state = readState(currentStateId());
        this.state.set(state);
        io.vavr.collection.List<String> tenantIds = state.getScimDirectories().map(d -> d.getTenantId());
        // Drops events of tenants that no longer have a directory in the new state.
        this.eventList.pruneTenants(tenantIds);
        this.hostApp.readUsersIntoCache(state, state.getTenantConfigs());
    }

    public void considerCacheFileWrite() {
		// Reads the cached state without rebuilding it. Every spiMap key comes from a tenant
		// config, so the find below always has a match.
		ScimConfigState current = state.get();
		for (java.util.Iterator<String> i = current.spiMap.keySet().iterator(); i.hasNext();) {
			String tenantId = i.next();
			ScimServerSpi spi = current.spiMap.get(tenantId).getOrElseThrow( () -> new RuntimeException("Unable to get spi for given tenantId"));
			ScimTenantConfig config = current.getTenantConfigs().find(c -> c.getTenantId().equals(tenantId)).get();
			if (config.isUseCacheFile()) {
				spi.considerCacheFileWrite();
			}
		}
	}

    private File getTenantConfigFile(File configHomeDir, String tenantId) {
        // A tenant's config file is <home>/scim/<tenantId>.xml.
        return new File(configHomeDir, tenantId + ".xml");
    }

    private File getConfigHomeDir() {
        return new File(this.hostApp.getHomeDirectory(), "scim");
    }

    public void restoreScimDirectory(String name, Map<String, String> attrs) {
        this.scimHostApp.restoreDirectory(name, attrs);
    }

    public void saveOrUpdate(ScimTenantConfig config) {
        // Writes the file first, which already stores a new state id. The directory is created or
        // renamed next, and a second id update forces one more rebuild. Without it, a reader that
        // rebuilt in between would lack the new directory and therefore the tenant.
        persistScimTenantConfig(config);
        Option<Directory> maybeDirectory = scimHostApp.findDirectoryByTenantId(config.getTenantId());
        // The directory's display name is always "SCIM: " plus the tenant name, and it is
        // rewritten on every save.
        final String directoryName = "SCIM: " + config.getTenantName();
        if (maybeDirectory.isDefined()) {
            Directory directory = maybeDirectory.get();
            scimHostApp.setDirectoryName(directory, directoryName);
        } else {
            scimHostApp.addDirectory(config.getTenantId(), directoryName, config.getKind());
        }
        updateStateId();
        this.debugInfoWriter.writeDebugInfoFile();
    }

    private void persistScimTenantConfig(ScimTenantConfig config) {
        final File xmlFile = getTenantConfigFile(getConfigHomeDir(), config.getTenantId());
        // Creates the scim folder on the first save. The result of mkdirs is not checked, so a
        // failure only shows up when the file is opened.
        xmlFile.getParentFile().mkdirs();
        try {
            // A new document each time replaces the whole file. Anything not held in
            // ScimTenantConfig is dropped, including the deprecated attributes.
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element element = document.createElement(SCIM_CONFIG_ELEMENT);
            element.setAttribute(KIND_ATTR, config.getKind().name());
            Credentials credentials = config.getCredentials();
            element.setAttribute(CREDENTIALS_ATTR, credentials.toConfig());
            element.setAttribute(NAME_ATTR, config.getTenantName());
            // The auth method is written from the credentials object, so it always agrees with the
            // credentials string saved above.
            element.setAttribute(AUTH_METHOD_ATTR, credentials.getAuthMethod().toString());
            element.setAttribute(USE_CACHE_FILE, Boolean.toString(config.isUseCacheFile()));
            element.setAttribute(LINK_USERS_ON_CREATE, Boolean.toString(config.isLinkUsersOnCreate()));
            persistGroupProtection(document, element, config.getGroupProtection());
            document.appendChild(element);
            persistDocument(xmlFile, document);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    private void persistDocument(File file, Document document) {
        try {
            // Writes to "_<name>" beside the target and then moves it over the target, so the
            // target is only replaced after the transform has finished.
            File tmpFile = new File(file.getParentFile(), "_" + file.getName());
            Transformer transformer = XmlSecurity.secureTransformer();
            OutputStream out = null;
            try {
                out = new FileOutputStream(tmpFile);
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                if (out != null) {
                    try {
                        // Close errors are ignored. The move that follows still replaces the
                        // target.
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            renameFile(tmpFile, file);
            // Marks the state stale so the next currentState call re-reads the config files.
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    private void renameFile(File sourceFile, File destFile) {
        try {
            // REPLACE_EXISTING lets an update overwrite the previous config file.
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getPluginAdminBase(HttpServletRequestFacade request) {
        // Context path, then the plugin servlet path, then the plugin key's base part.
        return request.getContextPath() + "/plugins/servlet/" + PluginKey.getPluginKeyBasepart();
    }

    public String getSCIMConfigUrl(HttpServletRequestFacade request) {
        return getPluginAdminBase(request) + "/scim/";
    }

    public void deleteScimDirectoryAndTenantConfig(String tenantId) {
        // Order matters. If the config file is missing, forceDelete throws FileNotFoundException,
        // which is only logged, and the directory, cache archive and SPI cache are left untouched.
        File file = getTenantConfigFile(getConfigHomeDir(), tenantId);
        try {
            FileUtils.forceDelete(file);
            updateStateId();
            this.scimHostApp.removeDirectoryByTenantId(tenantId);
            // Removes the tenant's cache archive, the cache-file path with ".zip" appended. The
            // config folder still exists here, so getTenantCacheFile does not return null.
            Files.deleteIfExists(new File(getTenantCacheFile(tenantId).getAbsolutePath()+".zip").toPath());
            // Reads the cached state without rebuilding, so the SPI of the tenant just deleted is
            // still there. If that tenant had no SPI, this throws after the file and directory are
            // already removed.
            ScimServerSpi spi = state.get().spiMap.get(tenantId).getOrElseThrow( ()-> new RuntimeException("Unable to get spi for given tenantId"));
            spi.clearUserAttributeCache();
        } catch (FileNotFoundException e) {
            log.info("Could not delete SCIM config file for tenant {}. Reason: {}", tenantId, e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteInternalDirectory(long directoryId) {
        this.scimHostApp.removeDirectoryById(directoryId);
    }

    public io.vavr.collection.List<ScimProvisioningEvents.Item> getProvisioningEvents(String tenantId) {
        return this.eventList.getEvents(tenantId);
    }

    public void clearProvisioningEvents(String tenantId) {
        this.eventList.clear(tenantId);
    }

    public String nextId() {
        // The remainder lies strictly between -Long.MAX_VALUE and Long.MAX_VALUE, so ids can start
        // with '-'. For example, 35 gives "z" and -36 gives "-10" in base 36.
        return Long.toString(secureRandom.nextLong() % Long.MAX_VALUE,36);
    }

    public String nextPassword() {
        // Draws 50 indices in [0, 62), about 297 bits of randomness (50 × log2 62).
        StringBuilder password = secureRandom.ints(50, 0, PASSWORD_CHARS.length())
                .mapToObj(PASSWORD_CHARS::charAt)
                .collect(StringBuilder::new, StringBuilder::append, StringBuilder::append);

        return password.toString();
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("isScimEnabled", isScimEnabled());
        json.put("isScimBaseUrlEndpointEnabled", isScimBaseUrlEndpointEnabled());
        json.put("scimTenantConfigs", getTenantConfigs().map(DebugInfo::asJson).toJavaList());
        // Includes only String-valued settings, keyed by their prefixed keys. See getSettings.
        json.put("settings", getSettings());
        return json;
    }

    public enum KEYS {
        /**
         * The state id compared by currentState. Any write of a new value makes cached states
         * stale.
         */
        SCIM_DIRECTORY_STATE_ID("no.obredor.scimDirectoryStateId"),
        SCIM_BASE_URL_SERVLET_ENABLED("no.obredor.scimServlet.enabled");
        
        public final String key;
        /**
         * Each constant stores the prefixed key. getKeyWithoutPrefix recovers the short form used
         * by restoreSettings as a fallback.
         */
        KEYS(String key) { this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key); }
        public final String getKeyWithoutPrefix() { return PluginKey.stripPluginPrefixForKey(this.key); }
        public boolean hasAlias(String alias) { return this.key.equals(alias); }
        public boolean hasNoPrefixAlias(String alias) { return this.getKeyWithoutPrefix().equals(alias); }
    }

    public Object get(KEYS key) {
        return this.settings.get(key.key);
    }

    public Object get(String key) {
        // Raw access by key string with no prefixing, unlike the KEYS overload.
        return this.settings.get(key);
    }

    public void put(KEYS key, Object value) {
        this.settings.put(key.key, value);
    }

    public void put(String key, Object value) {
        this.settings.put(key, value);
    }

    /**
     * Leaves out keys whose stored value is absent or not a String.
     */
    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();
        for (KEYS k : KEYS.values()) {
            Object value = this.settings.get(k.key);
            if (value instanceof String) {
                result.put(k.key, (String)value);
            }
        }
        return result;
    }
    
    /**
     * The backup path "scim" is the folder name used by getConfigHomeDir, so a backup of this
     * subset holds all tenant files.
     */
    private static List<String> filePathsForBackupRestore = Arrays.asList("scim");
    private static Map<ConfigNameSpaces.ConfigSubset,List<String>> configSubsetFileNames = new HashMap<>();

    static {
    	configSubsetFileNames.put(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING, filePathsForBackupRestore);
    }
    
    public static Set<String> getFileNamesFromConfigSubset(Set<ConfigNameSpaces.ConfigSubset> configSubset) {
    	// Only CLOUD_USER_PROVISIONING maps to paths, so any other selection yields an empty set.
    	return configSubset.stream()
    			.filter(c -> c == ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)
    			.map(configSubsetFileNames::get)
    			.flatMap(List::stream)
    			.collect(Collectors.toSet());
    }

    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        // Only process if CLOUD_USER_PROVISIONING is selected
        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)) {
            // First, remove any existing settings for CLOUD_USER_PROVISIONING
            for (KEYS k : KEYS.values()) {
                // Removing every key first means a key missing from the properties stays unset,
                // which for the servlet flag means enabled.
                this.settings.remove(k.key);
            }
            // Then, import settings
            for (KEYS k : KEYS.values()) {
                // The prefixed property name wins, and the unprefixed name is the fallback.
                String value = Option.of(props.getProperty(k.key))
                        .orElse(() -> Option.of(props.getProperty(k.getKeyWithoutPrefix())))
                        .getOrNull();
                if (value != null) {
                    this.settings.put(k.key, value);
                }
            }
            // Overwrites any restored state id with a fresh one. The currentState call then
            // rebuilds at once from the restored files.
            updateStateId();
            currentState();
        }
    }
    
    public io.vavr.collection.Map<String, Directory> findScimDirectories() {
    	return scimHostApp.findScimDirectories();
    }

    /**
     * An inner class, because building a state needs the manager's txTemplate, cacheManager,
     * scimHostApp and hostApp.
     */
    public class ScimConfigState {
        private final String stateId;
        private final io.vavr.collection.List<ScimTenantConfig> tenantConfigs;
        private final io.vavr.collection.List<ScimDirectory> scimDirectories;
        private final io.vavr.collection.Map<String, ScimServerSpi> spiMap;
        private final io.vavr.collection.Map<String, AtlassianUserRepository> repositoryMap;

        public ScimConfigState(String stateId, io.vavr.collection.List<ScimTenantConfig> tenantConfigs, io.vavr.collection.Map<String, Directory> internalDirectories) {
            this.stateId = stateId;
            this.tenantConfigs = tenantConfigs;
            // Only configs with a directory of the same tenant id become ScimDirectory entries, in
            // config order. Directories without a config are ignored.
            this.scimDirectories = tenantConfigs
                    .map(cfg -> internalDirectories.get(cfg.getTenantId()).map(dir -> new ScimDirectory(dir, cfg))).flatMap(Function.identity());
            // One repository per tenant. The cache file may be null when the config folder is
            // missing, and privileged group names are fetched through the supplier each time the
            // policy asks.
            this.repositoryMap = scimDirectories.toMap(dir -> dir.getTenantId(),
                    dir -> new AtlassianUserRepository(txTemplate, dir.getDirectory(), ScimConfManager.this.scimHostApp, dir.getTenantId(), cacheManager,
                    		getTenantCacheFile(dir.getTenantId()), dir.getConfig().isLinkUsersOnCreate(),
                    		new HostScimGroupPolicy(dir.getConfig().getGroupProtection(), hostApp::getPrivilegedGroupNames)));
            // repositoryMap and spiMap have the same keys, so get().get() always finds a
            // repository. Each SPI wraps its tenant's repository with that tenant's credentials.
            this.spiMap = scimDirectories.map(dir -> Tuple.of(dir.getConfig(), new AtlScimServerSpi(repositoryMap.get(dir.getTenantId()).get(), dir.getConfig().getCredentials())))
                    .toMap(tup -> tup._1.getTenantId(), tup -> tup._2);
        }

        Option<AtlassianUserRepository> getRepository(String tenantId) {
            return this.repositoryMap.get(tenantId);
        }

        public io.vavr.collection.Map<String, ScimServerSpi> getSpiMap() {
            return spiMap;
        }

        public Option<ScimServerSpi> getSpi(String tenantId) {
            return this.spiMap.get(tenantId);
        }

        public boolean isCurrent(String stateId) {
            // Null-safe comparison: a null id matches only a state built with a null id.
            if (stateId == null) {
                return this.stateId == null;
            } else {
                return stateId.equals(this.stateId);
            }
        }

        public io.vavr.collection.List<ScimDirectory> getScimDirectories() {
            return this.scimDirectories;
        }

        public io.vavr.collection.List<ScimTenantConfig> getTenantConfigs() {
            return this.tenantConfigs;
        }

    }
}
