/*
 * Writes one audit line per login outcome to a fixed named logger, at info level. Each public
 * method picks the outcome word "PASSED" or "FAILED" and hands the rest to message. Overloads that
 * take an AuthMethod turn it into its alias first. Every line passes through SanitizedLogStatement
 * before it is logged.
 */
package org.obredor.atlaskerb.diagnostics;

import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogFacade {

    private final Logger log = LoggerFactory.getLogger("com.obtetro.AuditLog");

    public void loginSuccess(String username, String authtype) {
        log(message(username, "PASSED", authtype, null));
    }

    public void loginSuccess(String username, AuthMethod authMethod) {
        log(message(username, "PASSED", alias(authMethod), null));
    }

    public void loginFailed(String username, String authtype, String reason) {
        log(message(username, "FAILED", authtype, reason));
    }

    public void loginFailed(String username, AuthMethod authMethod, String reason) {
        log(message(username, "FAILED", alias(authMethod), reason));
    }

    /**
     * UNKNOWN maps to null, so message leaves out the "using ..." clause rather than printing a
     * placeholder method.
     */
    private static String alias(AuthMethod authMethod) {
        return authMethod != AuthMethod.UNKNOWN ? authMethod.getAlias() : null;
    }

    /**
     * Builds the text in two optional steps. For example, ("u1", "FAILED", "Kerberos", "bad
     * ticket") gives "The user 'u1' has FAILED authentication using Kerberos. Reason: bad ticket".
     * With a null authType and a null reason it gives only "The user 'u1' has FAILED
     * authentication.".
     */
    static String message(String username, String outcome, String authType, String reason) {
        String message = authType != null
                ? String.format("The user '%s' has %s authentication using %s.", username, outcome, authType)
                : String.format("The user '%s' has %s authentication.", username, outcome);

        return reason != null
                ? message + " Reason: " + reason
                : message;
    }

    private void log(String message) {
        SanitizedLogStatement.of(message).andThenLog(log::info);
    }
}
