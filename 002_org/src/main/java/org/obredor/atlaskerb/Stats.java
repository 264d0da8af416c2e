/*
 * Counts the outcomes of authentication attempts since the object was created. Each outcome has
 * its own AtomicLong, so concurrent requests can increment without locking. Each counter pairs a
 * method that adds one with a getter that reads the current total. The counters are independent:
 * nothing here ties attempts to the sum of the others. There is no reset, so counting afresh means
 * creating a new Stats.
 */
package org.obredor.atlaskerb;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class Stats {

    private final AtomicLong attempts = new AtomicLong();
    /**
     * Creation time, which marks the start of the period the counters cover.
     */
    private final Date since;
    /**
     * Not final, but only incremented in place and never reassigned within this class.
     */
    private AtomicLong successes = new AtomicLong();
    private AtomicLong wrongTokenBasic = new AtomicLong();
    private AtomicLong wrongTokenNtlm = new AtomicLong();
    private AtomicLong wrongTokenNotNegotiate = new AtomicLong();
    private AtomicLong failedParsingToken = new AtomicLong();
    private AtomicLong authFailed = new AtomicLong();
    private AtomicLong missingUsers = new AtomicLong();
    private AtomicLong lacksPermission = new AtomicLong();
    private AtomicLong lacksRequiredGroup = new AtomicLong();
    private AtomicLong wrongTokenNotKerberos = new AtomicLong();
    private AtomicLong failedDecodingToken = new AtomicLong();
    private AtomicLong kerberosLockout = new AtomicLong();


    public Stats() {
        since = new Date();
    }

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

    public void kerberosLockout() { kerberosLockout.incrementAndGet(); }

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
     * Unlike the other getters, this returns the counter itself rather than its value, so callers
     * read it with get() and could also change it.
     */
    public AtomicLong getKerberosLockout() {
        return kerberosLockout;
    }
}
