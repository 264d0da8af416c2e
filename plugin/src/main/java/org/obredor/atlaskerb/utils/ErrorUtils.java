/*
 * Defines a code-plus-message error value and a runtime exception that may carry one. KssoError
 * trims both parts, turning null into empty, and renders as "[code] message"; equality and hashing
 * use both fields. KssoException takes its message from the error, and maybeKssoError exposes the
 * attached error as an Option, empty after a message-only constructor.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ErrorUtils {

    public static KssoError createKssoError(String code, String message) {
        return new KssoError(code, message);
    }

    /**
     * Code E1 and message Failed give "[E1] Failed"; no trimming happens here, so a null argument
     * prints as "null".
     */
    public static String createErrorMessage(String code, String message) {
        return String.format("[%s] %s", code, message);
    }

    public static class KssoError {
        public final @NonNull String code;
        public final @NonNull String message;

        public static KssoError of(String code, String message) {
            return new KssoError(code, message);
        }

        KssoError(String code, String message) {
            // trimToEmpty maps null to an empty string, keeping both fields non-null as annotated.
            this.code = StringUtils.trimToEmpty(code);
            this.message = StringUtils.trimToEmpty(message);
        }

        @Override
        public String toString() {
            return createErrorMessage(code, message);
        }

        /**
         * True when both parts were null, empty or whitespace-only before trimming.
         */
        public boolean isEmpty() {
            return StringUtils.isEmpty(code) && StringUtils.isEmpty(message);
        }

        public String asMessage() {
            return createErrorMessage(code, message);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KssoError that = (KssoError) o;
            return Objects.equals(code, that.code) && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, message);
        }
    }

    public static class KssoException extends RuntimeException {

        /**
         * Stays null after the message-only constructors.
         */
        private KssoError kssoError;

        public KssoException(String msg) {
            super(msg);
        }

        public KssoException(KssoError error, Throwable cause) {
            super(error.message, cause);
            this.kssoError = error;
        }
        public KssoException(KssoError error) {
            super(error.message);
            this.kssoError = error;
        }

        public KssoException(String msg, Throwable cause) {
            super(msg, cause);
        }

        /**
         * The untrimmed text becomes the exception message, while the error keeps a trimmed copy.
         */
        public KssoException(String code, String msg) {
            super(msg);
            this.kssoError = new KssoError(code, msg);
        }

        public KssoException(String code, String msg, Throwable cause) {
            super(msg, cause);
            this.kssoError = new KssoError(code, msg);
        }

        public Option<KssoError> maybeKssoError() {
            return Option.of(kssoError);
        }
    }
}
