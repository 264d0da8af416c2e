/*
 * Keeps counters of authentication outcomes from the moment a Stats object is created. Each event
 * method increments one AtomicLong and each getter reads it, so concurrent requests can record
 * events without locking and no increments are lost. The counters are independent of each other.
 * Nothing here makes the outcome counts add up to the attempt count, and nothing resets them short
 * of creating a new instance.
 */
package org.obredor.atlaskerb.kerberos;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class Stats {
    private final AtomicLong attempts = new AtomicLong();

    /**
     * Set once in the constructor, so it marks the start of the period the counters cover.
     */
    private final Date since;

    private final AtomicLong successes = new AtomicLong();

    private final AtomicLong wrongTokenBasic = new AtomicLong();
    private final AtomicLong wrongTokenNtlm = new AtomicLong();
    private final AtomicLong wrongTokenNotNegotiate = new AtomicLong();
    private final AtomicLong failedParsingToken = new AtomicLong();

    private final AtomicLong authFailed = new AtomicLong();
    private final AtomicLong missingUsers = new AtomicLong();
    private final AtomicLong lacksPermission = new AtomicLong();
    private final AtomicLong lacksRequiredGroup = new AtomicLong();

    private final AtomicLong wrongTokenNotKerberos = new AtomicLong();
    private final AtomicLong failedDecodingToken = new AtomicLong();

    private final AtomicLong kerberosLockout = new AtomicLong();

    public Stats() {
        this.since = new Date();
    }

    /**
     * Counted separately from the outcome methods, so callers must call attempt() and the matching
     * outcome method themselves.
     */
    public void attempt() {
        attempts.incrementAndGet();
    }

    public long getAttempts() {
        return attempts.get();
    }

    public long getSuccesses() {
        return successes.get();
    }

    public void success() {
        successes.incrementAndGet();
    }

    public void missingUser() {
        missingUsers.incrementAndGet();
    }

    public long getMissingUsers() {
        return missingUsers.get();
    }

    public void authFailed() {
        authFailed.incrementAndGet();
    }

    public void wrongTokenBasic() {
        wrongTokenBasic.incrementAndGet();
    }

    public void wrongTokenNtlm() {
        wrongTokenNtlm.incrementAndGet();
    }

    public void wrongTokenNotNegotiate() {
        wrongTokenNotNegotiate.incrementAndGet();
    }

    public void wrongTokenNotKerberos() {
        wrongTokenNotKerberos.incrementAndGet();
    }

    public void failedDecodingToken() {
        failedDecodingToken.incrementAndGet();
    }

    public void failedParsingToken() {
        failedParsingToken.incrementAndGet();
    }

    public void lacksPermission() {
        lacksPermission.incrementAndGet();
    }

    public void lacksRequiredGroup() {
        lacksRequiredGroup.incrementAndGet();
    }

    public void kerberosLockout() {
        kerberosLockout.incrementAndGet();
    }

    public long getLacksPermission() {
        return lacksPermission.get();
    }

    public long getLacksRequiredGroup() {
        return lacksRequiredGroup.get();
    }

    public long getWrongTokenBasic() {
        return wrongTokenBasic.get();
    }

    public long getWrongTokenNtlm() {
        return wrongTokenNtlm.get();
    }

    public long getWrongTokenNotNegotiate() {
        return wrongTokenNotNegotiate.get();
    }

    public long getFailedParsingToken() {
        return failedParsingToken.get();
    }

    public long getAuthFailed() {
        return authFailed.get();
    }

    public long getWrongTokenNotKerberos() {
        return wrongTokenNotKerberos.get();
    }

    public long getFailedDecodingToken() {
        return failedDecodingToken.get();
    }

    public Date getSince() {
        return since;
    }

    /**
     * Unlike the other getters, this returns the live AtomicLong itself, so a caller can change
     * the count as well as read it.
     */
    public AtomicLong getKerberosLockout() {
        return kerberosLockout;
    }
}
