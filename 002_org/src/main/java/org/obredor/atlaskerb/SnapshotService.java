/*
 * Saves and restores the plugin's state as zip snapshots kept in a directory beside the host
 * application's home directory. createSnapshot writes a metadata entry and a settings entry under
 * the SNAPSHOT/ prefix, built from each configuration manager and the token services, then copies
 * every file of the home directory under its relative path. restoreFromFile does the reverse: it
 * unpacks the data entries into a sibling restore directory and swaps that in for the home
 * directory. It then feeds the settings entry back to the same managers and services and tells the
 * API server about the new configuration. getSnapshots scans the directory for zips, and the
 * lookup methods match a filename against that scan, so only listed files can be found.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.stereotype.Component;

@Component
public class SnapshotService {

    /**
     * Prefix of the metadata entries; entries under it are never unpacked as data files and are
     * left out of the path list.
     */
    public static final String SNAPSHOT_DIR = "SNAPSHOT/";
    public static final String PLUGIN_SETTINGS_PROPERTIES = SNAPSHOT_DIR+"plugin-settings.properties";
    public static final String SNAPSHOT_PROPERTIES = SNAPSHOT_DIR +"snapshot.properties";

    private HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ApiServerConfManager apiServerConfManager;
    private final ApiServer apiServer;
    private final ApplicationProperties applicationProperties;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;

    @Inject
    public SnapshotService(@ComponentImport ApplicationProperties applicationProperties,
                           HostAppFactory hostAppFactory,
                           KerbConfManager kerbConfManager,
                           IdpConfManager idpConfManager,
                           ConnectorConfManager connectorConfManager,
                           ApiServerConfManager apiServerConfManager,
                           ApiServer apiServer, ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService) {
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
        this.idpConfManager = idpConfManager;
        this.connectorConfManager = connectorConfManager;
        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;
        this.applicationProperties = applicationProperties;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
    }

    /**
     * Restores the home directory and settings from a snapshot zip, optionally saving the current
     * state first. Any IOException is rethrown wrapped in a RuntimeException, and the restore
     * directory is removed whatever the outcome.
     */
    public void restoreFromFile(File snapshotFile, boolean makeSnapshot) {
        if(makeSnapshot) {
            // The safety snapshot goes to the snapshots directory, which sits beside the home
            // directory and so is untouched by the swap below.
            createSnapshot("Before restore of "+snapshotFile.getName());
        }

        File homeDirectory = hostApp.getHomeDirectory();
        // Both work directories are siblings of home; for a home named data they are data_restore
        // and data_oldhome.
        File unpackDir = new File(homeDirectory.getParentFile(), homeDirectory.getName()+"_restore");
        File oldHomeDir = new File(homeDirectory.getParentFile(), homeDirectory.getName()+"_oldhome");

        try (ZipInputStream in = new ZipInputStream(new FileInputStream(snapshotFile))) {
            ZipEntry entry = null;
            Properties props = new Properties();
            while( (entry = in.getNextEntry()) != null) {
                if(!entry.isDirectory()) {
                    // Entries are read in order from one stream; props.load stops at the end of
                    // the current entry, because the stream reports end of data there.
                    if(entry.getName().equals(PLUGIN_SETTINGS_PROPERTIES)) {
                        // Read the db settings
                        props.load(in);
                    } else if(!entry.getName().startsWith(SNAPSHOT_DIR)) {
                        // We need to restore a data file
                        File file = new File(unpackDir, entry.getName());
                        // Appending the separator makes the prefix check exact: with unpackDir
                        // /x/data_restore, an entry ../data_restore2/f resolves to
                        // /x/data_restore2/f, which would pass a plain prefix test but fails this
                        // one.
                        if(!file.getCanonicalPath().startsWith(unpackDir.getCanonicalPath() + File.separator)) {
                            // Skip entries that would end up outside the restore directory
                            continue;
                        }
                        file.getParentFile().mkdirs();
                        // Files.copy refuses an existing target, so a zip holding the same name
                        // twice fails here and aborts the restore before the home directory is
                        // touched.
                        Files.copy(in, file.toPath() );
                    }
                }
            }

            // Remove the previous temporary home directory
            FileUtils.deleteDirectory(oldHomeDir);

            // Move the current home dir out of the way and move the restore dir into place
            homeDirectory.renameTo(oldHomeDir);
            // If the unpacked tree can't take the home directory's place, the old home is moved
            // back and the IOException reaches the catch with no settings restored.
            if(!unpackDir.renameTo(homeDirectory)) {
                // Put the previous home directory back
                oldHomeDir.renameTo(homeDirectory);
                throw new IOException("Could not move " + unpackDir + " to " + homeDirectory);
            }

            // Remove the old home directory
            FileUtils.deleteDirectory(oldHomeDir);

            // Taken before the settings are restored, then passed together with the Crowd server
            // URL read after the restore to updateConnectorDirectories.
            List<Directory> needsUpdate = apiServer.findConnectorDirectoriesToUpdate();

            // Restore the settings
            kerbConfManager.restoreSettings(props);
            // These calls all read from the one Properties object loaded above, which is empty if
            // the zip had no plugin-settings entry.
            idpConfManager.restoreSettings(props);
            connectorConfManager.restoreSettings(props);
            apiServerConfManager.restoreSettings(props);
            apiTokenService.restoreTokens(props);
            tokenEndpointService.restoreEndpoints(props);

            // Clears the Kerberos manager's caches only once every restore call above has run.
            kerbConfManager.flushCaches();

            apiServer.configChanged(apiServerConfManager.getConfig());
            apiServer.updateConnectorDirectories(needsUpdate, apiServerConfManager.getCrowdServerUrl());

            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                FileUtils.deleteDirectory(unpackDir);
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Writes a snapshot of the current settings and home directory and returns the finished zip.
     * It is built under a random .tmp name, which the .zip filter in getSnapshots skips, and is
     * renamed to its sso-snapshot name only once complete.
     */
    public File createSnapshot(String description) {

        SnapshotInfo snapshotInfo = getSnapshotInfo(description);

        File homeDirectory = hostApp.getHomeDirectory();

        File snapshotsDirectory = getSnapshotsDirectory();
        File tempFile= new File(snapshotsDirectory, "_snapshot_zip_" + UUID.randomUUID() + ".tmp");
        tempFile.getParentFile().mkdirs();

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempFile))) {
            writeMetadata(out, snapshotInfo);
            writeDbSettings(out);
            // A missing home directory still yields a snapshot holding just the two metadata
            // entries.
            if(homeDirectory.exists()) {
                Files.walkFileTree(homeDirectory.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                        // Entry names are relative to home, e.g. home/conf/a.txt becomes
                        // conf/a.txt, matching how restoreFromFile places them under the restore
                        // directory. Only files are visited, so empty directories are not
                        // recorded.
                        ZipEntry entry = new ZipEntry(homeDirectory.toPath().relativize(path).toString());
                        out.putNextEntry(entry);
                        Files.copy(path, out);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            // Closing here writes the zip's central directory before the rename; the later close
            // from try-with-resources does nothing more.
            out.close();

            String filename = filename();
            File snapshotFile = new File(tempFile.getParentFile(), filename);
            if(!tempFile.renameTo(snapshotFile)) {
                throw new IOException("Could not rename " + tempFile + " to " + snapshotFile);
            }

            return snapshotFile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // After a successful rename the temp path no longer exists and delete just returns
            // false; after a failure it removes the partial zip.
            tempFile.delete();
        }
    }

    @NotNull
    private SnapshotInfo getSnapshotInfo(String description) {
        String displayName = applicationProperties.getDisplayName();
        String version = applicationProperties.getVersion();
        String pluginVersion = new PluginKey().getVersion();
        return new SnapshotInfo(displayName, version, pluginVersion, applicationProperties.getBaseUrl(UrlMode.ABSOLUTE), System.currentTimeMillis(), description, filename());
    }

    @NotNull
    public String filename() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
        return "sso-snapshot-"+df.format(new Date())+".zip";
    }

    /**
     * Properties.store leaves the stream open, so further entries can still be added to the zip.
     */
    private void writeDbSettings(ZipOutputStream out) throws IOException {
        ZipEntry propsFile = new ZipEntry(PLUGIN_SETTINGS_PROPERTIES);
        out.putNextEntry(propsFile);
        Properties props = getDbSettings();
        props.store(out, null);
    }

    private void writeMetadata(ZipOutputStream out, SnapshotInfo snapshotInfo) throws IOException {
        ZipEntry propsFile = new ZipEntry(SNAPSHOT_PROPERTIES);
        out.putNextEntry(propsFile);
        Properties settings = snapshotInfo.getProperties();
        settings.store(out, null);
    }

    /**
     * Merges every manager's settings into one set of keys. putAll runs in order, so if two
     * managers share a key the later one wins. Tokens and endpoint restrictions are stored as JSON
     * strings under keys of their own.
     */
    private Properties getDbSettings() {
        Properties props = new Properties();
        props.putAll(kerbConfManager.getSettings());
        props.putAll(idpConfManager.getSettings());
        props.putAll(connectorConfManager.getSettings());
        props.putAll(apiServerConfManager.getSettings());
        props.put("apiTokens", apiTokenService.getAllTokensAsJson());
        props.put("restrictAPIEndpoints", tokenEndpointService.getAllEndpointsAsJson());
        return props;
    }

    /**
     * Derived from the home directory on each call; a home named data gives data_snapshots beside
     * it.
     */
    public File getSnapshotsDirectory() {
        File homeDirectory = hostApp.getHomeDirectory();

        return new File( homeDirectory.getParentFile(), homeDirectory.getName() + "_snapshots");
    }

    /**
     * Unreadable files get a placeholder entry. Zips lacking either metadata entry are left out.
     * A zip that cannot be read also gets a placeholder entry.
     */
    public List<SnapshotInfo> getSnapshots() {
        // listFiles returns null when the directory is missing or cannot be listed, which ends in
        // an empty list.
        File[] files = getSnapshotsDirectory().listFiles((pathname) -> pathname.getName().endsWith(".zip"));

        if(files == null) {
            return Collections.emptyList();
        }
        // Newest first: a file modified at time 200 sorts before one modified at 100.
        Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        List<SnapshotInfo> result = new ArrayList<>();

        for (File file : files) {
            if (!file.canRead()) {
                result.add(new SnapshotInfo(file.getName(), false));
                continue;
            }
            try  (ZipFile zip = new ZipFile(file)){
                ZipEntry metaEntry = zip.getEntry(SNAPSHOT_PROPERTIES);
                ZipEntry settingsEntry = zip.getEntry(PLUGIN_SETTINGS_PROPERTIES);
                if(metaEntry != null && settingsEntry != null) {
                    Properties props = new Properties();
                    props.load(zip.getInputStream(metaEntry));

                    SnapshotInfo info = SnapshotInfo.fromProperties(props, file.getName());

                    Properties settings = new Properties();
                    settings.load(zip.getInputStream(settingsEntry));
                    info.setSettings(settings);


                    // The TreeSet sorts the names and drops duplicates before they are copied into
                    // the info's path list.
                    TreeSet<String> paths = new TreeSet<>();
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while(entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if(!entry.isDirectory() && !entry.getName().startsWith(SNAPSHOT_DIR)) {
                            paths.add(entry.getName());
                        }
                    }

                    info.getPaths().addAll(paths);
                    result.add(info);
                }
            } catch (IOException e) {
                result.add(new SnapshotInfo(file.getName(), false));
            }
        }
        return result;
    }

    /**
     * Each lookup rescans the directory and opens every zip, then matches the exact filename.
     * Unreadable files match too, since their placeholders keep the name.
     */
    public boolean isSnapshot(String filename) {
        return io.vavr.collection.List.ofAll(getSnapshots())
                .find(snapshotInfo -> snapshotInfo.getFilename().equals(filename))
                .isDefined();
    }

    /**
     * Returns null when no listed snapshot has that name.
     */
    public SnapshotInfo findSnapshot(String filename) {
        return io.vavr.collection.List.ofAll(getSnapshots())
                .find(snapshotInfo -> snapshotInfo.getFilename().equals(filename))
                .getOrNull();
    }

    /**
     * Yields a File only for a name that appears in the listing; any other name gives an empty
     * Option.
     */
    public Option<File> getSnapshotFile(String filename) {
        return io.vavr.collection.List.ofAll(getSnapshots())
                .find(snapshotInfo -> snapshotInfo.getFilename().equals(filename))
                .map(snapshotInfo -> new File(getSnapshotsDirectory(), snapshotInfo.getFilename()));
    }

}
