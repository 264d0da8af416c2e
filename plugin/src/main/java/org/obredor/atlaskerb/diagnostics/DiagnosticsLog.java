/*
 * Writes failed-authentication diagnostics at warn level to the logger named
 * "com.obtetro.DiagnosticsLog". Each entry is built as a DiagnosticsLogElement and logged as JSON.
 * If mapping to JSON fails, it is logged as plain text in the form "[timestamp] context message".
 */
package org.obredor.atlaskerb.diagnostics;

import com.obtetro.jsonmapping.JsonMapping;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticsLog {

    private final Logger log = LoggerFactory.getLogger("com.obtetro.DiagnosticsLog");

    public void loginFailed(String context, String reason, Date timestamp) {
        DiagnosticsLogElement element = new DiagnosticsLogElement();
        // A null timestamp is replaced with the current time, so the getter always has a date to
        // format.
        if (timestamp != null) {
            element.setTimestamp(timestamp);
        } else {
            element.setTimestamp(new Date());
        }
        element.setContext(context);
        element.setMessage("Authentication has FAILED: " + reason);

        // The fallback text is always built eagerly, even when JSON mapping succeeds.
        log.warn(
            JsonMapping.Write.objectAsJson(element)
            .mapTry(JSONObject::toString)
            .getOrElse(
                String.format("[%s] %s %s",
                    element.getTimestamp(),
                    element.getContext(),
                    element.getMessage())
                )
        );
    }

    /**
     * Simple holder for one diagnostic entry; its timestamp is read back as a formatted string.
     */
    static class DiagnosticsLogElement {
        private Date timestamp;
        private String context;
        private String message;

        public String getTimestamp() {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The pattern gives millisecond precision after a comma.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
            return sdf.format(this.timestamp);
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
