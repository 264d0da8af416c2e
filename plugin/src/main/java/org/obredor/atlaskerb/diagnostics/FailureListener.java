/*
 * Records failed Kerberos logins for later diagnosis, but only while client failure collection is
 * enabled in KerbConfManager. Each failure gets a one-line summary, built from the decoded token
 * where decoding works, which goes to DiagnosticsLog. The LoginAttempt itself is kept in a bounded
 * in-memory history, newest first. Callers read that history through failures(), which shares the
 * deque's lock with failed().
 */
package org.obredor.atlaskerb.diagnostics;

import jakarta.inject.Inject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.LoginAttempt;
import org.evletor.serberuhs.DecodedKerberosToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FailureListener {

    private final Logger log = LoggerFactory.getLogger(FailureListener.class);

    /**
     * Upper bound on the history; once it is reached, the oldest attempts are dropped.
     */
    private static final int numFailures = 200;

    /**
     * Guarded by synchronizing on itself. The head holds the most recent failure.
     */
    private final ArrayDeque<LoginAttempt> failures = new ArrayDeque<>(numFailures);

    private final KerbConfManager kerbConfManager;

    private final DiagnosticsLog diagnosticsLog;

    @Inject
    public FailureListener(KerbConfManager kerbConfManager,
                           DiagnosticsLog diagnosticsLog) {
        this.kerbConfManager = kerbConfManager;
        this.diagnosticsLog = diagnosticsLog;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while new failures are being
     * added.
     */
    public List<LoginAttempt> failures() {
        synchronized (failures) {
            return new ArrayList<>(failures);
        }
    }

    public void failed(LoginAttempt.Builder loginAttempt, String requestUri) {
        failed(loginAttempt.build(), requestUri);
    }

    /**
     * Does nothing beyond the debug line when collection is disabled: nothing is logged to
     * diagnostics and nothing is stored.
     */
    public void failed(LoginAttempt loginAttempt, String requestUri) {
        log.debug("Registering failed LoginAttempt, reason='{}'", loginAttempt.getReason());

        if (kerbConfManager.isClientFailureCollectionEnabled()) {

            String exceptionMessage = null;
            DecodedKerberosToken decodedKerberosToken = null;

            // A token that cannot be decoded must not stop the failure from being recorded, so any
            // exception is caught and its message goes into the summary.
            try {
                decodedKerberosToken = kerbConfManager.decodeKerberosToken(loginAttempt.getToken());
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
                log.debug("Unable to decode Kerberos token during failure analysis", e);
            }

            // Fallback text. If decoding returned null without throwing, this reads "Unable to
            // parse KerberosTicket: null".
            String reason = String.format("Unable to parse KerberosTicket: %s", exceptionMessage);

            if (decodedKerberosToken != null) {
                reason = String.format("KerberosTicket: %s/%s@%s, EncType: %s",
                        decodedKerberosToken.getService(), decodedKerberosToken.getHost(),
                        decodedKerberosToken.getRealm(), decodedKerberosToken.getEncType());
            }

            // Appended in both cases, so the request and attempt details are present even when the
            // ticket could not be parsed.
            reason += String.format(", RequestUri: %s, RemoteIP: %s, Reason: %s, Exception: %s",
                    requestUri, loginAttempt.getRemoteIp(), loginAttempt.getReason(), loginAttempt.getException());

            diagnosticsLog.loginFailed("Kerberos", reason, loginAttempt.getTimestamp());

            synchronized (failures) {
                // Add at the front, then trim from the back. When a 201st entry arrives, the
                // single oldest entry is removed, leaving 200.
                failures.addFirst(loginAttempt);
                while (failures.size() > numFailures)
                    failures.removeLast();
            }
        }
    }

}
