/*
 * Reports the outcome of a single group membership change as a result code plus an optional
 * message. Instances are built only through the from factories, and getMessage exposes the message
 * as an Option that is empty when the text is blank.
 */
package org.obredor.atlaskerb.identityproviders.model;

import io.vavr.control.Option;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GroupMembershipChangeResult {

    public final ResultCode code;
    public final String message;
    
    private GroupMembershipChangeResult(ResultCode code) {
        this.code = code;
        this.message = null;
    }

    private GroupMembershipChangeResult(ResultCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResultCode getCode() {
        return code;
    }

    public Option<String> getMessage() {
        // Null, empty and whitespace-only messages all become an empty Option.
        return Option.of(message).filter(StringUtils::isNotBlank);
    }

    public static GroupMembershipChangeResult from(ResultCode code, String message) {
        return new GroupMembershipChangeResult(code, message);
    }

    public static GroupMembershipChangeResult from(ResultCode code) {
        return new GroupMembershipChangeResult(code);
    }

    /**
     * alias is the lowercase name of each code, for example FAILED has "failed".
     */
    public enum ResultCode {
        SUCCESS("success"),
        SKIPPED("skipped"),
        FAILED("failed");

        private final String alias;
        private String message;
    
        ResultCode(String alias){
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }
    
        public Option<String> getMessage() {
            return Option.of(message).filter(StringUtils::isNotBlank);
        }
    }

    @Override
    public String toString() {
        return "GroupMembershipChangeResult{code=" + code + ", message='" + message + "'}";
    }

    /**
     * Messages are compared through getMessage, so a null message and a blank message count as
     * equal. Codes are enum constants, so they are compared by identity.
     */
    public boolean equals(Object o) {
        if (!(o instanceof GroupMembershipChangeResult)) {
            return false;
        }
        final GroupMembershipChangeResult result = (GroupMembershipChangeResult) o;

        return this.getCode() == result.getCode() &&
                Objects.equals(this.getMessage(), result.getMessage());
    }

    public int hashCode() {
        // The hash uses the same normalized message as equals, so two results that are equal
        // always hash alike.
        return Objects.hash(getCode(), getMessage());
    }
}
