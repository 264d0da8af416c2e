/*
 * Reads Crowd directory synchronisation information. It reports whether a last sync round exists
 * and, if so, that round's start time and status key. Each method asks the wrapped object for the
 * last round again, so separate calls do not share one snapshot.
 */
package org.obredor.atlaskerb.wrapper.crowd;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;

import org.obredor.atlaskerb.wrapper.model.crowd.DirSyncInformationWrapper;

public class DirSyncInformationWrapperImpl implements DirSyncInformationWrapper {

    private final DirectorySynchronisationInformation directorySynchronisationInformation;

    public DirSyncInformationWrapperImpl(DirectorySynchronisationInformation directorySynchronisationInformation) {

        this.directorySynchronisationInformation = directorySynchronisationInformation;
    }

    @Override
    public boolean hasLastRound() {

        return directorySynchronisationInformation.getLastRound() != null;
    }

    @Override
    public long getLastRoundStartTime() {

        DirectorySynchronisationRoundInformation lastRound = directorySynchronisationInformation.getLastRound();

        if (lastRound != null) {

            return lastRound.getStartTime();
        }

        // 0 stands for no recorded round; call hasLastRound first to tell it apart from a real
        // start time.
        return 0;
    }

    @Override
    public String getLastRoundStatusKey() {

        DirectorySynchronisationRoundInformation lastRound = directorySynchronisationInformation.getLastRound();

        if (lastRound != null) {

            return lastRound.getStatusKey();
        }

        // Null when no last round is recorded.
        return null;
    }

    @Override
    public boolean isSynchronising() {

        return directorySynchronisationInformation.isSynchronising();
    }
}
