/*
 * Reads a Crowd directory's synchronisation status, limited to the last sync round and the
 * in-progress flag. When no round has happened yet, it returns fallback values instead of
 * dereferencing null.
 */
package org.obredor.atlaskerb.connector.velocity.workaround;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;

public class DirSyncInformationWrapper {
    private final DirectorySynchronisationInformation directorySynchronisationInformation;

    public DirSyncInformationWrapper(DirectorySynchronisationInformation directorySynchronisationInformation) {
        this.directorySynchronisationInformation =  directorySynchronisationInformation;
    }

    public boolean hasLastRound() {
        return directorySynchronisationInformation.getLastRound() != null;
    }

    /**
     * Fetches the last round again rather than relying on an earlier hasLastRound() call, and
     * returns 0 when no round has run yet.
     */
    public long getLastRoundStartTime() {
        final DirectorySynchronisationRoundInformation lastRound = directorySynchronisationInformation.getLastRound();
        if (lastRound!=null) {
            return lastRound.getStartTime();
        }
        return 0;
    }

    /**
     * Returns null when there is no last round, which matches hasLastRound() returning false.
     */
    public String getLastRoundStatusKey() {
        final DirectorySynchronisationRoundInformation lastRound = directorySynchronisationInformation.getLastRound();
        if (lastRound!=null) {
            return lastRound.getStatusKey();
        }
        return null;
    }

    public boolean isSynchronising() {
        return directorySynchronisationInformation.isSynchronising();
    }
}
