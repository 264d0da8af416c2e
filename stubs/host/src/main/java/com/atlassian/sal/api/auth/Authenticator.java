package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.message.Message;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.security.Principal;

/** Stand-in for the host's SAL authentication API: Authenticator. */
public interface Authenticator {
    Result authenticate(HttpServletRequest request, HttpServletResponse response);

    /** The outcome of an authentication attempt. */
    abstract class Result {
        /**
         * Only Success exists here; SAL also has Failure and Error results, and a status on each
         * result.
         */
        private final Message message;
        private final Principal principal;

        Result(Message message, Principal principal) {
            this.message = message;
            this.principal = principal;
        }

        public Message getMessage() {
            return message;
        }

        public Principal getPrincipal() {
            return principal;
        }

        /** The user was authenticated. */
        public static final class Success extends Result {
            public Success(Principal principal) {
                this(null, principal);
            }

            public Success(Message message, Principal principal) {
                super(message, principal);
            }
        }
    }
}
