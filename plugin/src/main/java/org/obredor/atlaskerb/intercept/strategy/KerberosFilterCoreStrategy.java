/*
 * Decides per request whether to attempt SPNEGO Kerberos login and, if so, runs it and maps its
 * outcomes to an InterceptResult for the request filter. apply first runs shouldDoKerberos, an
 * ordered chain of configuration, session, user-agent, IP and URL checks, and only when that
 * passes does performKerberosAuthentication read the Authorization header. Without a Negotiate
 * token it asks the client for one with a 401 challenge; with one it decodes and negotiates the
 * ticket, then looks up the account and checks active state, required groups, login permission and
 * the per-user Kerberos permission setting. Failures are recorded through the failure listener,
 * the audit log and the statistics counters. A required-group failure stores a session timestamp
 * that makes shouldDoKerberos skip Kerberos for that session for thirty minutes.
 */
package org.obredor.atlaskerb.intercept.strategy;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.LoginAttempt;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.intercept.filter.RequestInterceptor;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.evletor.serberuhs.DecodedKerberosToken;
import org.evletor.serberuhs.SpNego;
import org.evletor.serberuhs.SpNegoResult;
import org.evletor.serberuhs.exceptions.NoKerberosMechException;
import org.evletor.serberuhs.exceptions.NtlmTokenException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves as a core for transparent Kerberos (SPNEGO) authentication.
 *
 */
public class KerberosFilterCoreStrategy implements InterceptAuthStrategy {
    /**
     * Messages are logged under the RequestInterceptor logger name rather than this class, so the
     * level set for that logger controls the output here.
     */
    private static final Logger log = LoggerFactory.getLogger(RequestInterceptor.class);
    /**
     * Supplies configuration, token decoding, the Kerberos subject, client IP lookup and the
     * statistics counters used throughout the class.
     */
    private final KerbConfManager kerbConfManager;
    /**
     * Receives LoginAttempt records describing failed or refused attempts, together with the
     * request URI.
     */
    private final FailureListener failureListener;
    /**
     * Audit log of rejected logins; the first argument is the principal name, or null when no user
     * could be identified from the token.
     */
    private final AuditLogFacade auditLogFacade;
    /**
     * Host application bridge used for authentication events, group and login-permission checks,
     * REST path detection and user directory updates.
     */
    private final HostApp hostApp;

    private final UserLookupService userLookupService;

    /**
     * The configuration manager, user lookup and host application all come from the shared
     * dependency bucket; only the failure listener and audit log are passed in directly.
     */
    public KerberosFilterCoreStrategy(FailureListener failureListener, AuditLogFacade auditLogFacade, RequireAdminServletDependencyBucket facadeBucket) {
        this.kerbConfManager = facadeBucket.getKerbConfManager();
        this.failureListener = failureListener;
        this.auditLogFacade = auditLogFacade;
        this.userLookupService = facadeBucket.getUserLookupService();
        this.hostApp = facadeBucket.getHostApp();
    }

    @Override
    public InterceptResult apply(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // When Kerberos is skipped nothing is written to the response, and the caller moves on to
        // the next step with the request.
        if (shouldDoKerberos(req, res)) {
            return performKerberosAuthentication(req, res);
        }

        return InterceptResult.continueNext();
    }

    /**
     * <p>Performs Kerberos login.</p>
     * <p>Returns the exit condition for the filter chain: LOGIN_SUCCESS when the user was authenticated,
     * otherwise DISPATCH_TO_LOGIN or PASS_DOWN_FILTER_CHAIN.</p>
     */
    public InterceptResult performKerberosAuthentication(HttpServletRequestFacade req, HttpServletResponseFacade res)  {
        // The prefix check is case-sensitive and needs the trailing space, so a missing header, a
        // bare scheme or a lowercase scheme falls through to the challenge at the end of this
        // method.
        String atz = req.getHeader("Authorization");
        if (atz != null && atz.startsWith("Negotiate ")) {
            // A new SpNego per request holds the negotiation result, the authorized principal and
            // any exception, all read after negotiate returns, so one instance must not serve two
            // requests.
            SpNego spNego = new SpNego();
            log.info("Performing login with modern Kerberos implementation.");

            DecodedKerberosToken decodedKerberosToken;
            try {
                // Decoding failures are told apart by exception type: wrapped NTLM, bare NTLM and
                // non-Kerberos mechanisms each get their own statistic and message, and anything
                // else counts as a decoding failure logged at error level with the stack trace.
                decodedKerberosToken = this.kerbConfManager.decodeKerberosToken(req);
            } catch (Exception e) {
                if(e instanceof NtlmTokenException) {
                    kerbConfManager.getStats().wrongTokenNtlm();
                    log.info("Negotiate token is an NTLM token from client " + kerbConfManager.getRemoteIpAddress(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent SPNego token with wrapped NTLM token.", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                } else if(e instanceof SpNego.DirectNtlmTokenException) {
                    kerbConfManager.getStats().wrongTokenNtlm();
                    log.info("Client sent an NTLM token from client " + kerbConfManager.getRemoteIpAddress(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent an NTLM token instead of Kerberos/SPNEGO", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                } else if(e instanceof NoKerberosMechException) {
                    kerbConfManager.getStats().wrongTokenNotKerberos();
                    log.info("Negotiate token does not have any Kerberos tokens from client " + kerbConfManager.getRemoteIpAddress(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent an SPNEGO token wrapping a non-Kerberos token", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                } else {
                    failureListener.failed(LoginAttempt.attempt("Failed to parse the client token", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                    kerbConfManager.getStats().failedDecodingToken();
                    log.error("Exception decoding SPNEGO token from client " + kerbConfManager.getRemoteIpAddress(req), e);
                }

                log.debug("shouldDoKerberos() -> dispatchToLogin");
                // Every decoding failure ends here: the 401 status is set inside the response
                // callback rather than immediately, and the caller then dispatches to the login
                // page as a fallback.
                return InterceptResult.of("Failed kerberos. Dispatch to login for fallback")
                        .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                        .setWriteResponseCallback((request, response) -> {
                            response.setStatus(401);
                            return null;
                        })
                        .build();
            }

            byte[] serverToken;
            try {
                // The subject is chosen from the decoded token, so decoding must succeed first;
                // negotiate may also return a server token, which is sent back only on the
                // all-users success path below.
                Subject subject = kerbConfManager.getSubject(decodedKerberosToken);
                serverToken = spNego.negotiate(subject, req, res);
            } catch (Throwable e) {
                log.error("Unexpected error negotiating SPNEGO token ", e);
                auditLogFacade.loginFailed(null, "Kerberos", "Unexpected error negotiating SPNEGO token.");

                return InterceptResult.of("Unexpected error negotiating SPNEGO token")
                        .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                        .build();
            }

            // Only AUTHORIZED goes on to the account checks; every other result falls to the
            // shared 401 and login dispatch after the result chain below.
            if (spNego.getResult() == SpNegoResult.AUTHORIZED) {
                // Maps the Kerberos principal name to an application account; when none is found
                // the name is stored as usernameAnonymousUser on the request so later handling can
                // use it.
                PrincipalEntry principalEntry = userLookupService.lookupUserForKerberos(spNego.getAuthorizedPrincipal(), true);
                if(!principalEntry.getPrincipal().isPresent()) {
                    failureListener.failed(LoginAttempt.attempt("User account not found", kerbConfManager.getRemoteIpAddress(req)).token(atz).user(spNego.getAuthorizedPrincipal()), req.getRequestURI());
                    kerbConfManager.getStats().missingUser();
                    log.debug("Kerberos ticket OK -> User account not found");
                    auditLogFacade.loginFailed(spNego.getAuthorizedPrincipal(), "Kerberos", "User account not found.");
                    req.setAttribute("usernameAnonymousUser", spNego.getAuthorizedPrincipal());
                    return InterceptResult.of("Kerberos ticket OK -> User account not found")
                            .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                            .build();
                }

                Principal principal = principalEntry.getPrincipal().get();
                // The authenticated event is published as soon as an account is found, before the
                // active, group and permission checks that follow, so it is also published for
                // logins those checks then refuse.
                this.hostApp.publishUserAuthenticatedEvent(principal, req, res);

                // An inactive account is refused only when reactivation is switched off or fails;
                // after a successful reactivation the remaining checks still run.
                if(principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                    // Try to re-enable the user, if enabled in configuration
                    if(!tryReactivateUser(principal.getName())) {
                        failureListener.failed(LoginAttempt.attempt("User account is not active", kerbConfManager.getRemoteIpAddress(req)).token(atz).user(principal.getName()), req.getRequestURI());
                        kerbConfManager.getStats().lacksPermission();
                        log.debug("Kerberos ticket OK -> User account not active");
                        auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account not active.");

                        return InterceptResult.of("Kerberos ticket OK -> User account not active")
                                .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                                .build();
                    }
                }

                // Besides recording the failure, this branch may start the session lockout, and it
                // sets usernameAnonymousUser inside the response callback instead of on the
                // request right away.
                if (!this.hostApp.isUserInRequiredGroups(principal.getName())) {
                    failureListener.failed(LoginAttempt.attempt("User account lacks required group(s) " + StringUtils.join(kerbConfManager.getRequiredGroups(), ","), kerbConfManager.getRemoteIpAddress(req)).token(atz).user(principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksRequiredGroup();

                    // Set lockout timestamp, but not if we're reporting the username anyway.
                    if (!kerbConfManager.isUserdetailsInCommentsEnabled()) {
                        // Creates a session if needed and stamps it, so shouldDoKerberos skips
                        // Kerberos for this session for the next thirty minutes.
                        refreshKerberosLockout(req);
                    }
                    log.debug("Kerberos ticket OK -> User account lacks required group(s)");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account lacks required group(s).");

                    return InterceptResult.of("Kerberos ticket OK -> User account lacks required group(s)")
                            .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                            .setWriteResponseCallback((request, response) -> {
                                request.setAttribute("usernameAnonymousUser", principal.getName());
                                return null;
                            })
                            .build();
                }

                // The canLogin permission is checked only when the host application says this
                // request requires it.
                if (this.hostApp.shouldRequireCanLogin(req) && !this.hostApp.canLogin(principal, req)) {
                    failureListener.failed(LoginAttempt.attempt("User account lacks login permission", kerbConfManager.getRemoteIpAddress(req)).token(atz).user(principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksPermission();
                    log.debug("Kerberos ticket OK -> User account lacks canUse/canLogin");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account lacks canUse/canLogin.");

                    req.setAttribute("usernameAnonymousUser", principal.getName());
                    return InterceptResult.of("Kerberos ticket OK -> User account lacks canUse/canLogin")
                            .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                            .build();
                }

                // User accepted
                if(this.kerbConfManager.getKerberosUserPermission() == KerbConfManager.KerberosUserPermissionType.ENABLE_ALL_USERS) {
                    // A non-empty server token is returned Base64-encoded in a Negotiate header so
                    // the client can complete mutual authentication; a null or empty token adds no
                    // header.
                    if (serverToken != null && serverToken.length > 0) {
                        res.setHeader("WWW-Authenticate", String.format("Negotiate %s", Base64.getEncoder().encodeToString(serverToken)));
                    }

                    return InterceptResult.of("Kerberos succeeded.")
                            .setType(InterceptExitCondition.LOGIN_SUCCESS)
                            .setPrincipal(principal)
                            .setAuthMethod(AuthMethod.KERBEROS)
                            .build();
                } else {
                    // With ENABLE_SOME_USERS the account must pass the directory and
                    // allow/disallow group check; any other permission type skips this block and
                    // fails at the final return.
                    if(this.kerbConfManager.getKerberosUserPermission() == KerbConfManager.KerberosUserPermissionType.ENABLE_SOME_USERS) {
                        List<Directory> dirsAllowing = new ArrayList<>();
                        try {
                            // A failed directory search is logged as a warning and leaves the list
                            // empty, so the check below runs with no allowed directories.
                            dirsAllowing = userLookupService.getDirectoriesAllowingKerberosLogin();
                        } catch (RuntimeException e) {
                            log.warn("Not able to search for directories: " + e.getMessage());
                        }

                        if (userLookupService.isUserInAllowedDirectoryOrGroup(dirsAllowing, this.hostApp, this.kerbConfManager.getAllowKerberosLoginGroups(), this.kerbConfManager.getDisallowKerberosLoginGroups(), principal.getName(), AuthMethod.KERBEROS)) {
                            return InterceptResult.of("Successful Kerberos auth")
                                    .setType(InterceptExitCondition.LOGIN_SUCCESS)
                                    .setPrincipal(principal)
                                    .setAuthMethod(AuthMethod.KERBEROS)
                                    .build();
                        }else{
                            return getInterceptExitConditionForFailedKerberosAuthentication(req);
                        }
                    }
                }

                // Reached when the permission type is neither of the two handled above.
                return getInterceptExitConditionForFailedKerberosAuthentication(req);
            } else if (spNego.getResult() == SpNegoResult.AUTHORIZATION_FAILED) {
                // Each of these results is recorded with its own message and statistic; a result
                // not listed here gets no record but still ends in the 401 below.
                failureListener.failed(LoginAttempt.attempt("Failed to validate client token", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(spNego.getException()), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Failed to validate client token.");
                kerbConfManager.getStats().authFailed();
            } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_BASIC) {
                failureListener.failed(LoginAttempt.attempt("Client sent a Basic token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Client sent a Basic token.");
                kerbConfManager.getStats().wrongTokenBasic();
            } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NTLM) {
                failureListener.failed(LoginAttempt.attempt("Client sent an NTLM token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Client sent an NTLM token.");
                kerbConfManager.getStats().wrongTokenNtlm();
            } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NOT_NEGOTIATE) {
                failureListener.failed(LoginAttempt.attempt("Client sent a non-Negotiate token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Client sent a non-Negotiate token.");
                kerbConfManager.getStats().wrongTokenNotNegotiate();
            } else if (spNego.getResult() == SpNegoResult.FAILED_PARSING_TOKEN) {
                failureListener.failed(LoginAttempt.attempt("Failed parsing token",kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Failed parsing token.");
                kerbConfManager.getStats().failedParsingToken();
            }

            // Unlike the decoding-failure path, the 401 is set on the response immediately, before
            // the result is returned.
            res.setStatus(401);
            log.debug("Kerberos ticket INVALID -> dispatchToLogin fallback");

            return InterceptResult.of("Kerberos ticket INVALID -> distpatch to login fallback")
                    .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                    .build();
        }

        // No Negotiate header yet: this counts as an attempt, and the callback answers 401 with
        // WWW-Authenticate: Negotiate so a capable client retries with a Kerberos token.
        kerbConfManager.getStats().attempt();

        return InterceptResult.of("Sending WWW-authenticate for Kerberos")
                .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                .setWriteResponseCallback((request, response) -> {
                    // The address, forwarding header and user agent logged here come from the
                    // original request captured by the lambda, not from the callback's request
                    // argument.
                    log.debug("Sending WWW-Authenticate header to IP: " + req.getRemoteAddr() + ", X-forwarded-for: " + req.getHeader("x-forwarded-for") + ", UserAgent: " + req.getHeader("User-Agent"));
                    response.setStatus(401);
                    response.setHeader("WWW-Authenticate", "Negotiate");
                    return null;
                })
                .build();
    }

    /**
     * Returns true only when the reactivate-on-login option is on, the user's directory exists and
     * is writable, the user is found, and the update succeeds; an exception from the update is
     * logged and gives false.
     */
    private boolean tryReactivateUser(String username) {
        if(!kerbConfManager.isReactivateUserOnLogin()) {
            return false;
        }

        Directory directory = hostApp.getDirectoryForUser(username);
        if(directory == null || !this.hostApp.isWritableDirectory(directory))
            return false;

        User user = this.hostApp.getCrowdService().getUser(username);
        if(user == null)
            return false;

        try {
            // Calling updateUser with active=true re-enables the user
            this.hostApp.updateUser(directory, user.getName(), user.getDisplayName(), user.getEmailAddress(), true);
            log.info("Re-enabled deactivated user account {} during Kerberos login", username);
            return true;
        }
        catch (Exception e) {
            log.warn("Failed to re-enable user account {} during Kerberos login", username, e);
            return false;
        }
    }

    /**
     * Chooses the exit for a valid ticket whose user is not allowed Kerberos login, keyed on
     * whether the request's internal path is a REST API path.
     */
    private InterceptResult getInterceptExitConditionForFailedKerberosAuthentication(HttpServletRequestFacade req) {
        // We cannot redirect 401s for REST-API-requests to the login-page
        if (hostApp.isRestApi(HttpUrlUtils.getInternalPath(req))) {
            // REST APIs should not go to login page
            return InterceptResult.of("Passing down filter chain")
                    .setType(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN)
                    .build();
        } else {
            // Pass request along for login
            return InterceptResult.of("Dispatch to login fallback")
                    .setType(InterceptExitCondition.DISPATCH_TO_LOGIN)
                    .build();
        }
    }

    /**
     * Determine if we should do Kerberos or not
     */
    public boolean shouldDoKerberos(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // Checks run in order and the first match wins; the session attribute keeps Kerberos off
        // for the whole session, while the nokerberos query parameter affects only the request
        // carrying it.
        if (req.getSessionKsso().getAttribute("nokerberosSession") != null || HttpUrlUtils.querystringHas("nokerberos", req)) {
            log.debug("nokerberosSession url parameter is set. Skipping Kerberos");
            // Kerberos explicitly disabled
            return false;
        } else if (this.hostApp.shouldAvoidKerberosDueToLogout(req)) {
            log.debug("User is trying to log out. Skipping Kerberos...");
            // Kerberos counts as disabled only when the global switch is off and no directory or
            // allow/disallow group list enables it, so per-directory or group settings keep it on
            // even with the switch off.
            return false;
        } else if (!kerbConfManager.isKerberosEnabled() && userLookupService.getDirectoriesAllowingKerberosLogin().isEmpty() && kerbConfManager.getAllowKerberosLoginGroups().isEmpty() && kerbConfManager.getDisallowKerberosLoginGroups().isEmpty()) {
            // Kerberos globally disabled
            log.debug("Kerberos disabled. Skipping Kerberos...");
            return false;
        } else if (!kerbConfManager.isKeytabConfigured()) {
            // Keytab not configured yet, so can't do Kerberos
            log.debug("Keytab is not configured. Skipping Kerberos");
            return false;
        } else if (!kerbConfManager.isUserAgentEnabled(req.getHeader("User-agent"))) {
            // Not enabled for user-agent
            log.debug("User agent not enabled to perform Kerberos. Skipping Kerberos...");
            return false;
        } else {
            String internalPathOfReq = HttpUrlUtils.getInternalPath(req);
            String remoteIpAddress = kerbConfManager.getRemoteIpAddress(req);
            // REST and non-REST requests use separate switches and IP filters: a REST request
            // needs REST Kerberos auth enabled and an address passing the REST filter, any other
            // request must pass the global filter.
            boolean isRestApi = this.hostApp.isRestApi(internalPathOfReq);
            IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
            if (isRestApi && !kerbConfManager.isKerberosRestAuthEnabled()) {
                // REST API, but REST Kerberos auth is disabled for REST APIs
                log.debug("REST request without Kerberos for REST enabled. Skipping Kerberos");
                return false;
            } else if (!isRestApi && !ipRestrictionConfig.getGlobalIpFilter().isRemoteAddressEnabled(remoteIpAddress)) {
                // Not REST API, but IP address is not authorized for Kerberos
                log.debug("Non-rest request where the remote address is not enabled for Kerberos. Skipping Kerberos");
                return false;
            } else if (isRestApi && !ipRestrictionConfig.getRestIpFilter().isRemoteAddressEnabled(remoteIpAddress)) {
                // REST api and rest IP address is not authorized for Kerberos
                log.debug("Rest request where the remote address is not enabled for Kerberos. Skipping Kerberos");
                return false;
            } else if (this.hostApp.shouldLoginManually(req, res)) {
                log.debug("User is trying to log off. Skipping kerberos...");
                return false;
            } else if (!this.hostApp.shouldDoKerberosForURL(req)) {
                log.debug("User should not authenticate with Kerberos for this URL {}. Skipping kerberos...", req.getRequestURI());
                return false;
            } else {
                // Without a session there can be no lockout timestamp, so the lockout check is
                // skipped.
                HttpSessionFacade session = req.getSessionKsso(false);
                if (session != null) {
                    Long lockoutTime = (Long) session.getAttribute("lockout_timestamp");
                    // A missing timestamp maps to Long.MAX_VALUE, which never falls under the
                    // limit. System.nanoTime values only mean something as differences within one
                    // JVM, which is why the stored stamp is subtracted from a fresh nanoTime
                    // reading.
                    long secondsSinceLockout = lockoutTime == null ? Long.MAX_VALUE : TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - lockoutTime);
                    // 30*60 is 1800 seconds; for example a stamp 600 seconds old gives 600 < 1800
                    // and Kerberos is skipped, while one 1800 seconds old lets Kerberos run again.
                    if (secondsSinceLockout < 30*60) {
                        if (log.isDebugEnabled()) {
                            log.debug("Not initiating SPNEGO/WWW-Authenticate for request to '{}': Previous lockout {} seconds ago.",
                                    req.getRequestURI(), secondsSinceLockout);
                        }
                        // Each request skipped during the lockout is recorded as a failure and
                        // counted, so continued browsing produces repeated entries.
                        failureListener.failed(LoginAttempt.attempt("Client session in temporary Kerberos lockout (user missing required group(s))", kerbConfManager.getRemoteIpAddress(req)), req.getRequestURI());
                        kerbConfManager.getStats().kerberosLockout();
                        return false;
                    }
                }

                // We can only do Kerberos here :)
                log.debug("shouldDoKerberos -> true");
                return true;
            }
        }
    }

    /**
     * Stores the current nanoTime under lockout_timestamp, replacing any earlier stamp, so the
     * thirty-minute window restarts from this failure.
     */
    private void refreshKerberosLockout(HttpServletRequestFacade req) {
        req.getSession(true).setAttribute("lockout_timestamp", System.nanoTime());
    }
}
