/*
 * Removes runs of carriage returns and line feeds from a log message and holds the result in a
 * Try. andThenLog passes a clean string to the logging callback, and orElseLog receives the
 * failure. Both return this, so the calls can be chained.
 */
package org.obredor.atlaskerb.security;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.function.Consumer;

public class SanitizedLogStatement {
    private final Try<String> logString;

    private SanitizedLogStatement(String nonSanitizedLogStatement) {
        // A null String gives a failed Try from toTry, so only orElseLog will fire.
        logString = Option.of(nonSanitizedLogStatement)
                .toTry()
                .mapTry(statement -> statement.replaceAll("[\\r\\n]+",""));
    }

    private SanitizedLogStatement(Object nonSanitizedLogStatement) {
        // String.valueOf turns null into "null", so this overload succeeds for a null object.
        logString = Try.of(() -> String.valueOf(nonSanitizedLogStatement))
                .mapTry(statement -> statement.replaceAll("[\\r\\n]+",""));
    }

    public static SanitizedLogStatement of(String nonSanitizedLogStatement) {
        return new SanitizedLogStatement(nonSanitizedLogStatement);
    }

    public static SanitizedLogStatement of(Object nonSanitizedLogStatement) {
        return new SanitizedLogStatement(nonSanitizedLogStatement);
    }

    public SanitizedLogStatement andThenLog(Consumer<String> logMethod) {
        logString.onSuccess(logMethod);
        return this;
    }

    public SanitizedLogStatement orElseLog(Consumer<? super Throwable> logMethod) {
        logString.onFailure(logMethod);
        return this;
    }
}
