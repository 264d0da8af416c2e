/*
 * Reads the latest synchronisation round of a Crowd directory, turning a missing last round into
 * defaults: 0 for the start time and null for the status key. The last round is fetched from the
 * synchronisation information on each call rather than cached.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;

import org.obredor.atlaskerb.wrapper.model.crowd.DirSyncInformationWrapperAPI;

public class DirSyncInformationWrapper implements DirSyncInformationWrapperAPI {

    private final DirectorySynchronisationInformation directorySynchronisationInformation;

    public DirSyncInformationWrapper(final DirectorySynchronisationInformation directorySynchronisationInformation) {
        this.directorySynchronisationInformation = directorySynchronisationInformation;
    }

    @Override
    public boolean hasLastRound() {
        return directorySynchronisationInformation.getLastRound() != null;
    }

    /**
     * Returns 0 when no round exists, so a caller cannot tell that case from a genuine zero start
     * time without first calling hasLastRound.
     */
    @Override
    public long getLastRoundStartTime() {
        final DirectorySynchronisationRoundInformation lastRound = directorySynchronisationInformation.getLastRound();
        if (lastRound != null) {
            return lastRound.getStartTime();
        }
        return 0L;
    }

    /**
     * Null here also means that no round has been recorded.
     */
    @Override
    public String getLastRoundStatusKey() {
        final DirectorySynchronisationRoundInformation lastRound = directorySynchronisationInformation.getLastRound();
        if (lastRound != null) {
            return lastRound.getStatusKey();
        }
        return null;
    }

    @Override
    public boolean isSynchronising() {
        return directorySynchronisationInformation.isSynchronising();
    }

}
