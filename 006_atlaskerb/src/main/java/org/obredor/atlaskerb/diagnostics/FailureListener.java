/*
 * Records failed Kerberos logins for diagnostics when client failure collection is enabled. Each
 * failure's token is decoded to describe the ticket, a one-line summary goes to the diagnostics
 * log, and the attempt is kept in a bounded, newest-first in-memory history. Reads copy the
 * history under the same lock that writes use, so the list returned by failures() does not change
 * as new failures arrive.
 */
package org.obredor.atlaskerb.diagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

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
     * Caps the number of kept attempts; the deque is sized to this cap, and older entries are
     * dropped once it is exceeded.
     */
    private final int numFailures = 200;
    private final ArrayDeque<LoginAttempt> failures = new ArrayDeque<LoginAttempt>(numFailures);

    private final KerbConfManager kerbConfManager;
    private final DiagnosticsLog diagnosticsLog;

    @Inject
    public FailureListener(KerbConfManager kerbConfManager, DiagnosticsLog diagnosticsLog) {
        this.kerbConfManager = kerbConfManager;
        this.diagnosticsLog = diagnosticsLog;
    }

    /**
     * Copies the deque under its lock, so callers get a newest-first list that later additions do
     * not touch.
     */
    public List<LoginAttempt> failures() {
        synchronized (failures) {
            return new ArrayList<LoginAttempt>(failures);
        }
    }

    /**
     * Builds the attempt and then records it through the main overload.
     */
    public void failed(LoginAttempt.Builder loginAttempt, String requestUri) {
        failed(loginAttempt.build(), requestUri);
    }

    public void failed(LoginAttempt loginAttempt, String requestUri) {
        log.debug("Registering failed LoginAttempt, reason='{}'", loginAttempt.getReason());
        // When collection is disabled, nothing is logged or stored beyond the debug line above.
        if (kerbConfManager.isClientFailureCollectionEnabled()) {
            String exceptionMessage = null;
            DecodedKerberosToken decodedKerberosToken = null;
            // A decode failure does not stop the recording: the exception's message is kept and
            // used in the reason text in place of the ticket details.
            try {
                decodedKerberosToken = kerbConfManager.decodeKerberosToken(loginAttempt.getToken());
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
                log.debug("Unable to decode Kerberos token during failure analysis", e);
            }

            // This default reason is replaced when decoding succeeds; if the exception had no
            // message, the text ends in "null".
            String reason = String.format("Unable to parse KerberosTicket: %s", exceptionMessage);
            if (decodedKerberosToken != null) {
                reason = String.format("KerberosTicket: %s/%s@%s, EncType: %s",
                        decodedKerberosToken.getService(),
                        decodedKerberosToken.getHost(),
                        decodedKerberosToken.getRealm(),
                        decodedKerberosToken.getEncType()
                );
            }
            // Request and attempt details are appended in both cases, giving for example
            // "KerberosTicket: service/host@REALM, EncType: ..., RequestUri: ..., RemoteIP: ...".
            reason = reason + String.format(", RequestUri: %s, RemoteIP: %s, Reason: %s, Exception: %s",
                    requestUri,
                    loginAttempt.getRemoteIp(),
                    loginAttempt.getReason(),
                    loginAttempt.getException()
            );

            diagnosticsLog.loginFailed("Kerberos", reason, loginAttempt.getTimestamp());

            // The newest attempt goes at the head; when the 201st entry arrives, the loop removes
            // the oldest one from the tail, so at most 200 are kept.
            synchronized (failures) {
                failures.addFirst(loginAttempt);
                while (failures.size() > numFailures) {
                    failures.removeLast();
                }
            }
        }
    }
}
