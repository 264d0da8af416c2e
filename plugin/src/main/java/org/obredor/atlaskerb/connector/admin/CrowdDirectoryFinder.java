/*
 * Finds Crowd directories through the host application's directory service. Two lookups, run
 * inside a transaction, match a connector id against the "application.name" attribute of
 * CROWD-type directories; one returns the raw directory and the other a wrapper. A third lookup
 * picks the internal directory by type and name.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.vavr.collection.Stream;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;

public class CrowdDirectoryFinder {

    private final CrowdDirectoryService crowdDirectoryService;
    private final TransactionTemplate transactionTemplate;

    /**
     * Takes the directory service and transaction template from HostApp once. The admin actions
     * create a new finder each time they handle a request.
     */
    public CrowdDirectoryFinder(HostApp hostApp) {
        this.crowdDirectoryService = hostApp.getCrowdDirectoryService();
        this.transactionTemplate = hostApp.getTransactionTemplate();
    }

    /**
     * Walks all directories and returns the first CROWD directory whose "application.name" equals
     * id, or null if none matches. id is dereferenced, so it must not be null.
     */
    public Directory findDirectory(String id) {
        return transactionTemplate.execute(() -> {
            for (Directory directory : crowdDirectoryService.findAllDirectories()) {
                if (directory.getType() == DirectoryType.CROWD) {
                    // Scanning every key and comparing it with "application.name" gives the same
                    // match as reading that one attribute directly.
                    for(String key : directory.getAttributes().keySet()) {
                        if ("application.name".equals(key) && id.equals(directory.getAttributes().get(key))) {
                            return directory;
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Runs the same search as findDirectory but returns the match wrapped in a
     * CrowdDirectoryWrapper, or null if none matches.
     */
    public CrowdDirectoryWrapper findDirectoryForVelocity(String id) {
        return transactionTemplate.execute(() -> {
            for (Directory directory : crowdDirectoryService.findAllDirectories()) {
                if (directory.getType() == DirectoryType.CROWD) {
                    for(String key : directory.getAttributes().keySet()) {
                        if ("application.name".equals(key) && id.equals(directory.getAttributes().get(key))) {
                            return new CrowdDirectoryWrapper(directory);
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Returns the first INTERNAL directory whose name contains "Internal Directory" in any letter
     * case. vavr's Stream.get throws NoSuchElementException when nothing matches. This lookup runs
     * without the transaction template.
     */
    public Directory findInternalDirectory() {
        List<Directory> dirs = crowdDirectoryService.findAllDirectories();
        return Stream.ofAll(dirs)
                .filter(dir -> dir.getType() == DirectoryType.INTERNAL)
                .filter(dir -> StringUtils.containsIgnoreCase(dir.getName(), "Internal Directory"))
                .get();
    }

}
