/*
 * Builds error values and text rendered as "[code] message", and defines an unchecked exception
 * type. KssoError replaces a null code or message with a default, so its string form, equality and
 * hash never see null fields; toString and asMessage both format through createErrorMessage.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;

import java.util.Objects;

public class ErrorUtils {

    public static KssoError createKssoError(String code, String message) {
        return new KssoError(code, message);
    }

    public static String createErrorMessage(String code, String message) {
        // Example: code "E1" with message "bad" gives "[E1] bad"; a null argument is printed as
        // "null" by String.format.
        return String.format("[%s] %s", code, message);
    }

    public static class KssoError {
        public final String code;
        public final String message;

        KssoError(String code, String message) {
            // A null code becomes "-1" and a null message becomes "Log message", so
            // createKssoError(null, null) equals an error built from those two strings explicitly.
            this.code = Option.of(code).getOrElse("-1");
            this.message = Option.of(message).getOrElse("Log message");
        }

        @Override
        public String toString() {
            return createErrorMessage(code, message);
        }

        public String asMessage() {
            return createErrorMessage(code, message);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KssoError that = (KssoError) o;
            // Equality and hashCode use the same two fields, keeping instances usable as map keys
            // or set members.
            return Objects.equals(code, that.code) &&
                    Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, message);
        }
    }

    public static class KssoException extends RuntimeException {
        public KssoException(String msg) {
            super(msg);
        }
        public KssoException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
