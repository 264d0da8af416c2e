package org.obredor.atlaskerb.wrapper.model.crowd;

/**
 * Abstraction layer that is supposed to hide certain Crowd directory details that can change between versions.
 */
public interface DirSyncInformationWrapperAPI {
    /**
     * The last-round start time is a primitive long and cannot signal absence.
     */
    boolean hasLastRound();

    long getLastRoundStartTime();

    String getLastRoundStatusKey();

    boolean isSynchronising();
}
