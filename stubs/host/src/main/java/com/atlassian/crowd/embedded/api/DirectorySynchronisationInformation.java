package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's embedded directory API: DirectorySynchronisationInformation. */
public final class DirectorySynchronisationInformation {
    private final DirectorySynchronisationRoundInformation lastRound;
    private final DirectorySynchronisationRoundInformation activeRound;

    public DirectorySynchronisationInformation(DirectorySynchronisationRoundInformation lastRound,
                                               DirectorySynchronisationRoundInformation activeRound) {
        this.lastRound = lastRound;
        this.activeRound = activeRound;
    }

    public DirectorySynchronisationRoundInformation getLastRound() {
        return lastRound;
    }

    public DirectorySynchronisationRoundInformation getActiveRound() {
        return activeRound;
    }

    public boolean isSynchronising() {
        return activeRound != null;
    }
}
