/*
 * Exposes a directory's sync state: whether a last round exists, its start time and status key,
 * and whether syncing is under way.
 */
package org.obredor.atlaskerb.wrapper.model.crowd;

public interface DirSyncInformationWrapper {

    boolean hasLastRound();

    long getLastRoundStartTime();

    String getLastRoundStatusKey();

    boolean isSynchronising();
}
