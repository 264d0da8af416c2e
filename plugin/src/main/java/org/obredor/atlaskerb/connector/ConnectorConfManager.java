/*
 * Keeps connector (directory) configurations as one XML file per connector under the host home
 * directory, and keeps a random state id in plugin settings that changes after every write or
 * delete. Writers build or edit a DOM, write it to a temporary file and move it over
 * connector.xml, then replace the state id. Readers go through currentState(), which compares the
 * cached snapshot's id with the stored id and re-reads every connector folder from disk when they
 * differ. Parsing fills shared fields itself and passes kind-specific content to the ConnectorType
 * registered under the file's kind attribute; persisting does the same in the other direction.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.vavr.control.Option;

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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.connector.azure.AzureAdConnectorType;
import org.obredor.atlaskerb.connector.gsuite.GSuiteConnectorType;
import org.obredor.atlaskerb.connector.keycloak.KeycloakConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UsernameSelectionAttribute;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.connector.okta.OktaConnectorType;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.obredor.atlaskerb.settings.PluginSettingsWrapper;
import org.obredor.atlaskerb.userlookup.UserLookupTransform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@Component
public class ConnectorConfManager implements DebugInfo {


    private final static String CONNECTOR_ELEM = "connector";
    private final static String FILTERS_ELEM = "filters";
    private final static String OBJECT_TYPE_FILTER_ELEM = "objectTypeFilter";
    private final static String GROUP_FILTER_ELEM = "groupFilter";
    private final static String GROUP_MEMBERSHIP_FILTER_ELEM = "groupMembershipFilter";
    private final static String USERTYPE_FILTER_ELEM = "userTypeFilter";
    private final static String KIND_ATTR = "kind";
    private final static String PASSWORD_ATTR = "password";
    private final static String USERNAME_TRANSFORMATION = "usernameTransformation";
    private final static String SECURITY_GROUPS_ELEM = "securityGroupFilter";
    private final static String REGEX_TUPLES_ELEM = "regexTuples";
    private static final String SECURITY_GROUPS_FILTER = "securityGroupFilter";
    private final static String REMOTE_ADDRESSES = "remoteAddresses";
    private final static String GROUP_FILTER_MODE = "groupFilterMode";
    private final static String GROUP_FILTER_INCLUDE_SET = "groupFilterIncludeSet";
    private final static String GROUP_FILTER_EXCLUDE_SET = "groupFilterExcludeSet";
    private final static String GROUP_MEMBERSHIP_FILTER_MODE = "groupMembershipFilterMode";
    private final static String GROUP_MEMBERSHIP_FILTER_INCLUDE_SET = "groupMembershipFilterIncludeSet";
    private final static String GROUP_MEMBERSHIP_FILTER_EXCLUDE_SET = "groupMembershipFilterExcludeSet";
    private final static String USER_TYPE_FILTER = "userTypeFilter";
    private final static String OBJECT_TYPE_FILTER = "objectTypeFilter";
    private final static String USERNAME_SELECTION_ATTRIBUTE = "userNameSelectionAttribute";
    private final static String SYNC_ANOMALY_PROTECTION_ENABLED_ATTR = "syncAnomalyProtectionEnabled";
    private final static String ABNORMAL_DROP_THRESHOLD_PERCENT_ATTR = "abnormalDropThresholdPercent";
    private final static String ABNORMAL_DROP_THRESHOLD_USER_COUNT_ATTR = "abnormalDropThresholdUserCount";
    private final static String MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS_ATTR = "maxConsecutiveAnomalousSyncRounds";

    /**
     * Registered connector types keyed by ConnectorType.getKey(); the LinkedHashMap keeps
     * registration order, so lookups that scan the values see the types in the order they were
     * added in the constructor.
     */
    private final Map<String, ConnectorType> connectors;
    private final PluginSettings settings;

    private final HostApp hostApp;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Holds the last loaded snapshot. It is set by readState() in the constructor before any
     * reader runs, and currentState() dereferences it without a null check.
     */
    private final AtomicReference<DirectoryConfigState> state = new AtomicReference<>();

    private final static Logger log = LoggerFactory.getLogger(IdpConfManager.class);
    private final DebugInfoWriter debugInfoWriter;


    @Inject
    public ConnectorConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                HostAppFactory hostAppFactory, DebugInfoWriter debugInfoWriter) {

        // Each type's key is the value written to the kind attribute of connector.xml, so
        // parseDirectory and persistDirectory can only handle kinds registered here. A map lookup
        // for any other kind returns null.
        this.connectors = new LinkedHashMap<>();
        List<ConnectorType> connectorTypes = Arrays.asList(new AzureAdConnectorType(), new GSuiteConnectorType(),
                new KeycloakConnectorType(), new OktaConnectorType());
        for (ConnectorType connectorType : connectorTypes) {
            connectors.put(connectorType.getKey(), connectorType);
        }

        this.hostApp = hostAppFactory.getInstance();
        this.debugInfoWriter = debugInfoWriter;

        // The settings wrapper is built after hostApp is assigned because the home-directory
        // resolver it is given is a method reference on hostApp.
        this.settings = PluginSettingsWrapper.of(pluginSettingsFactory.createGlobalSettings())
                .setHomedirectoryResolver(hostApp::getHomeDirectory)
                .setDebugInfoWriter(debugInfoWriter)
                .build();
        // Loading the snapshot here means currentState() always has a cached state to compare
        // against. If no state id has ever been stored, the snapshot carries a null id and stays
        // current until the first write stores one.
        readState();
        debugInfoWriter.setConnectorConfManager(this);
    }

    public Object get(KEYS key) {
        return this.settings.get(key.key);
    }

    public Object get(String key) {
        return this.settings.get(key);
    }

    public void put(final KEYS key, final Object value) {
        this.settings.put(key.key, value);
    }

    public void put(String key, Object value) {
        this.settings.put(key, value);
    }


    /*
     * Exports the plugin settings values that are strings
     */
    public Map<String, String> getSettings() {
        Map<String, String> result = new HashMap<>();
        for (KEYS keys : KEYS.values()) {
            Object value = this.settings.get(keys.key);
            if (value instanceof String) {
                result.put(keys.key, (String) value);
            }
        }
        return result;
    }


    /**
     * A null option set or one without CLOUD_USER_PROVISIONING leaves the settings untouched.
     */
    public void restoreSettings(Properties props, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if (configOptions == null) {
            return;
        }

        if (configOptions.contains(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)) {
            // Every known key is cleared first, so a key missing from props ends up absent instead
            // of keeping its old value.
            for (KEYS keys : KEYS.values()) {
                this.settings.remove(keys.key);
            }

            for (KEYS keys : KEYS.values()) {
                // Each value is looked up under its prefixed key first and then under the key with
                // the plugin prefix stripped, so backups written in either form restore into the
                // prefixed key.
                String value = Option.of(props.getProperty(keys.key))
                        .orElse(() -> Option.of(props.getProperty(PluginKey.stripPluginPrefixForKey(keys.key))))
                        .getOrNull();
                if (value != null) {
                    this.settings.put(keys.key, value);
                }
            }
            // This runs after the copy loop, so a DIRECTORY_STATE_ID read from props is replaced
            // by a fresh UUID. That guarantees the following currentState() sees a changed id and
            // re-reads the restored connector files from disk.
            updateStateId(); // inserts settings.put(KEYS.DIRECTORY_STATE_ID.key, nextId);
            currentState();

        }

    }

    // those values that are actually in plugin settings besides connector entries
    public enum KEYS {
        /**
         * The stored key is this name wrapped by PluginKey with the plugin-settings prefix;
         * getKeyWithoutPrefix() strips that prefix back off.
         */
        DIRECTORY_STATE_ID("no.obredor.directoryStateId");

        public final String key;

        KEYS(String key) {
            this.key = PluginKey.wrapKeyWithPrefixForPluginSettings(key);
        }

        public final String getKey() {
            return this.key;
        }

        public final String getKeyWithoutPrefix() {
            return PluginKey.stripPluginPrefixForKey(key);
        }

        /**
         * Matches only the full prefixed key; hasNoPrefixAlias matches the stripped form.
         */
        public boolean hasAlias(String alias) {
            return this.key.equals(alias);
        }

        public boolean hasNoPrefixAlias(String alias) {
            return this.getKeyWithoutPrefix().equals(alias);
        }
    }

    public List<Directory> getDirectories() {
        // The snapshot's collection is copied into a new list each time, so callers can reorder or
        // modify the result without touching the cached state.
        return new ArrayList<>(currentState().getDirectories());
    }

    /**
     * The directory's id must already be set: it names the folder the file is written to, and no
     * id is assigned here. The same instance is returned unchanged.
     */
    public Directory saveOrEdit(Directory directory) {

        persistDirectory(directory);
        return directory;
    }


    private File getConfigHomeDir() {
        return new File(this.hostApp.getHomeDirectory(), "user-connectors");
    }

    public File getConnectorConfigDir(String id) {
        return new File(this.getConfigHomeDir(), id);
    }

    /**
     * Writes the shared attributes and the filters element, then lets the kind's ConnectorType add
     * its own content to the same root element before the file is written.
     */
    private void persistDirectory(Directory directory) {
        final File xmlFile = getConnectorXmlFile(getConnectorConfigDir(directory.getId()));
        // The connector folder is created on first save; an existing folder is reused and its
        // connector.xml overwritten.
        xmlFile.getParentFile().mkdirs();

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Element connectorElement = document.createElement(CONNECTOR_ELEM);
            connectorElement.setAttribute(KIND_ATTR, directory.getKind());
            // getPassword(), getUsernameTransformation(), getUsernameSelectionAttribute(),
            // getObjectTypeFilter() and getUserTypeSelectionFilter() are dereferenced or written
            // unconditionally, so they must be set. Only the group filter, security group filter
            // and regex list are optional here.
            connectorElement.setAttribute(PASSWORD_ATTR, directory.getPassword());
            connectorElement.setAttribute(org.obredor.atlaskerb.connector.ConnectorConfManager.REMOTE_ADDRESSES, commaSeparated(directory.getRemoteAddresses()));
            connectorElement.setAttribute(USERNAME_TRANSFORMATION, directory.getUsernameTransformation().name());
            connectorElement.setAttribute(USERNAME_SELECTION_ATTRIBUTE, directory.getUsernameSelectionAttribute().name());
            connectorElement.setAttribute(SYNC_ANOMALY_PROTECTION_ENABLED_ATTR, String.valueOf(directory.isSyncAnomalyProtectionEnabled()));
            connectorElement.setAttribute(ABNORMAL_DROP_THRESHOLD_PERCENT_ATTR, String.valueOf(directory.getAbnormalDropThresholdPercent()));
            connectorElement.setAttribute(ABNORMAL_DROP_THRESHOLD_USER_COUNT_ATTR, String.valueOf(directory.getAbnormalDropThresholdUserCount()));
            connectorElement.setAttribute(MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS_ATTR, String.valueOf(directory.getMaxConsecutiveAnomalousSyncRounds()));

            Element filters = document.createElement(FILTERS_ELEM);

            Element objectTypeFilter = document.createElement(OBJECT_TYPE_FILTER_ELEM);
            objectTypeFilter.setAttribute(OBJECT_TYPE_FILTER, directory.getObjectTypeFilter().name());

            filters.appendChild(objectTypeFilter);

            // The groupFilter element stores the directory's user membership filter, while
            // groupMembershipFilter below stores its group filter. parseDirectory reads them back
            // with the same crossed mapping, so renaming either side alone breaks the round trip.
            Element groupFilter = document.createElement(GROUP_FILTER_ELEM);
            groupFilter.setAttribute(GROUP_FILTER_MODE, directory.getUserMembershipFilter().getMode().name());
            groupFilter.setAttribute(GROUP_FILTER_INCLUDE_SET, commaSeparated(directory.getUserMembershipFilter().getIncludedGroups()));
            groupFilter.setAttribute(GROUP_FILTER_EXCLUDE_SET, commaSeparated(directory.getUserMembershipFilter().getExcludedGroups()));

            filters.appendChild(groupFilter);

            Element groupMembershipFilter = document.createElement(GROUP_MEMBERSHIP_FILTER_ELEM);

            if (directory.getGroupFilter() != null) {
                groupMembershipFilter.setAttribute(GROUP_MEMBERSHIP_FILTER_MODE, directory.getGroupFilter().getMode().name());
                groupMembershipFilter.setAttribute(GROUP_MEMBERSHIP_FILTER_INCLUDE_SET, commaSeparated(directory.getGroupFilter().getIncludedGroups()));
                groupMembershipFilter.setAttribute(GROUP_MEMBERSHIP_FILTER_EXCLUDE_SET, commaSeparated(directory.getGroupFilter().getExcludedGroups()));

                filters.appendChild(groupMembershipFilter);
            }

            if (directory.getSecurityGroupFilter() != null) {
                Element securityGroupFilter = document.createElement(SECURITY_GROUPS_ELEM);
                securityGroupFilter.setAttribute(SECURITY_GROUPS_FILTER, directory.getSecurityGroupFilter().name());
                filters.appendChild(securityGroupFilter);
            }

            // Each pair becomes a regexTuple child with regex and replacement attributes, in list
            // order; parseDirectory restores them in document order.
            if (directory.getUserTransformationRegexes() != null) {
                Element regexTuples = document.createElement(REGEX_TUPLES_ELEM);
                for (Pair<String, String> regexTuple : directory.getUserTransformationRegexes()) {
                    Element regexTupleElem = document.createElement("regexTuple");
                    regexTupleElem.setAttribute("regex", regexTuple.getLeft());
                    regexTupleElem.setAttribute("replacement", regexTuple.getRight());
                    regexTuples.appendChild(regexTupleElem);
                }
                filters.appendChild(regexTuples);
            }

            Element userTypeFilter = document.createElement(USERTYPE_FILTER_ELEM);
            userTypeFilter.setAttribute(USER_TYPE_FILTER, directory.getUserTypeSelectionFilter().getMode().name());
            filters.appendChild(userTypeFilter);

            connectorElement.appendChild(filters);

            // The kind must be a key registered in the constructor, or this lookup yields null.
            // persist can add attributes or children to connectorElement before it is attached to
            // the document.
            getConnectorTypes().get(directory.getKind()).persist(directory, connectorElement);

            document.appendChild(connectorElement);

            persistDirectoryDocument(xmlFile, document);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        // Runs after the file and the state id have been written.
        debugInfoWriter.writeDebugInfoFile();
    }

    private void persistDirectoryDocument(File providerXml, Document document) {
        try {
            // The temporary file sits next to the target with a leading underscore, e.g.
            // _connector.xml. connector.xml is only replaced after the whole document has been
            // written, and readDirectories only looks for connector.xml, so the temporary file is
            // never parsed.
            File tempFile = new File(providerXml.getParentFile(), "_" + providerXml.getName());
            Transformer transformer = XmlSecurity.secureTransformer();

            OutputStream out = null;
            try {
                out = new FileOutputStream(tempFile);
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }

            renameFile(tempFile, providerXml);
            // Changing the state id after the move makes every cached snapshot stale, so the next
            // currentState() re-reads the files. The cached state itself is not updated here.
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    private void renameFile(File sourceFile, File destFile) {
        try {
            // REPLACE_EXISTING is needed because the target exists on every save after the first;
            // without it the move would fail.
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String connectorXmlFilename = "connector.xml";

    private File getConnectorXmlFile(File connectorDirectory) {
        return new File(connectorDirectory, connectorXmlFilename);
    }

    // used for backup/restore
    private static List<String> filePathsForBackupRestore = Arrays.asList(connectorXmlFilename);
    private static Map<ConfigNameSpaces.ConfigSubset, List<String>> configSubsetFileNames = new HashMap<>();

    static {
        configSubsetFileNames.put(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING, filePathsForBackupRestore);
    }

    /*
     * Maps the ConfigSubset options to the set of filenames that belong to them.
     */
    public static Set<String> getFileNamesFromConfigSubset(Set<ConfigNameSpaces.ConfigSubset> configSubset) {
        if (configSubset == null) {
            return Collections.emptySet();
        }
        // Only CLOUD_USER_PROVISIONING has file names; any other subset in the input is filtered
        // out. A set containing it yields {"connector.xml"}.
        return configSubset.stream()
                .filter(c -> c == ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)
                .map(configSubsetFileNames::get)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public String nextId() {
        // The random long is reduced modulo Long.MAX_VALUE and printed in base 36, so the text can
        // start with a minus sign. For example, 35 gives "z" and -36 gives "-10".
        return Long.toString(this.secureRandom.nextLong() % Long.MAX_VALUE, 36);
    }

    /**
     * Uses the same generator and format as nextId().
     */
    public String randomPassword() {
        return nextId();
    }

    public Directory getDirectory(String id) {

        // Linear scan of the current snapshot, which may first be reloaded from disk. A null id
        // throws NullPointerException, and an unknown id returns null after a debug log.
        for (Directory directory : currentState().getDirectories()) {
            if (id.equals(directory.getId())) {
                return directory;
            }
        }
        log.debug("No Connector with id '{}'", id);
        return null;
    }

    public Map<String, ConnectorType> getConnectorTypes() {
        return connectors;
    }

    /**
     * Reads all connector files unconditionally, tagging the snapshot with the currently stored
     * id.
     */
    public final void readState() {
        state.set(readState(currentStateId()));
    }

    private void updateStateId() {
        // A random UUID is used instead of a counter, so any write gives a value that differs from
        // every cached snapshot's id.
        String nextId = UUID.randomUUID().toString();
        this.settings.put(KEYS.DIRECTORY_STATE_ID.key, nextId);
    }

    private DirectoryConfigState readState(String stateId) {

        return new DirectoryConfigState(stateId, new ArrayList<>(readDirectories()));
    }

    private List<Directory> readDirectories() {
        // No user-connectors folder means no connectors have been saved yet, which gives an empty
        // list.
        File providersDir = getConfigHomeDir();
        if (!providersDir.exists()) {
            return Collections.emptyList();
        }

        // Only subfolders that contain a connector.xml count, so empty folders and leftover files
        // are ignored. Each folder's name is the connector id.
        final File[] providerDirs = providersDir.listFiles(
                file -> file.isDirectory() && getConnectorXmlFile(getConnectorConfigDir(file.getName())).exists());

        // listFiles returns null when the folder cannot be listed, for example on an I/O error.
        if (providerDirs == null) {
            return Collections.emptyList();
        }

        List<Directory> configurations = new ArrayList<>();
        for (File connectorDirectory : providerDirs) {
            File providerXmlFile = getConnectorXmlFile(connectorDirectory);
            try {
                Directory directory = parseDirectory(providerXmlFile);
                configurations.add(directory);
            } catch (Exception e) {
                log.error("Exception parsing provider xml file: " + providerXmlFile.getAbsolutePath(), e);
            }
        }

        // Sorted by display name so lists come out in the same order regardless of file-system
        // listing order.
        Collections.sort(configurations, new Comparator<Directory>() {
            @Override
            public int compare(Directory o1, Directory o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        return configurations;
    }

    private Directory parseDirectory(File providerXmlFile) {
        Document doc = parseDirectoryDocument(providerXmlFile);
        Element connectorElement = doc.getDocumentElement();
        String kind = connectorElement.getAttribute(KIND_ATTR);
        String password = connectorElement.getAttribute(PASSWORD_ATTR);
        Set<String> remoteAddresses = getSetFromAttribute(connectorElement, REMOTE_ADDRESSES);
        String usernameTransformationStr = connectorElement.getAttribute(USERNAME_TRANSFORMATION);
        String userNameSelectionAttributeStr = connectorElement.getAttribute(USERNAME_SELECTION_ATTRIBUTE);
        // A blank or missing usernameTransformation means NONE. An unknown value makes valueOf
        // throw, and the whole file is then skipped by readDirectories.
        UserLookupTransform usernameTransformation = UserLookupTransform.NONE;
        if (!StringUtils.isBlank(usernameTransformationStr)) {
            usernameTransformation = UserLookupTransform.valueOf(usernameTransformationStr);
        }
        // Unlike the transformation above, an unknown selection attribute is only logged and the
        // default USER_PRINCIPAL_NAME is kept.
        UsernameSelectionAttribute usernameSelectionAttribute = UsernameSelectionAttribute.USER_PRINCIPAL_NAME;
        if (StringUtils.isNotBlank(userNameSelectionAttributeStr)) {
            try {
                usernameSelectionAttribute = UsernameSelectionAttribute.valueOf(userNameSelectionAttributeStr);
            } catch (IllegalArgumentException e) {
                log.warn("UsernameSelectionAttribute from XML not in Enum{}", userNameSelectionAttributeStr);
            }
        }

        // Read anomaly protection configuration.
        boolean syncAnomalyProtectionEnabled = parseBooleanAttribute(connectorElement, SYNC_ANOMALY_PROTECTION_ENABLED_ATTR, false);
        // Each threshold falls back to its Directory default when missing, blank or not an
        // integer. For example, "12a" logs a warning and yields the default.
        int abnormalDropThresholdPercent = parseIntAttribute(connectorElement, ABNORMAL_DROP_THRESHOLD_PERCENT_ATTR, Directory.DEFAULT_ABNORMAL_DROP_THRESHOLD_PERCENT);
        int abnormalDropThresholdUserCount = parseIntAttribute(connectorElement, ABNORMAL_DROP_THRESHOLD_USER_COUNT_ATTR, Directory.DEFAULT_ABNORMAL_DROP_THRESHOLD_USER_COUNT);
        int maxConsecutiveAnomalousSyncRounds = parseIntAttribute(connectorElement, MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS_ATTR, Directory.DEFAULT_MAX_CONSECUTIVE_ANOMALOUS_SYNC_ROUNDS);


        // Stays null when the filters element has no objectTypeFilter child; no default is applied
        // later.
        ObjectTypeFilter objectTypeFilter = null;


        UserMembershipFilter userMembershipFilter = null;
        GroupFilter groupFilter = null;
        UserTypeSelectionFilter userTypeFilter = null;
        // Files without a securityGroupFilter element get SECURITY_GROUPS_ONLY.
        SecurityGroupFilter securityGroupFilter = SecurityGroupFilter.SECURITY_GROUPS_ONLY;
        List<Pair<String, String>> userTransformationRegexes = new ArrayList<>();

        // Only filters elements among the root's children are read here; other children are left
        // for the ConnectorType's parse.
        for (int i = 0; i < connectorElement.getChildNodes().getLength(); i++) {
            Node n = connectorElement.getChildNodes().item(i);
            if (StringUtils.equals(n.getNodeName(), FILTERS_ELEM)) {
                for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                    Node filter = n.getChildNodes().item(j);
                    if (StringUtils.equals(filter.getNodeName(), OBJECT_TYPE_FILTER_ELEM)) {
                        // DOM getNamedItem returns null for an absent attribute, so a filter
                        // element missing a required attribute throws NullPointerException and the
                        // file is skipped.
                        objectTypeFilter = ObjectTypeFilter.valueOf(filter.getAttributes().getNamedItem(OBJECT_TYPE_FILTER).getTextContent());
                    } else if (StringUtils.equals(filter.getNodeName(), GROUP_FILTER_ELEM)) {
                        String mode = filter.getAttributes().getNamedItem(GROUP_FILTER_MODE).getTextContent();
                        String includeSetStr = filter.getAttributes().getNamedItem(GROUP_FILTER_INCLUDE_SET).getTextContent();
                        String excludeSetStr = filter.getAttributes().getNamedItem(GROUP_FILTER_EXCLUDE_SET).getTextContent();
                        // StringUtils.split drops empty tokens, so "a,,b" gives [a, b] and an
                        // empty attribute gives an empty set. LinkedHashSet keeps the stored order
                        // and removes duplicates.
                        Set<String> includeSet = Arrays.stream(StringUtils.split(includeSetStr, ",")).collect(Collectors.toCollection(LinkedHashSet::new));
                        Set<String> excludeSet = Arrays.stream(StringUtils.split(excludeSetStr, ",")).collect(Collectors.toCollection(LinkedHashSet::new));
                        ConnectorFilter.SelectionMode selectionMode = ConnectorFilter.SelectionMode.ofString(mode);
                        userMembershipFilter = new UserMembershipFilter(selectionMode, includeSet, excludeSet);
                    } else if (StringUtils.equals(filter.getNodeName(), GROUP_MEMBERSHIP_FILTER_ELEM)) {
                        String mode = filter.getAttributes().getNamedItem(GROUP_MEMBERSHIP_FILTER_MODE).getTextContent();
                        String includeSetStr = filter.getAttributes().getNamedItem(GROUP_MEMBERSHIP_FILTER_INCLUDE_SET).getTextContent();
                        String excludeSetStr = filter.getAttributes().getNamedItem(GROUP_MEMBERSHIP_FILTER_EXCLUDE_SET).getTextContent();
                        Set<String> includeSet = Arrays.stream(StringUtils.split(includeSetStr, ",")).collect(Collectors.toCollection(LinkedHashSet::new));
                        Set<String> excludeSet = Arrays.stream(StringUtils.split(excludeSetStr, ",")).collect(Collectors.toCollection(LinkedHashSet::new));
                        ConnectorFilter.SelectionMode selectionMode = ConnectorFilter.SelectionMode.ofString(mode);
                        groupFilter = new GroupFilter(selectionMode, includeSet, excludeSet);
                    } else if (StringUtils.equals(filter.getNodeName(), USERTYPE_FILTER_ELEM)) {
                        String mode = filter.getAttributes().getNamedItem(USER_TYPE_FILTER).getTextContent();
                        userTypeFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.valueOf(mode));
                    } else if (StringUtils.equals(filter.getNodeName(), SECURITY_GROUPS_ELEM)) {
                        String securityGroupFilterStr = filter.getAttributes().getNamedItem(SECURITY_GROUPS_FILTER).getTextContent();
                        securityGroupFilter = SecurityGroupFilter.valueOf(securityGroupFilterStr);
                    } else if (StringUtils.equals(filter.getNodeName(), REGEX_TUPLES_ELEM)) {
                        // Whitespace text nodes between regexTuple elements have no attribute map
                        // and are skipped, as are elements missing either attribute.
                        for (Node regexTuple = filter.getChildNodes().item(0); regexTuple != null; regexTuple = regexTuple.getNextSibling()) {
                            NamedNodeMap attributes = regexTuple.getAttributes();
                            if (attributes != null && attributes.getNamedItem("regex") != null && attributes.getNamedItem("replacement") != null) {
                                userTransformationRegexes.add(Pair.of(attributes.getNamedItem("regex").getTextContent(), attributes.getNamedItem("replacement").getTextContent()));
                            }
                        }
                    }
                }
            }
        }
        // No groupFilter element means every user is selected with empty include and exclude sets.
        if (userMembershipFilter == null) {
            userMembershipFilter = new UserMembershipFilter(ConnectorFilter.SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());
        }
        if (groupFilter == null) {
            // With no groupMembershipFilter element, an include or exclude subset on the user
            // membership filter is copied into the group filter, so both filters use the same
            // groups. Any other mode gives GroupFilter.ALL.
            if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET || userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
                // fall back to the subset of the user membership filter
                groupFilter = new GroupFilter(userMembershipFilter.getMode(), userMembershipFilter.getIncludedGroups(), userMembershipFilter.getExcludedGroups());
            } else {
                groupFilter = GroupFilter.ALL;
            }
        }
        if (userTypeFilter == null) {
            userTypeFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.ALL);
        }
        // The id comes from the connector folder name, not from an attribute.
        String id = providerXmlFile.getParentFile().getName();
        Directory.Common common = new Directory.Common(id, kind, password,
                remoteAddresses, userMembershipFilter, groupFilter, userTypeFilter, objectTypeFilter,
                usernameTransformation, userTransformationRegexes, usernameSelectionAttribute
        );

        // The kind-specific type builds the Directory from the root element plus the shared
        // values. The setters below then apply values read from the file here.
        Directory dir = getConnectorTypes().get(kind).parse(connectorElement, common);
        dir.setSecurityGroupFilter(securityGroupFilter);
        // Set anomaly protection configuration
        dir.setSyncAnomalyProtectionEnabled(syncAnomalyProtectionEnabled);
        dir.setAbnormalDropThresholdPercent(abnormalDropThresholdPercent);
        dir.setAbnormalDropThresholdUserCount(abnormalDropThresholdUserCount);
        dir.setMaxConsecutiveAnomalousSyncRounds(maxConsecutiveAnomalousSyncRounds);
        return dir;
    }

    private Document parseDirectoryDocument(File directoryFile) {
        try {
            // Any parse or I/O failure is rethrown unchecked. readDirectories catches it; the
            // set-member methods let it reach their callers.
            return XmlSecurity.secureDocumentBuilder().parse(directoryFile);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    private String currentStateId() {
        return (String) this.settings.get(KEYS.DIRECTORY_STATE_ID.key);
    }

    /**
     * Returns the cached snapshot while its id equals the stored id. Otherwise it re-reads all
     * files and installs the result with compareAndSet. If another thread replaced the snapshot
     * first, that thread's snapshot is returned instead, so the freshly read one is dropped.
     */
    DirectoryConfigState currentState() {
        DirectoryConfigState cachedState = state.get();
        String currentStateId = currentStateId();
        if (!cachedState.isCurrent(currentStateId)) {
            DirectoryConfigState nextState = readState(currentStateId);
            if (state.compareAndSet(cachedState, nextState)) {
                return nextState;
            } else {
                return state.get();
            }
        } else {
            return cachedState;
        }
    }

    /**
     * An id that matches no loaded directory deletes nothing and leaves the state id unchanged.
     */
    public void deleteConnector(String connectorId) {
        for (Directory directory : currentState().getDirectories()) {
            if (directory.getId().equals(connectorId)) {
                File connectorDirectory = getConnectorConfigDir(connectorId);
                try {
                    // The whole connector folder is removed, not just connector.xml, so any other
                    // file in it is deleted too.
                    FileUtils.deleteDirectory(connectorDirectory);
                    updateStateId();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Blank input is ignored and the address is trimmed before it is added.
     */
    public void addRemoteAddress(String id, String newAddress) {
        if (!StringUtils.isBlank(newAddress)) {
            addSetMembers(id, Collections.singletonList(newAddress.trim()), REMOTE_ADDRESSES);
        }
    }

    public void removeRemoteAddress(String id, String removeAddress) {
        if (!StringUtils.isBlank(removeAddress)) {
            removeSetMembers(id, Collections.singletonList(removeAddress.trim()), REMOTE_ADDRESSES);
        }
    }

    /**
     * Reads the file on disk directly instead of the cached snapshot, so the result reflects the
     * last write even before a reload.
     */
    public SortedSet<String> getSetMembers(String id, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem = document.getDocumentElement();
        return getSetFromAttribute(elem, attributeName);
    }

    /**
     * Read-modify-write on the connector.xml root attribute. Values are added as given, without
     * trimming. The set comes back sorted and deduplicated, so the attribute is rewritten in
     * sorted order; for example, adding "b" to "c,a" stores "a,b,c".
     */
    void addSetMembers(String id, List<String> newValues, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem = document.getDocumentElement();

        Set<String> values = getSetFromAttribute(elem, attributeName);
        values.addAll(newValues);

        elem.setAttribute(attributeName, commaSeparated(values));
        persistDirectoryDocument(connectorXmlFile, document);
    }

    /**
     * Values not present are ignored. Removing the last value stores an empty attribute rather
     * than removing it, and both read back as an empty set.
     */
    void removeSetMembers(String id, List<String> removeValues, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem = document.getDocumentElement();

        Set<String> addresses = getSetFromAttribute(elem, attributeName);
        removeValues.forEach(addresses::remove);

        elem.setAttribute(attributeName, commaSeparated(addresses));
        persistDirectoryDocument(connectorXmlFile, document);
    }

    /**
     * Removing the attribute reads back as an empty set, since getAttribute returns an empty
     * string for a missing attribute.
     */
    void removeAllSetMembers(String id, String attributeName) {
        File connectorXmlFile = getConnectorXmlFile(getConnectorConfigDir(id));
        Document document = parseDirectoryDocument(connectorXmlFile);
        Element elem = document.getDocumentElement();

        elem.removeAttribute(attributeName);
        persistDirectoryDocument(connectorXmlFile, document);
    }

    /**
     * Parse a boolean attribute from an XML element.
     * Only "true" (case insensitive) is read as true.
     * Returns the default value if the attribute is missing or blank.
     */
    private boolean parseBooleanAttribute(Element elem, String attributeName, boolean defaultValue) {
        String value = elem.getAttribute(attributeName);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        // Boolean.parseBoolean treats anything other than "true" in any case, such as "yes" or
        // "1", as false.
        return Boolean.parseBoolean(value);
    }

    /**
     * Parse an integer attribute from an XML element.
     * Returns the default value if the attribute is missing, blank or not an integer.
     */
    private int parseIntAttribute(Element elem, String attributeName, int defaultValue) {
        String value = elem.getAttribute(attributeName);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.warn("Invalid integer value '{}' for attribute {} in connector XML", value, attributeName);
            return defaultValue;
        }
    }

    /**
     * Splits on commas, trims each part and skips empty ones into a TreeSet. For example, " b, a
     * ,a," gives {a, b}, and a missing attribute gives an empty set. A fresh mutable set is
     * returned, which addSetMembers and removeSetMembers rely on.
     */
    @NotNull
    SortedSet<String> getSetFromAttribute(Element elem, String attributeName) {
        TreeSet<String> addresses = new TreeSet<>();


        for (String address : elem.getAttribute(attributeName).split(",")) {
            if (!address.trim().isEmpty()) {
                addresses.add(address.trim());
            }
        }

        return addresses;
    }

    /**
     * Joins in the set's iteration order without spaces; an empty set gives "". Values containing
     * commas would be split apart when read back.
     */
    private String commaSeparated(Set<String> addresses) {
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(address);
        }
        return sb.toString();
    }

    /**
     * Pairs a loaded directory list with the state id it was read under; the list is never
     * modified after construction.
     */
    private class DirectoryConfigState {
        private final String stateId;
        private final Collection<Directory> directories;

        public DirectoryConfigState(String stateId, Collection<Directory> directories) {
            this.stateId = stateId;
            this.directories = directories;
        }

        public Collection<Directory> getDirectories() {
            return directories;
        }

        /**
         * Null-safe comparison: a null stored id only matches a snapshot that also has a null id.
         */
        public boolean isCurrent(String stateId) {
            if (stateId == null) {
                return this.stateId == null;
            } else {
                return stateId.equals(this.stateId);
            }
        }
    }

    /**
     * Returns the first registered type for the identity provider kind, in constructor order, or
     * null if none matches.
     */
    public ConnectorType findMatchingConnectorType(IdpConfiguration.Kind kind) {
        for (ConnectorType connectorType : getConnectorTypes().values()) {
            if (connectorType.getIdentityProviderKind() == kind) {
                return connectorType;
            }
        }
        return null;
    }

    public List<Directory> findMatchingConnectors(IdpConfiguration.Kind kind) {
        List<Directory> matches = new ArrayList<>();
        for (Directory directory : getDirectories()) {
            // Every directory's kind must be registered here; the lookup otherwise yields null.
            if (getConnectorTypes().get(directory.getKind()).getIdentityProviderKind() == kind) {
                matches.add(directory);
            }
        }
        return matches;
    }


    @Override
    public JSONObject asJson() {
        // Includes only the String-valued settings from getSettings(), the current directory list,
        // and the config home folder.
        JSONObject json = new JSONObject();
        json.put("settings", getSettings());
        json.put("directories", getDirectories());
        json.put("configHomeDir", getConfigHomeDir());
        return json;
    }

}
