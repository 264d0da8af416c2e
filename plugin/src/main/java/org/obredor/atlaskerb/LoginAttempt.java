/*
 * Records one failed Kerberos login as an immutable value built in two steps. attempt fixes the
 * reason and remote IP, the Builder optionally adds token, exception and user, and build copies
 * them into a new LoginAttempt. The private constructor leaves build as the only way to create
 * one.
 */
package org.obredor.atlaskerb;

import java.util.Date;

/**
 * One failed Kerberos login: why, from where, with which token and for which user.
 */
public class LoginAttempt {
    private final String reason;
    private final String remoteIp;
    private final String token;
    private final Throwable exception;
    private final String user;
    private final Date timestamp;

    private LoginAttempt(Builder builder) {
        this.reason = builder.reason;
        this.remoteIp = builder.remoteIp;
        this.token = builder.token;
        this.exception = builder.exception;
        this.user = builder.user;
        // Stamped when build runs, not when attempt is called, so two builds from one builder get
        // separate times.
        this.timestamp = new Date();
    }

    public static Builder attempt(String reason, String remoteIp) {
        return new Builder(reason, remoteIp);
    }

    public String getReason() {
        return reason;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    /**
     * The Authorization header value as sent, e.g. "Negotiate YII...".
     */
    public String getToken() {
        return token;
    }

    public Throwable getException() {
        return exception;
    }

    public String getUser() {
        return user;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public static class Builder {
        private final String reason;
        private final String remoteIp;
        /**
         * The optional fields stay null unless their setter is called, and calling a setter again
         * replaces the value.
         */
        private String token;
        private Throwable exception;
        private String user;

        private Builder(String reason, String remoteIp) {
            this.reason = reason;
            this.remoteIp = remoteIp;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder exception(Throwable exception) {
            this.exception = exception;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        /**
         * The builder can be reused, and later setter calls do not affect an attempt already
         * built.
         */
        public LoginAttempt build() {
            return new LoginAttempt(this);
        }
    }
}
