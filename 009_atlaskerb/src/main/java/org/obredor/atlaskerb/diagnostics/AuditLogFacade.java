/*
 * Builds one-sentence audit messages for successful and failed logins and writes them at info
 * level to the logger named "com.obtetro.AuditLog", failures included. Each outcome has two
 * overloads: one takes the authentication method as free text, where null leaves it out, and one
 * takes an AuthMethod, where UNKNOWN leaves it out. Every finished message is passed to
 * SanitizedLogStatement, and its callback does the actual logging.
 */
package org.obredor.atlaskerb.diagnostics;

import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A "façade" around an slf4j log with named methods.
 * To simplify decisions on when and during what circumstances something will be logged.
 * <p>
 * A singleton bean is expected to be autowired, for instance by <i>ComponentScan</i>-annotation on main class.
 */
@Component
public class AuditLogFacade {
    private final Logger log = LoggerFactory.getLogger("com.obtetro.AuditLog");

    public void loginSuccess(String username, String authtype) {
        String message = String.format("The user '%s' has PASSED authentication", username);
        // With a method the sentence ends "... using basic."; with a null method it just ends with
        // a period.
        message = authtype != null ? message + " using " + authtype + "." : message + ".";

        SanitizedLogStatement.of(message).andThenLog(msg -> log.info(msg));
    }

    public void loginSuccess(String username, AuthMethod authMethod) {
        String message = String.format("The user '%s' has PASSED authentication", username);
        // UNKNOWN counts as no method, so its alias is never printed.
        message = authMethod != AuthMethod.UNKNOWN
                ? message + " using " + authMethod.getAlias() + "."
                : message + ".";

        SanitizedLogStatement.of(message).andThenLog(msg -> log.info(msg));
    }

    public void loginFailed(String username, String authtype, String reason) {
        String message = String.format("The user '%s' has FAILED authentication", username);
        message = authtype != null ? message + " using " + authtype + "." : message + ".";
        // The reason comes after the closing period, e.g. "The user 'bob' has FAILED
        // authentication using basic. Reason: expired".
        if (reason != null) {
            message += " Reason: " + reason;
        }

        SanitizedLogStatement.of(message).andThenLog(msg -> log.info(msg));
    }

    public void loginFailed(String username, AuthMethod authMethod, String reason) {
        String message = String.format("The user '%s' has FAILED authentication", username);
        message = authMethod != AuthMethod.UNKNOWN
                ? message + " using " + authMethod.getAlias() + "."
                : message + ".";
        if (reason != null) {
            message += " Reason: " + reason;
        }

        SanitizedLogStatement.of(message).andThenLog(msg -> log.info(msg));
    }
}
