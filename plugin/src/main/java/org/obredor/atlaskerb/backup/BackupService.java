/*
 * Saves and restores configuration as zip archives kept in a "<home>_snapshots" folder beside the
 * host home directory. createBackup writes snapshot metadata first. Next it writes all
 * database-held settings as one properties entry and SCIM directories as JSON. Last come the home
 * directory files, each under its relative path. restoreFromFile can snapshot first, then unpacks
 * home files into a "<home>_restore" sibling while loading settings and SCIM directories straight
 * from the stream. It swaps files into the home directory, either whole or only the selected
 * subsets, keeping an "<home>_oldhome" copy meanwhile, and then hands the settings to each
 * manager. getBackups reads the archives back for listing, and the lookups by file name are built
 * on it.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.collection.HashSet;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import obredor.shaded.com.fasterxml.jackson.core.JsonFactory;
import obredor.shaded.com.fasterxml.jackson.core.JsonGenerator;
import obredor.shaded.com.fasterxml.jackson.core.JsonParser;
import obredor.shaded.com.fasterxml.jackson.core.StreamReadFeature;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.config.ConfigNameSpaces;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.resourceserver.config.ResourceServerConfManager;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackupService {

    /**
     * Entry names starting with this prefix hold snapshot metadata; any other entry is a home
     * directory file, which is how both the restore and getBackups tell them apart.
     */
    public static final String BACKUP_DIR = "SNAPSHOT/";
    public static final String PLUGIN_SETTINGS_PROPERTIES = BACKUP_DIR + "plugin-settings.properties";
    public static final String BACKUP_PROPERTIES = BACKUP_DIR + "snapshot.properties";
    public static final String SCIM_DIR = BACKUP_DIR + "scim/";
    /**
     * Only written when at least one SCIM directory exists, so an archive without SCIM directories
     * has no such entry.
     */
    public static final String SCIM_DIRECTORIES_FILE = SCIM_DIR + "scim-directories.json";

    private final Logger log = LoggerFactory.getLogger(BackupService.class);
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ResourceServerConfManager resourceServerConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ApiServerConfManager apiServerConfManager;

    private final ApiServer apiServer;
    private final ApplicationProperties applicationProperties;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final ScimConfManager scimConfManager;

    private final JsonWrapper jsonWrapper;

    @Inject
    public BackupService(@ComponentImport ApplicationProperties applicationProperties,
                         HostAppFactory hostAppFactory,
                         KerbConfManager kerbConfManager, IdpConfManager idpConfManager,
                         ResourceServerConfManager resourceServerConfManager,
                         ConnectorConfManager connectorConfManager, ApiServerConfManager apiServerConfManager, ApiServer apiServer,
                         ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService, ScimConfManager scimConfManager, JsonWrapper jsonWrapper) {
        // The host app is fetched once here; every path this class uses is derived from its home
        // directory at call time.
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
        this.idpConfManager = idpConfManager;
        this.resourceServerConfManager = resourceServerConfManager;
        this.connectorConfManager = connectorConfManager;
        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;
        this.applicationProperties = applicationProperties;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.scimConfManager = scimConfManager;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Steps run in a fixed order: optional safety snapshot, unpack, file swap, removal of the old
     * home copy, then settings. Any failure is rethrown as a RuntimeException after the unpack
     * folder is removed; if it happens before the old home copy is deleted, that copy stays on
     * disk.
     */
    public void restoreFromFile(File backupFile, boolean makeBackup, Set<ConfigNameSpaces.ConfigSubset> configOptions) {
        if (makeBackup) {
            // Taken before anything is touched, so the current state can itself be restored later.
            createBackup("Before restore of " + backupFile.getName());
        }
        File homeDirectory = hostApp.getHomeDirectory();
        // Both work folders are siblings of the home directory, e.g. home /data/app gives
        // /data/app_restore and /data/app_oldhome.
        File unpackDir = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_restore");
        File oldHomeDir = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_oldhome");

        log.info("Restoring KSSO config from " + backupFile.getAbsolutePath() + " to " + homeDirectory.getAbsolutePath());

        // The fold starts from an empty string, so two subsets A and B are logged as ", A, B".
        log.info("Restoring settings: " + configOptions.stream().map(ConfigNameSpaces.ConfigSubset::getDisplayName).reduce("", (a, b) -> a + ", " + b));

        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(backupFile.toPath()))) {
            // Filled by unpackZipFile from the settings entry and only applied once the files are
            // in place.
            Properties props = new Properties();
            unpackZipFile(in, props, unpackDir, configOptions);
            // Selecting every subset replaces the whole home directory, so even files covered by
            // no subset come from the archive; any smaller selection swaps only the files mapped
            // to the chosen subsets.
            if (configOptions.containsAll(Arrays.asList(ConfigNameSpaces.ConfigSubset.values()))) {
                restoreEntireBackupInHomeDirectory(unpackDir, homeDirectory, oldHomeDir);
            } else {
                partiallyRestoreConfigThatWasSelected(unpackDir, homeDirectory, oldHomeDir, configOptions);
            }

            // Exists after either restore path; deleting it is best effort, so a failure is only
            // logged and the restore goes on.
            if (oldHomeDir.exists()) {
                try {
                    FileUtils.deleteDirectory(oldHomeDir);
                } catch (IOException e) {
                    log.error("Failed to delete old home directory: ", e);
                }
            }
            // Manager settings are applied after the files, so a failure in the file steps above
            // leaves them unchanged.
            restoreDatabaseSettings(configOptions, props);

        } catch (Exception e){
            throw new RuntimeException(e);
        } finally {
            try {
                // After a full restore the unpack folder has already been moved into place;
                // commons-io returns quietly for a missing directory.
                FileUtils.deleteDirectory(unpackDir);
            } catch (IOException e) {
                log.warn("Failed to delete unpack directory: ", e);
            }
        }
    }

    /**
     * Each manager gets the same properties and selection and takes what it owns; apiServer only
     * gets the selection. The cache flush comes last, after every manager has written.
     */
    private void restoreDatabaseSettings(Set<ConfigNameSpaces.ConfigSubset> configOptions, Properties props) {
        kerbConfManager.restoreSettings(props, configOptions);
        idpConfManager.restoreSettings(props, configOptions);
        resourceServerConfManager.restoreSettings(props,configOptions);
        scimConfManager.restoreSettings(props, configOptions);
        connectorConfManager.restoreSettings(props, configOptions);
        apiServerConfManager.restoreSettings(props,configOptions);
        apiServer.restoreSettings(configOptions);
        tokenEndpointService.restoreEndpoints(props,configOptions);
        apiTokenService.restoreTokens(props, configOptions);

        kerbConfManager.flushCaches();
    }

    /**
     * Reads the archive once, in stream order, sending each file entry to one of three outcomes:
     * settings loaded into props, home file copied under unpackDir, or snapshot entry handled or
     * ignored. Snapshot entries other than settings and SCIM, such as snapshot.properties, are
     * dropped.
     */
    private void unpackZipFile(ZipInputStream in, Properties props, File unpackDir, Set<ConfigNameSpaces.ConfigSubset> configOptions) throws IOException {
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            String entryName = entry.getName();
            log.debug("Entry: " + entry.getName());
            if (entry.isDirectory()) {
                continue;
            }

            if (entry.getName().equals(PLUGIN_SETTINGS_PROPERTIES)) {
                log.debug("Restoring plugin settings");
                // Properties.load stops at the end of the current entry because ZipInputStream
                // reports end of data there, so the loop still reaches the later entries.
                props.load(in);
                continue;
            }

            // home directory files live outside the snapshot metadata directory
            if (!entry.getName().startsWith(BACKUP_DIR)) {
                // Normalising both sides before startsWith rejects entries that climb out: "../x"
                // under /data/app_restore resolves to /data/x and throws, which aborts the whole
                // restore.
                Path unpackPath = unpackDir.toPath().toAbsolutePath().normalize();
                Path targetPath = unpackPath.resolve(entryName).normalize();
                if (!targetPath.startsWith(unpackPath)) {
                    throw new IOException("Zip entry resolves outside of the restore directory: " + entryName);
                }
                File file = targetPath.toFile();
                log.debug("Restoring entry: " + entryName);
                file.getParentFile().mkdirs();
                // Copies only the current entry's bytes. With no replace option this throws if the
                // file already exists, so a repeated entry name or a file left in the unpack
                // folder by an earlier run stops the restore.
                Files.copy(in, file.toPath());
                continue;
            }

            if (entry.getName().equals(SCIM_DIRECTORIES_FILE)
                    && configOptions.contains(ConfigNameSpaces.ConfigSubset.CLOUD_USER_PROVISIONING)) { // restore scim directories
                log.debug("Restoring SCIM directories");
                // Runs while the zip is still being read, before any home directory file is
                // touched. A backup with no SCIM directories has no such entry, and a restore
                // without the SCIM settings skips it, so the existing SCIM directories stay.
                restoreScimDirectories(in);
            }
        }
    }

    /**
     * Maps subsets to file names through the five manager classes with file-backed config, then
     * deletes and moves only files whose path contains one of the selected names.
     */
    private void partiallyRestoreConfigThatWasSelected(File unpackDir, File homeDirectory, File oldHomeDir, Set<ConfigNameSpaces.ConfigSubset> configOptions) throws IOException {
        io.vavr.collection.Set<ConfigNameSpaces.ConfigSubset> allConfigSets = HashSet.ofAll(Arrays.asList(ConfigNameSpaces.ConfigSubset.values()));
        io.vavr.collection.Set<String> allKssoFilenames = HashSet.ofAll(KerbConfManager.getFileNamesFromConfigSubset(allConfigSets.toJavaSet()))
                .addAll(IdpConfManager.getFileNamesFromConfigSubset(allConfigSets.toJavaSet()))
                .addAll(ScimConfManager.getFileNamesFromConfigSubset(allConfigSets.toJavaSet()))
                .addAll(ResourceServerConfManager.getFileNamesFromConfigSubset(allConfigSets.toJavaSet()))
                .addAll(ConnectorConfManager.getFileNamesFromConfigSubset(allConfigSets.toJavaSet()));

        io.vavr.collection.Set<String> filenamesToRestore = HashSet.ofAll(KerbConfManager.getFileNamesFromConfigSubset(configOptions))
                .addAll(IdpConfManager.getFileNamesFromConfigSubset(configOptions))
                .addAll(ScimConfManager.getFileNamesFromConfigSubset(configOptions))
                .addAll(ResourceServerConfManager.getFileNamesFromConfigSubset(configOptions))
                .addAll(ConnectorConfManager.getFileNamesFromConfigSubset(configOptions));
        // Only used in the log line below; retained files stay simply because the delete and move
        // steps skip them.
        io.vavr.collection.Set<String> fileNamesToKeepInDirectory = allKssoFilenames.diff(filenamesToRestore);


        log.info("Restoring files: " + filenamesToRestore.foldLeft("", (a, b) -> a + ", " + b));
        log.info("Retaining files: " + fileNamesToKeepInDirectory.foldLeft("", (a, b) -> a + ", " + b));

        // Guarded because the walk lists every unpacked file just to build a debug message.
        if (log.isDebugEnabled()) {
            try (Stream<Path> listUnpackDirStream = Files.walk(Paths.get(unpackDir.getAbsolutePath()))) {
                Set<String> files = listUnpackDirStream
                        .filter(file -> !Files.isDirectory(file))
                        .map(Path::getFileName)
                        .map(Path::toString)
                        .collect(Collectors.toSet());
                log.debug("Files in unpackDir: " + ListParseUtils.iterableToCommaSeparatedString(files));
            }
        }

        Path unpackDirPath = Paths.get(unpackDir.getAbsolutePath());
        Path homeDirPath = Paths.get(homeDirectory.getAbsolutePath());


        if (homeDirectory.exists() && homeDirectory.isDirectory()) {
            // Copied rather than moved, because the partial path edits the home directory in
            // place; this copy is the oldHomeDir that restoreFromFile deletes afterwards.
            FileUtils.copyDirectory(homeDirectory, oldHomeDir);
        }
        // delete stale confs -> to then move the fresh ones in
        try (Stream<Path> walkHomeDir = Files.walk(homeDirPath)) {
            // Every matching file is deleted, including ones the archive lacks, so a selected
            // config absent from the backup ends up removed rather than kept. A failed delete
            // stops the walk part-way and propagates as a RuntimeException.
            walkHomeDir
                    .filter(path -> !Files.isDirectory(path))
                    .filter(path -> shouldRestoreFile(filenamesToRestore, path.toString()))
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // walk unpackDir & move selected configs to the home directory
        try (Stream<Path> walkUnpackDir = Files.walk(unpackDirPath)) {
            walkUnpackDir
                    .filter(path -> !Files.isDirectory(path))
                    .filter(path -> shouldRestoreFile(filenamesToRestore, path.toString()))
                    .filter(path -> Files.exists(path))
                    .forEach(path -> {
                        // Keeps the file's place in the tree: unpack/conf/a.conf maps to
                        // home/conf/a.conf, with missing parent folders created first.
                        Path relativePath = unpackDirPath.relativize(path);
                        Path targetPath = homeDirPath.resolve(relativePath);
                        try {
                            if (!Files.exists(targetPath.getParent())) {
                                Files.createDirectories(targetPath.getParent());
                            }
                            Files.move(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Swaps whole folders: home moves to oldHomeDir, then the unpack folder becomes home. If the
     * archive held no home files, unpackDir was never created and home is left as it is.
     * commons-io refuses to move onto an existing folder, so an oldHomeDir left by an earlier run
     * makes the first move throw.
     */
    private static void restoreEntireBackupInHomeDirectory(File unpackDir, File homeDirectory, File oldHomeDir) throws IOException {
        if (unpackDir.exists() && unpackDir.isDirectory()) {
            if (homeDirectory.exists() && homeDirectory.isDirectory()) {
                FileUtils.moveDirectory(homeDirectory, oldHomeDir);
            }
            FileUtils.moveDirectory(unpackDir, homeDirectory);
        }
    }

    /**
     * True when any name occurs anywhere in the path string, not only as the last element: with
     * the name a.conf, both /home/a.conf and /home/a.conf.bak match.
     */
    private static boolean shouldRestoreFile(io.vavr.collection.Set<String> fileNamesToRestore,String path ) {

        return HashSet.ofAll(fileNamesToRestore)
                .exists(fileName -> path.contains(fileName));
    }

    /**
     * Writes to a unique temp name first and renames at the end. getBackups lists only .zip files,
     * so a half-written archive never shows up there. Entries are written in this order: metadata,
     * DB settings, SCIM, then home files.
     */
    public File createBackup(String description) {
        // Built before the archive is written; its file name comes from a separate filename()
        // call.
        BackupInfo backupInfo = getBackupInfo(description);
        File homeDirectory = hostApp.getHomeDirectory();
        File backupsDirectory = getBackupsDirectory();
        // The temp file sits in the snapshots folder outside home, so the home walk below never
        // picks up the archive being written.
        File tempFile = new File(backupsDirectory, "_backup_zip_" + UUID.randomUUID() + ".tmp");
        // Creates the snapshots folder on first use.
        tempFile.getParentFile().mkdirs();
        log.debug("Creating backup temp file: {}, exists={}, isDirectory={}", tempFile, tempFile.exists(), tempFile.isDirectory());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tempFile.toPath()))) {
            log.debug("Writing backup metadata...");
            writeMetadata(out, backupInfo);
            log.debug("Writing DB settings...");
            writeDbSettings(out);
            log.debug("Writing SCIM directories...");
            writeScimDirectories(out, scimConfManager.findScimDirectories());
            if (homeDirectory.exists()) {
                log.debug("Walking home directory tree: {}", homeDirectory.toPath());
                // walkFileTree does not follow symbolic links by default, so a link is visited as
                // one entry and its target's contents are not walked.
                Files.walkFileTree(homeDirectory.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                        log.debug("Visiting file: {}, isDirectory={}, isSymbolicLink={}", path, Files.isDirectory(path), Files.isSymbolicLink(path));
                        // Names are relative to home, e.g. conf/a.conf, which is how the restore
                        // places them under the unpack folder. The entry is added before the type
                        // check, so a non-regular file still appears as an empty entry.
                        ZipEntry entry = new ZipEntry(homeDirectory.toPath().relativize(path).toString());
                        out.putNextEntry(entry);
                        try {
                            if (attrs.isRegularFile()) {
                                Files.copy(path, out);
                            } else {
                                log.warn("Skipping non-regular file in visitFile: {} (isDirectory={}, isSymbolicLink={}, isOther={})",
                                        path, attrs.isDirectory(), attrs.isSymbolicLink(), attrs.isOther());
                            }
                        } catch (IOException e) {
                            log.error("Failed to copy file to backup: path={}, isDirectory={}, exists={}",
                                    path, Files.isDirectory(path), Files.exists(path), e);
                            // Rethrowing ends the walk and reaches the outer catch as a
                            // RuntimeException; the temp file is then never renamed to .zip.
                            throw e;
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (IOException e) {
            log.error("Failed to create KSSO backup tempfile: ", e);
            throw new RuntimeException(e);
        }
        try {
            // The final name is taken at rename time with second resolution; two backups finishing
            // in the same second get the same name and the later one replaces the earlier.
            File backupFile = new File(tempFile.getParentFile(), filename());
            Path backupFilePath = Paths.get(backupFile.getAbsolutePath());
            Path tempFilePath = Paths.get(tempFile.getAbsolutePath());
            Files.move(tempFilePath, backupFilePath, StandardCopyOption.REPLACE_EXISTING);
            return backupFile;
        } catch (IOException e) {
            log.error("Failed to finalize the creation of KSSO backup .zip file: ", e);
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private BackupInfo getBackupInfo(String description) {
        // Captures host display name, host version, plugin version, absolute base URL, the current
        // time in milliseconds, the caller's description and a file name.
        return new BackupInfo(applicationProperties.getDisplayName(),
                applicationProperties.getVersion(),
                PluginKey.getVersion(),
                applicationProperties.getBaseUrl(UrlMode.ABSOLUTE),
                System.currentTimeMillis(),
                description,
                filename());
    }

    @NotNull
    public String filename() {
        // A new formatter per call, in the JVM's default time zone; the pattern sorts lexically in
        // time order and has no colons, keeping names valid on Windows.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
        return "sso-backup-" + df.format(new Date()) + ".zip";
    }

    private void writeDbSettings(ZipOutputStream out) throws IOException {
        ZipEntry propsFile = new ZipEntry(PLUGIN_SETTINGS_PROPERTIES);
        // The entry is left open; the next putNextEntry closes it, and Properties.store writes
        // without closing the zip stream.
        out.putNextEntry(propsFile);
        Properties props = getAllDbSettings();
        props.store(out,null);
    }

    private void writeMetadata(ZipOutputStream out, BackupInfo backupInfo) throws IOException {
        ZipEntry propsFile = new ZipEntry(BACKUP_PROPERTIES);
        // Written before the settings entry; getBackups lists an archive only when both entries
        // exist.
        out.putNextEntry(propsFile);
        Properties settings = backupInfo.getProperties();
        settings.store(out,null);
    }

    public void restoreScimDirectories(InputStream is) throws IOException {
        // AUTO_CLOSE_SOURCE is off because the stream is the zip still being unpacked; closing it
        // here would end the entry loop in unpackZipFile.
        ScimTransform scimTransform = jsonWrapper.objectReader().without(StreamReadFeature.AUTO_CLOSE_SOURCE).readValue(is, ScimTransform.class);

        // Delete existing SCIM directories whose tenant is not in the backup
        List<String> storedTenantIds = io.vavr.collection.List.ofAll(scimTransform.getScimUserDirectoryTransforms())
                .map(dir -> dir.attrs.get("ksso.scim.tenantId"))
                .toJavaList();

        // Existing directories whose tenant id is absent from the archive are deleted; every
        // directory in the archive is then passed to restoreScimDirectory, including ones whose
        // tenant already exists.
        scimConfManager.getScimDirectories()
                .filter(scimDirectory -> !storedTenantIds.contains(scimDirectory.getTenantId()))
                .forEach(scimDirectory ->scimConfManager.deleteInternalDirectory(scimDirectory.getDirectoryId()));

        //restore in backup
        scimTransform.getScimUserDirectoryTransforms()
                .forEach(scimDirTransform -> {
                    scimConfManager.restoreScimDirectory(scimDirTransform.name, scimDirTransform.attrs);
                });
    }

    private void writeScimDirectories(ZipOutputStream out, Map<String,Directory> scimDirectories) throws IOException {
        // An empty map writes no entry, which on restore leaves the existing SCIM directories
        // untouched.
        if (scimDirectories.size() < 1) {
            return;
        }
        ScimTransform scimOverview = new ScimTransform(scimDirectories);
        out.putNextEntry(new ZipEntry(SCIM_DIRECTORIES_FILE));
        JsonFactory jsonFactory = new JsonFactory();
        // Disabled so writeValue leaves the zip stream open for the home file entries that follow.
        jsonFactory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        jsonFactory.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        mapper.writeValue(out, scimOverview);
        out.closeEntry();
    }

    /**
     * Merged into one Properties; a key returned by several managers keeps the value from the
     * later putAll, with SCIM settings last. Tokens and endpoint restrictions go in as JSON text
     * under the fixed keys apiTokens and restrictAPIEndpoints.
     */
    private Properties getAllDbSettings() {
        Properties props = new Properties();
        props.putAll(kerbConfManager.getSettings());
        props.putAll(idpConfManager.getSettings());
        props.putAll(connectorConfManager.getSettings());
        props.putAll(apiServerConfManager.getSettings());

        props.put("apiTokens", apiTokenService.getAllTokensAsJsonForBackup());
        props.put("restrictAPIEndpoints", tokenEndpointService.getAllEndpointsAsJson());

        props.putAll(scimConfManager.getSettings());

        return props;
    }

    public File getBackupsDirectory() {
        File homeDirectory = hostApp.getHomeDirectory();
        // Sibling of the home directory, e.g. /data/app gives /data/app_snapshots, so backups
        // survive a full restore that replaces the home folder.
        return new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_snapshots");
    }

    /**
     * Re-reads every archive on each call, newest first by modification time. An unreadable or
     * broken archive is listed with false, while a readable zip missing either snapshot entry is
     * left out entirely.
     */
    public List<BackupInfo> getBackups() {
        File[] files = getBackupsDirectory().listFiles(pathname -> pathname.getName().endsWith(".zip"));
        // listFiles returns null when the folder does not exist yet or cannot be listed.
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
        List<BackupInfo> result = new ArrayList<>();
        for (File file : files) {
            if (!file.canRead()) {
                result.add(new BackupInfo(file.getName(), false));
                continue;
            }
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry metaEntry = zip.getEntry(BACKUP_PROPERTIES);
                ZipEntry settingsEntry = zip.getEntry(PLUGIN_SETTINGS_PROPERTIES);
                if (metaEntry == null || settingsEntry == null) {
                    continue;
                }
                Properties props = new Properties();
                props.load(zip.getInputStream(metaEntry));
                BackupInfo info = BackupInfo.fromProperties(props, file.getName());
                Properties settings = new Properties();
                settings.load(zip.getInputStream(settingsEntry));
                info.setSettings(settings);
                // The TreeSet sorts and drops repeated names; only home file entries are kept,
                // with directory and SNAPSHOT/ entries excluded.
                TreeSet<String> paths = new TreeSet<>();
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && !entry.getName().startsWith(BACKUP_DIR)) {
                        paths.add(entry.getName());
                    }
                }
                info.getPaths().addAll(paths);
                result.add(info);
            } catch (IOException e) {
                log.warn("Failed to read backup file " + file.getName() + ": ", e);
                result.add(new BackupInfo(file.getName(), false));
            }
        }
        return result;
    }

    /**
     * Exact name match against the listed archives, so names of skipped archives or temp files
     * count as absent.
     */
    public boolean isBackup(String filename) {
        return io.vavr.collection.List.ofAll(getBackups())
                .find(backupInfo -> backupInfo.getFilename().equals(filename))
                .isDefined();
    }

    /**
     * Returns null when no listed archive has that name.
     */
    public BackupInfo findBackup(String filename) {
        return io.vavr.collection.List.ofAll(getBackups())
                .find(backupInfo -> backupInfo.getFilename().equals(filename))
                .getOrNull();
    }

    /**
     * Builds the File only for names getBackups lists, so a name such as ../x yields an empty
     * Option, not a path outside the snapshots folder.
     */
    public Option<File> getBackupFile(String filename) {
        return io.vavr.collection.List.ofAll(getBackups())
                .find(backupInfo -> backupInfo.getFilename().equals(filename))
                .map(backupInfo -> new File(getBackupsDirectory(), backupInfo.getFilename()));
    }
}
