package org.obredor.samllib.validation;

import java.util.Collections;
import java.util.Map;

/**
 * One failed check: a message, its type and the values behind it (for example "issuer" and
 * "expectedIssuer").
 */
public class ValidationResult {
    private final String message;
    private final ResultType type;
    private final Map<String, Object> model;

    public ValidationResult(String message, ResultType type, Map<String, Object> model) {
        this.message = message;
        this.type = type;
        this.model = model == null ? Collections.emptyMap() : model;
    }

    public String getMessage() {
        return message;
    }

    public ResultType getType() {
        return type;
    }

    public Map<String, Object> getModel() {
        return model;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
