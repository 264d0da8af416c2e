/*
 * Carries the outcome of one intercept step: the exit condition, a log message, the auth method
 * and an optional HTTP status, username, principal, failed-attempt count and redirect target. All
 * fields are final, and instances are made either through the nested Builder (directly or via of,
 * success, passDownFilterChain and continueNext) or through the two short constructors that leave
 * every optional part empty. Two optional callbacks can replace the defaults:
 * writeRequestAndResponse runs the write callback or else sets the failure status, and doFilter
 * runs the custom filter callback or else passes the request down the chain. Both methods report
 * errors as a Try instead of throwing.
 */
package org.obredor.atlaskerb.intercept.model;

import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.CheckedFunction2;
import io.vavr.CheckedFunction3;
import io.vavr.control.Option;
import io.vavr.control.Try;

import jakarta.ws.rs.core.Response.Status;

import java.security.Principal;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class InterceptResult
{
    /**
     * Optional parts are held as vavr Options built with Option.of, so a null input becomes none
     * rather than a null field.
     */
    private final Option<Status> httpStatus;
    private final Option<String> maybeUsername;
    private final Option<Principal> maybePrincipal;
    private final Option<Integer> failedLoginAttempts;
    /**
     * Picks the default handling in writeRequestAndResponse, where only LOGIN_FAILED leads to a
     * status being written.
     */
    private final InterceptExitCondition type;
    private final String message;
    private final AuthMethod authMethod;
    /**
     * Both callbacks stay null when unset; the null checks in writeRequestAndResponse and doFilter
     * rely on that to fall back to default handling.
     */
    private final CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback;
    private final CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback;
    /**
     * Only stored and exposed; neither writeRequestAndResponse nor doFilter issues a redirect from
     * it.
     */
    private final Option<String> redirectTarget;

    /**
     * Full constructor, reached only through Builder.build.
     */
    private InterceptResult(Status httpStatus, String username, Principal principal, Integer failedLoginAttempts,
                           InterceptExitCondition type, String message, AuthMethod authMethod,
                           CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback,
                           CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback, String target)
    {
        this.httpStatus = Option.of(httpStatus);
        // Blank names are dropped: null, "" or "  " all give none, and toString then prints
        // anonymous.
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

    /**
     * Convenience constructor to require less input
     *  @param type InterceptType
     * @param message Written to the logs. Message describes why the request was terminated, not how the AuthMethod (Filter) handled it
     */
    public InterceptResult(InterceptExitCondition type, String message, AuthMethod authMethod)
    {
        // Leaves status, username, principal, attempts and redirect empty and both callbacks null,
        // so this result gets the default write and filter behaviour.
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

    /**
     * Convenience constructor to require less input
     *  @param type InterceptType
     * @param message Written to the logs. Message describes why the request was terminated, not how the AuthMethod (Filter) handled it
     */
    public InterceptResult(InterceptExitCondition type, String message)
    {
        this.redirectTarget = Option.none();
        this.httpStatus = Option.none();
        this.maybeUsername = Option.none();
        this.maybePrincipal = Option.none();
        this.failedLoginAttempts = Option.none();
        this.type = type;
        this.message = message;
        // Same as the constructor above, with the auth method fixed to UNKNOWN.
        this.authMethod = AuthMethod.UNKNOWN;
        this.customFilterCallback = null;
        this.writeResponseCallback = null;
    }

    public Option<Status> getHttpStatus()
    {
        return httpStatus;
    }

    public Option<String> getMaybeUsername()
    {
        return maybeUsername;
    }

    public Option<Principal> getMaybePrincipal()
    {
        return maybePrincipal;
    }

    public Option<Integer> getMaybeFailedLoginAttempts()
    {
        return failedLoginAttempts;
    }

    public InterceptExitCondition getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }

    public AuthMethod getAuthMethod()
    {
        return authMethod;
    }

    public Option<String> getMaybeRedirectTarget()
    {
        return redirectTarget;
    }

    /**
     * A write callback wins for any exit condition; otherwise only LOGIN_FAILED acts, setting the
     * stored status if present, e.g. LOGIN_FAILED with UNAUTHORIZED sets 401, while LOGIN_FAILED
     * without a status writes nothing. Exceptions from the callback or setStatus come back as a
     * failed Try.
     */
    public Try<Void> writeRequestAndResponse(HttpServletRequestFacade request, HttpServletResponseFacade response)
    {
        if (this.writeResponseCallback != null) {
            return Try.of(() -> writeResponseCallback.apply(request, response));
        }
        else if (this.type == InterceptExitCondition.LOGIN_FAILED) {
            return Try.run(() -> httpStatus.peek(status -> {
                response.setStatus(status.getStatusCode());
            }));
        }
        // Any other exit condition without a callback leaves the response untouched.
        return Try.success(null);
    }

    /**
     * When a custom callback is set it runs instead of the chain, so that callback decides whether
     * the chain runs at all; errors are captured in the returned Try.
     */
    public Try<Void> doFilter(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
    {
        if (this.customFilterCallback != null) {
            return Try.of(() -> customFilterCallback.apply(req, resp, chain));
        } else {
            // Default path: hands the same request and response on unchanged.
            return Try.run(() -> chain.doFilterKsso(req, resp));
        }
    }

    public static Builder of(String message)
    {
        return new Builder(message);
    }

    /**
     * Returns the Builder unbuilt so callers can add a username, principal or auth method before
     * build.
     */
    public static Builder success(String message)
    {
        return InterceptResult.of(message).setType(InterceptExitCondition.LOGIN_SUCCESS);
    }

    public static InterceptResult passDownFilterChain()
    {
        return InterceptResult.of("Pass down filter chain").setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN).build();
    }

    /**
     * The two continueNext variants differ only in the message; both leave the auth method
     * UNKNOWN.
     */
    public static InterceptResult continueNext()
    {
        return new Builder("Passing to next intercept check").setType(InterceptExitCondition.NEXT_INTERCEPT).build();
    }

    public static InterceptResult continueNext(String message)
    {
        return new Builder(message).setType(InterceptExitCondition.NEXT_INTERCEPT).build();
    }

    @Override
    public String toString()
    {
        // Callbacks appear only as presence flags; a missing status or redirect target prints as
        // not set.
        return "InterceptResult{" +
                ", username=" + maybeUsername.getOrElse("anonymous") +
                ", type=" + type +
                ", message='" + message + '\'' +
                ", authMethod=" + authMethod +
                ", httpStatus=" + httpStatus.map(Status::getStatusCode).map(String::valueOf).getOrElse("not set") +
                ", redirectTarget=" + redirectTarget.getOrElse("not set") +
                ", customFilterCallbackNotNull=" + (customFilterCallback != null) +
                ", writeResponseCallbackNotNull=" + (writeResponseCallback != null) +
                '}';
    }

    /**
     * Compares status, username, principal, exit condition, message and auth method;
     * failed-attempt count, redirect target and callbacks are ignored, so results differing only
     * there compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof InterceptResult)) return false;
        InterceptResult that = (InterceptResult) o;
        return Objects.equals(getHttpStatus(), that.getHttpStatus()) &&
                Objects.equals(getMaybeUsername(), that.getMaybeUsername()) &&
                Objects.equals(getMaybePrincipal(), that.getMaybePrincipal()) &&
                getType() == that.getType() &&
                getMessage().equals(that.getMessage()) &&
                getAuthMethod() == that.getAuthMethod();
    }

    /**
     * Hashes a subset of the fields used by equals, so equal results always hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(getType(), getMessage(), getAuthMethod());
    }

    /**
     * Mutable builder: the message is fixed at construction, the auth method starts as UNKNOWN and
     * everything else, including the exit condition, starts null; setters return this for
     * chaining.
     */
    public static class Builder
    {
        private Status httpStatus;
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
         * The message is the only required input and cannot change after this.
         */
        public Builder(String message)
        {
            this.message = message;
            this.authMethod = AuthMethod.UNKNOWN;
        }

        public Builder setHttpStatus(Status httpStatus)
        {
            this.httpStatus = httpStatus;
            return this;
        }

        public Status getHttpStatus()
        {
            return httpStatus;
        }

        public String getUsername()
        {
            return username;
        }

        public Builder setUsername(String username)
        {
            this.username = username;
            return this;
        }

        public Integer getFailedLoginAttempts()
        {
            return failedLoginAttempts;
        }

        public Builder setFailedLoginAttempts(Integer failedLoginAttempts)
        {
            this.failedLoginAttempts = failedLoginAttempts;
            return this;
        }

        public Principal getPrincipal()
        {
            return principal;
        }

        public Builder setPrincipal(Principal principal)
        {
            this.principal = principal;
            return this;
        }

        public String getRedirectTarget()
        {
            return redirectTarget;
        }

        public String getMessage()
        {
            return message;
        }

        public AuthMethod getAuthMethod()
        {
            return authMethod;
        }

        public Builder setAuthMethod(AuthMethod authMethod)
        {
            this.authMethod = authMethod;
            return this;
        }

        public InterceptExitCondition getType()
        {
            return type;
        }

        public Builder setType(InterceptExitCondition interceptType)
        {
            this.type = interceptType;
            return this;
        }

        public Builder setRedirectTarget(String redirectTarget)
        {
            this.redirectTarget = redirectTarget;
            return this;
        }

        public CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> getCustomFilterCallback()
        {
            return customFilterCallback;
        }

        public Builder setCustomFilterCallback(CheckedFunction3<HttpServletRequestFacade, HttpServletResponseFacade, FilterChainFacade, Void> customFilterCallback)
        {
            this.customFilterCallback = customFilterCallback;
            return this;
        }

        public CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> getWriteResponseCallback()
        {
            return writeResponseCallback;
        }

        public Builder setWriteResponseCallback(CheckedFunction2<HttpServletRequestFacade, HttpServletResponseFacade, Void> writeResponseCallback)
        {
            this.writeResponseCallback = writeResponseCallback;
            return this;
        }

        /**
         * Performs no validation: an unset exit condition reaches the result as null, null
         * optional fields become none, and the constructor drops a blank username.
         */
        public InterceptResult build()
        {
            return new InterceptResult(httpStatus, username, principal, failedLoginAttempts, type, message, authMethod, customFilterCallback, writeResponseCallback, redirectTarget);
        }
    }
}
