/*
 * Holds the immutable outcome of one intercept check: an exit condition, a message, an auth
 * method, optional status, username, principal, failed-attempt count and redirect target, and two
 * optional callbacks. Instances come from the public constructors, the static factories or the
 * nested Builder, whose build passes its raw nullable fields to the private constructor to be
 * wrapped in Option. The two action methods, writeRequestAndResponse and doFilter, each run their
 * own callback when one is set. Without a callback, writeRequestAndResponse sets the HTTP status
 * only for LOGIN_FAILED, and doFilter hands the request down the filter chain.
 */
package org.obredor.atlaskerb.intercept.model;

import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.CheckedFunction0;
import io.vavr.CheckedFunction2;
import io.vavr.CheckedFunction3;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class InterceptResult {

    // Read by writeRequestAndResponse only when no write callback is set and the type is
    // LOGIN_FAILED; for any other type it only affects toString and equals.
    private final Option<Response.Status> httpStatus;

    private final Option<String> maybeUsername;
    private final Option<Principal> maybePrincipal;
    private final Option<Integer> failedLoginAttempts;
    private final InterceptExitCondition type;
    private final String message;
    private final AuthMethod authMethod;
    // When null, doFilter falls back to chain.doFilterKsso, so null means ordinary pass-through
    // rather than an error.
    private final CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback;
    // When null, writeRequestAndResponse uses the default handling driven by type and httpStatus.
    private final CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback;
    private final Option<String> redirectTarget;

    // Reached only through Builder.build; each nullable argument becomes None via Option.of, so
    // getters never return null for these optional values.
    private InterceptResult(Response.Status httpStatus,
                            String username,
                            Principal principal,
                            Integer failedLoginAttempts,
                            InterceptExitCondition type,
                            String message,
                            AuthMethod authMethod,
                            CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback,
                            CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback,
                            String target) {
        this.httpStatus = Option.of(httpStatus);
        // A blank username such as "  " becomes None just like null, so toString prints
        // "anonymous" and equals treats both cases as the same.
        this.maybeUsername = Option.of(username).filter(StringUtils::isNotBlank);
        this.maybePrincipal = Option.of(principal);
        this.failedLoginAttempts = Option.of(failedLoginAttempts);
        this.type = type;
        this.message = message;
        this.authMethod = authMethod;
        this.customFilterCallback = customFilterCallback;
        this.writeResponseCallback = writeResponseCallback;
        this.redirectTarget = Option.of(target);
    }

    // Leaves every optional value None and both callbacks null, so doFilter passes down the chain.
    // For a LOGIN_FAILED type, writeRequestAndResponse changes nothing because there is no status
    // to peek.
    public InterceptResult(InterceptExitCondition type, String message, AuthMethod authMethod) {
        this.redirectTarget = Option.none();
        this.httpStatus = Option.none();
        this.maybeUsername = Option.none();
        this.maybePrincipal = Option.none();
        this.failedLoginAttempts = Option.none();
        this.type = type;
        this.message = message;
        this.authMethod = authMethod;
        this.customFilterCallback = null;
        this.writeResponseCallback = null;
    }

    // Same empty defaults as the three-argument constructor, with the auth method fixed to
    // UNKNOWN.
    public InterceptResult(InterceptExitCondition type, String message) {
        this.redirectTarget = Option.none();
        this.httpStatus = Option.none();
        this.maybeUsername = Option.none();
        this.maybePrincipal = Option.none();
        this.failedLoginAttempts = Option.none();
        this.type = type;
        this.message = message;
        this.authMethod = AuthMethod.UNKNOWN;
        this.customFilterCallback = null;
        this.writeResponseCallback = null;
    }

    public Option<Response.Status> getHttpStatus() {
        return httpStatus;
    }

    public Option<String> getMaybeUsername() {
        return maybeUsername;
    }

    public Option<Principal> getMaybePrincipal() {
        return maybePrincipal;
    }

    public Option<Integer> getMaybeFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public InterceptExitCondition getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public Option<String> getMaybeRedirectTarget() {
        return redirectTarget;
    }


    // Returns Success(null) when nothing needs writing, and a Failure when the callback or
    // setStatus throws, so callers must inspect the Try rather than catch.
    public Try<Void> writeRequestAndResponse(HttpServletRequestFacade request,
                                             HttpServletResponseFacade response) {
        if (writeResponseCallback != null) {
            // A set callback takes precedence over the LOGIN_FAILED status handling below. The
            // intersection cast makes the lambda Serializable, and Try.of turns any exception from
            // the callback into a Failure.
            return Try.of((CheckedFunction0<Void> & Serializable) () -> writeResponseCallback.apply(request, response));
        }
        if (type == InterceptExitCondition.LOGIN_FAILED) {
            // peek acts only when a status is present: with UNAUTHORIZED this calls
            // setStatus(401), while a None status leaves the response untouched and still yields
            // Success.
            return Try.run(() -> httpStatus.peek(status -> response.setStatus(status.getStatusCode())));
        }
        // Every type other than LOGIN_FAILED needs no default write.
        return Try.success(null);
    }

    public Try<Void> doFilter(HttpServletRequestFacade req,
                              HttpServletResponseFacade resp,
                              FilterChainFacade chain) {
        if (customFilterCallback != null) {
            return Try.of((CheckedFunction0<Void> & Serializable) () -> customFilterCallback.apply(req, resp, chain));
        }
        // Default path: forwards to the chain's doFilterKsso, with Try.run capturing any thrown
        // exception as a Failure.
        return Try.run(() -> chain.doFilterKsso(req, resp));
    }

    // The returned builder starts with auth method UNKNOWN and a null type until setType is
    // called.
    public static Builder of(String message) {
        return new Builder(message);
    }

    public static Builder success(String message) {
        return of(message).setType(InterceptExitCondition.LOGIN_SUCCESS);
    }

    // Built with no status, username or callbacks, so doFilter continues the chain and
    // writeRequestAndResponse does nothing.
    public static InterceptResult passDownFilterChain() {
        return of("Pass down filter chain")
            .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
            .build();
    }

    // Both overloads differ only in the message; the type NEXT_INTERCEPT is the same.
    public static InterceptResult continueNext() { return  new Builder("Passing to next intercept check").setType(InterceptExitCondition.NEXT_INTERCEPT).build(); }
    public static InterceptResult continueNext(String message) {
        return new Builder(message).setType(InterceptExitCondition.NEXT_INTERCEPT).build();
    }

    // Principal and failed-attempt count are left out, and the callbacks appear only as presence
    // flags.
    @Override
    public String toString() {
        return "InterceptResult{" +
            ", username=" + maybeUsername.getOrElse("anonymous") +
            ", type=" + type +
            ", message='" + message + '\'' +
            ", authMethod=" + authMethod +
            ", httpStatus=" + httpStatus.map(Response.Status::getStatusCode).map(String::valueOf).getOrElse("not set") +
            ", redirectTarget=" + redirectTarget.getOrElse("not set") +
            ", customFilterCallbackNotNull=" + (customFilterCallback != null) +
            ", writeResponseCallbackNotNull=" + (writeResponseCallback != null) +
            '}';
    }

    // Failed-attempt count, redirect target and both callbacks are ignored, so results differing
    // only in those compare equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InterceptResult)) return false;
        final InterceptResult that = (InterceptResult) o;
        return Objects.equals(getHttpStatus(), that.getHttpStatus()) &&
               Objects.equals(getMaybeUsername(), that.getMaybeUsername()) &&
               Objects.equals(getMaybePrincipal(), that.getMaybePrincipal()) &&
               getType() == that.getType() &&
               getMessage().equals(that.getMessage()) &&
               getAuthMethod() == that.getAuthMethod();
    }

    // Hashes only type, message and auth method, all of which equals also compares, so equal
    // objects always get equal hashes.
    @Override
    public int hashCode() {
        return Objects.hash(getType(), getMessage(), getAuthMethod());
    }

    // Mutable counterpart of InterceptResult whose only final field is the message. Each build
    // call snapshots the current field values into a new instance, so one builder can be reused
    // after further setter calls.
    public static class Builder {
        private Response.Status httpStatus;
        private String username;
        private Principal principal;
        private Integer failedLoginAttempts;
        private InterceptExitCondition type;
        private final String message;
        private AuthMethod authMethod;
        private String redirectTarget;
        private CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback;
        private CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback;

        /**
         * Only the message and the UNKNOWN auth method are set here; every other field stays null
         * until its setter runs.
         */
        public Builder(String message) {
            this.message = message;
            this.authMethod = AuthMethod.UNKNOWN;
        }

        public Builder setHttpStatus(Response.Status httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public Response.Status getHttpStatus() {
            return httpStatus;
        }

        public String getUsername() {
            return username;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Integer getFailedLoginAttempts() {
            return failedLoginAttempts;
        }

        public Builder setFailedLoginAttempts(Integer failedLoginAttempts) {
            this.failedLoginAttempts = failedLoginAttempts;
            return this;
        }

        public Principal getPrincipal() {
            return principal;
        }

        public Builder setPrincipal(Principal principal) {
            this.principal = principal;
            return this;
        }

        public String getRedirectTarget() {
            return redirectTarget;
        }

        public String getMessage() {
            return message;
        }

        public AuthMethod getAuthMethod() {
            return authMethod;
        }

        public Builder setAuthMethod(AuthMethod authMethod) {
            this.authMethod = authMethod;
            return this;
        }

        public InterceptExitCondition getType() {
            return type;
        }

        public Builder setType(InterceptExitCondition interceptType) {
            this.type = interceptType;
            return this;
        }

        public Builder setRedirectTarget(String redirectTarget) {
            this.redirectTarget = redirectTarget;
            return this;
        }

        public CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> getCustomFilterCallback() {
            return this.customFilterCallback;
        }

        public Builder setCustomFilterCallback(CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback) {
            this.customFilterCallback = customFilterCallback;
            return this;
        }

        public CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> getWriteResponseCallback() {
            return this.writeResponseCallback;
        }

        public Builder setWriteResponseCallback(CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback) {
            this.writeResponseCallback = writeResponseCallback;
            return this;
        }

        /**
         * No validation happens here: a builder that never had setType called yields a result with
         * a null type, which neither action method's type check matches.
         */
        public InterceptResult build() {
            return new InterceptResult(
                this.httpStatus,
                this.username,
                this.principal,
                this.failedLoginAttempts,
                this.type,
                this.message,
                this.authMethod,
                this.customFilterCallback,
                this.writeResponseCallback,
                this.redirectTarget
            );
        }
    }
}
