/*
 * Makes, lists, looks up and restores zip backups of the host app's home directory together with
 * the KerbConfManager settings. Backups are kept in a sibling of the home directory named after it
 * plus _snapshots, which lies outside the tree being zipped. Each zip holds a
 * SNAPSHOT/snapshot.properties entry with BackupInfo metadata and a
 * SNAPSHOT/plugin-settings.properties entry with the settings. These are followed by every home
 * file, stored under its path relative to the home directory. getBackups reads those entries back,
 * and the lookup methods build on its listing.
 */
package org.obredor.atlaskerb.backup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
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
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.CleanupHostApp;
import org.obredor.atlaskerb.hostapp.CleanupHostAppFactoryV1;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackupService {

    /**
     * Entries under this prefix count as metadata: restore does not unpack them and the path
     * listing leaves them out, so a home file whose relative path starts with SNAPSHOT/ is not
     * restored.
     */
    public static final String BACKUP_DIR = "SNAPSHOT/";
    public static final String PLUGIN_SETTINGS_PROPERTIES = BACKUP_DIR + "plugin-settings.properties";
    public static final String BACKUP_PROPERTIES = BACKUP_DIR + "snapshot.properties";
    public static final String SCIM_DIR = BACKUP_DIR + "scim/";
    public static final String SCIM_DIRECTORIES_FILE = SCIM_DIR + "scim-directories.json";

    private final Logger log = LoggerFactory.getLogger(BackupService.class);
    private final CleanupHostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final ApplicationProperties applicationProperties;
    private final JsonWrapper jsonWrapper;


    @Inject
    public BackupService(@ComponentImport ApplicationProperties applicationProperties,
                         CleanupHostAppFactoryV1 hostAppFactory,
                         KerbConfManager kerbConfManager,
                         JsonWrapper jsonWrapper) {
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
        this.applicationProperties = applicationProperties;
        this.jsonWrapper = jsonWrapper;
    }

    public void restoreFromFile(File backupFile, boolean makeBackup) {

        if (makeBackup) {
            // The extra backup is taken before anything is unpacked, while the current home and
            // settings are still in place, and is named after the file being restored.
            createBackup("Before restore of " + backupFile.getName());
        }

        final File homeDirectory = hostApp.getHomeDirectory();
        // For a home directory named home, files unpack into a sibling home_restore, and the
        // current home is parked as home_oldhome during the swap.
        File unpackDir = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_restore");

        File oldHomeDir = new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_oldhome");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(backupFile.toPath()))) {

            ZipEntry entry = null;
            Properties props = new Properties();
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Properties.load reads this entry from the zip stream and stops at the end of
                    // the entry; other SNAPSHOT/ entries such as the metadata fall through both
                    // branches and are not unpacked.
                    if (entry.getName().equals(PLUGIN_SETTINGS_PROPERTIES)) {
                        props.load(in);
                    } else if (!entry.getName().startsWith(BACKUP_DIR)) {
                        File file = new File(unpackDir, entry.getName());
                        // Skip entries that would land outside the unpack directory
                        if (!file.toPath().normalize().startsWith(unpackDir.toPath().normalize())) {
                            continue;
                        }
                        // Parents are created for each file because directory entries are skipped;
                        // Files.copy is given no REPLACE_EXISTING, so a name that appears twice
                        // throws and ends the restore.
                        file.getParentFile().mkdirs();
                        Files.copy(in, file.toPath());
                    }
                }
            }

            // Removes a leftover from an earlier swap so the move below has a free target.
            if (oldHomeDir.exists() && oldHomeDir.isDirectory()) {
                FileUtils.deleteDirectory(oldHomeDir);
            }
            // The swap happens only when something was unpacked: a zip with no home files leaves
            // the current home in place, though its settings are still restored below. Otherwise
            // the current home moves aside, the unpacked tree takes its place, and the old copy is
            // deleted.
            if (unpackDir.exists() && unpackDir.isDirectory()) {
                if (homeDirectory.exists() && homeDirectory.isDirectory()) {
                    FileUtils.moveDirectory(homeDirectory, oldHomeDir);
                }
                FileUtils.moveDirectory(unpackDir, homeDirectory);

                if (oldHomeDir.exists() && oldHomeDir.isDirectory()) {
                    FileUtils.deleteDirectory(oldHomeDir);
                }
            }

            // Runs after the file swap; if the zip had no settings entry, props is empty.
            kerbConfManager.restoreSettings(props);
            kerbConfManager.flushCaches();

        } catch (IOException e) {
            // I/O failures, including a failed move, surface unchecked, and the finally block
            // still runs.
            throw new RuntimeException(e);
        } finally {

            //Cleanup any temporary backup -files
            try {
                // After a successful swap the unpack directory has already been moved into place;
                // after a failure this drops the partly unpacked files. Errors here are ignored so
                // they do not replace the exception already thrown.
                FileUtils.deleteDirectory(unpackDir);
            } catch (IOException ignored) {
            }

        }

    }

    /**
     * Writes to a unique temporary name and renames at the end, so an unfinished zip never ends in
     * .zip and never shows in getBackups.
     */
    public File createBackup(String description) {
        BackupInfo backupInfo = getBackupInfo(description);

        final File homeDirectory = hostApp.getHomeDirectory();
        final File backupsDirectory = getBackupsDirectory();
        // The random UUID keeps two backups made at the same time from writing to the same temp
        // file.
        File tempFile = new File(backupsDirectory, "_backup_zip_" + UUID.randomUUID() + ".tmp");
        tempFile.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tempFile.toPath()))){
            // Metadata and settings go first, under the entry names that getBackups and
            // restoreFromFile look for.
            writeMetadata(out, backupInfo);
            writeDbSettings(out);
            if (homeDirectory.exists()) {
                Files.walkFileTree(homeDirectory.toPath(), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                        // Entry names are relative to the home directory, so home/conf/a.xml is
                        // stored as conf/a.xml and restored under the unpack directory. Only files
                        // reach visitFile, so empty directories are not stored.
                        final ZipEntry entry = new ZipEntry(homeDirectory.toPath().relativize(path).toString());
                        out.putNextEntry(entry);
                        Files.copy(path, out);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (IOException e) {
            log.error("Failed to create KSSO backup tempfile: ", e);
            throw new RuntimeException(e);
        }

        // rename backup file to final name.

        try {
            // The final name is read from the clock at rename time, and REPLACE_EXISTING
            // overwrites a zip that already has that name.
            File backupFile = new File(tempFile.getParentFile(), filename());
            Path backupFilePath = Paths.get(backupFile.getAbsolutePath());
            Path tempFilePath = Paths.get(tempFile.getAbsolutePath());
            Files.move(tempFilePath, backupFilePath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return backupFile;
        } catch (IOException e) {
            log.error("Failed to finalize the creation of KSSO backup .zip file: ", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Gathers the metadata from ApplicationProperties and PluginKey; the filename kept here is not
     * written into the zip, because getProperties leaves it out.
     */
    private BackupInfo getBackupInfo(String description) {
        final String displayName = applicationProperties.getDisplayName();
        final String version = applicationProperties.getVersion();
        final PluginKey test = new PluginKey();
        return new BackupInfo(displayName, version, PluginKey.getVersion(),
                applicationProperties.getBaseUrl(UrlMode.ABSOLUTE),
                System.currentTimeMillis(), description, filename());
    }

    public String filename() {
        // Names take the form sso-backup-yyyy-MM-dd-HH_mm_ss.zip in the default time zone, with
        // second precision, so sorting them as text also orders them by time.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
        return "sso-backup-" + df.format(new Date()) + ".zip";
    }

    private void writeDbSettings(ZipOutputStream out) throws IOException {
        final ZipEntry propsFile = new ZipEntry(PLUGIN_SETTINGS_PROPERTIES);
        out.putNextEntry(propsFile);
        final Properties props = getDbSettings();
        props.store(out, null);
    }

    private void writeMetadata(ZipOutputStream out, BackupInfo backupInfo) throws IOException {
        final ZipEntry propsFile = new ZipEntry(BACKUP_PROPERTIES);
        out.putNextEntry(propsFile);
        final Properties settings = backupInfo.getProperties();
        settings.store(out, null);
    }

    private Properties getDbSettings() {
        final Properties props = new Properties();
        // Copies the current settings into a fresh Properties so store can write them as key=value
        // lines; store expects String keys and values.
        props.putAll(kerbConfManager.getSettings());
        return props;
    }

    public File getBackupsDirectory() {
        final File homeDirectory = hostApp.getHomeDirectory();
        return new File(homeDirectory.getParentFile(), homeDirectory.getName() + "_snapshots");
    }

    /**
     * Newest first by last-modified time. Unreadable files are listed with readable false; zips
     * lacking either SNAPSHOT entry are left out; a zip that cannot be read is listed with readable
     * false.
     */
    public List<BackupInfo> getBackups() {
        File[] files = getBackupsDirectory().listFiles(pathname -> pathname.getName().endsWith(".zip")) ;
        // listFiles returns null when the directory is missing or cannot be listed, which gives an
        // empty list here.
        if (files == null) {
            return Collections.emptyList();
        }
        Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
        List<BackupInfo> result = new ArrayList<>();
        for (File file : files) {
            if (!file.canRead()) {
                result.add(new BackupInfo(file.getName(), false));
            } else {
                try (ZipFile zip = new ZipFile(file);) {
                    ZipEntry metaEntry = zip.getEntry(BACKUP_PROPERTIES);
                    ZipEntry settingsEntry = zip.getEntry(PLUGIN_SETTINGS_PROPERTIES);
                    if (metaEntry != null && settingsEntry != null) {
                        final Properties props = new Properties();
                        props.load(zip.getInputStream(metaEntry));
                        final BackupInfo info = BackupInfo.fromProperties(props, file.getName());

                        final Properties settings = new Properties();
                        settings.load(zip.getInputStream(settingsEntry));
                        info.setSettings(settings);

                        // The TreeSet sorts the paths and drops repeated names, leaving out
                        // directories and SNAPSHOT/ metadata.
                        TreeSet<String> paths = new TreeSet<>();
                        final Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            if (!entry.isDirectory() && !entry.getName().startsWith(BACKUP_DIR)) {
                                paths.add(entry.getName());
                            }
                        }
                        // getPaths returns the live list, so this fills the info in place.
                        info.getPaths().addAll(paths);
                        result.add(info);
                    }
                } catch (IOException e) {
                    log.warn("Failed to read backup file " + file.getName() + ": ", e);
                    result.add(new BackupInfo(file.getName(), false));
                }
            }
        }

        return result;
    }

    public boolean isBackup(String filename) {
        // Each of these three lookups lists the directory again, opens every zip, and then matches
        // the exact file name; unreadable files still match because they are listed with readable
        // false.
        return io.vavr.collection.List.ofAll(getBackups())
                .find(backupInfo -> backupInfo.getFilename().equals(filename))
                .isDefined();
    }

    public BackupInfo findBackup(String filename) {
        // Returns null when no listed backup has this name.
        return io.vavr.collection.List.ofAll(getBackups())
                .find(backupInfo -> backupInfo.getFilename().equals(filename))
                .getOrNull();
    }

    public Option<File> getBackupFile(String filename) {
        // Only a name present in the listing yields a File, so any other name, including null,
        // gives an empty Option.
        return io.vavr.collection.List.ofAll(getBackups())
                .find(backupInfo -> backupInfo.getFilename().equals(filename))
                .map(backupInfo -> new File(getBackupsDirectory(), backupInfo.getFilename()));
    }

}
