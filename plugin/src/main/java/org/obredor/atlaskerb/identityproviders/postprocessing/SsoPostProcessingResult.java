/*
 * Carries the outcome of SSO post-processing: an exit condition, an optional message, the auth
 * method, a JIT side effect, a target URL and an optional username override, together with the
 * evaluation result and IdP configuration. The of factories start a Builder, either fresh from an
 * evaluation result or as a copy of an existing result. The chaining methods then, sideEffect and
 * require let a pipeline run steps only while the exit condition is CONTINUE_PROCESSING and turn a
 * failed check into LOGIN_FAILED. onLoginFailure and onLoginSuccess react to the final condition.
 * Copies share one evaluation result object, and setPrincipalEntry mutates that shared object.
 */
package org.obredor.atlaskerb.identityproviders.postprocessing;

import io.vavr.control.Option;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;

public class SsoPostProcessingResult {

    /**
     * CONTINUE_PROCESSING is the only value on which then and sideEffect run their step. SSO_LOGIN
     * and ANONYMOUS_BROWSING both count as success for onLoginSuccess.
     */
    public enum ExitCondition {
        SSO_LOGIN,
        ANONYMOUS_BROWSING,
        LOGIN_FAILED,
        CONTINUE_PROCESSING
    }

    public enum SsoJitSideEffect {
        CREATE_USER,
        UPDATE_USER,
        NONE
    }


    private final FederatedIdentityResponseEvaluationResult evaluationResult;
    private final IdpConfiguration idpConfiguration;
    private final ExitCondition exitCondition;
    private final String message;
    private final AuthMethod authMethod;
    private final SsoJitSideEffect jitSideEffect;
    private final String targetUrl;
    /**
     * Not final because build and of assign it after construction; none here makes
     * getMaybeUsername fall back to the evaluation result.
     */
    private Option<String> maybeUsername = Option.none();


    SsoPostProcessingResult continueProcessing(SsoPostProcessingResult processingResult){
        return processingResult;
    }

    /**
     * The auth method comes from the evaluation result's runtime type: SAML results get SAML and
     * OIDC results get OIDC, while any other subtype keeps the UNKNOWN default. The exit condition
     * starts as CONTINUE_PROCESSING.
     */
    public static Builder of(@NonNull FederatedIdentityResponseEvaluationResult evaluationResult, @NonNull IdpConfiguration idpConfiguration){
        var builder = new Builder(evaluationResult, idpConfiguration);
        if (evaluationResult instanceof SAMLResponseEvaluationResult) {
            return builder.setAuthMethod(AuthMethod.SAML);
        }
        if (evaluationResult instanceof OidcResponseEvaluationResult) {
            return builder.setAuthMethod(AuthMethod.OIDC);
        }
        return builder;
    }

    public static Builder of(@NonNull SsoPostProcessingResult postProcessingResult){
        // The seven-argument constructor resets the username to none, so the override is copied
        // separately below; the evaluation result is passed by reference, not duplicated.
        var builder = new Builder(postProcessingResult.getMessage(),
                            postProcessingResult.getAuthMethod(),
                            postProcessingResult.getExitCondition(),
                            postProcessingResult.getEvaluationResult(),
                            postProcessingResult.getIdpConfiguration(),
                            postProcessingResult.getJitSideEffect(),
                            postProcessingResult.getTargetUrl());
        builder.maybeUsername = postProcessingResult.maybeUsername;
        return builder;
    }

    /**
     * Returns this same instance, so the consumer can only affect later steps by mutating objects
     * it reaches, such as the shared evaluation result.
     */
    public SsoPostProcessingResult sideEffect(Consumer<SsoPostProcessingResult> consumer){
        if (this.getExitCondition() == ExitCondition.CONTINUE_PROCESSING){
            consumer.accept(this);
        }
        return this;
    }

    public SsoPostProcessingResult onLoginFailure(Consumer<SsoPostProcessingResult> consumer){
        if (this.getExitCondition() == ExitCondition.LOGIN_FAILED){
            consumer.accept(this);
        }
        return this;
    }

    public SsoPostProcessingResult onLoginSuccess(Consumer<SsoPostProcessingResult> consumer){
        if (this.getExitCondition() == ExitCondition.SSO_LOGIN || this.getExitCondition() == ExitCondition.ANONYMOUS_BROWSING){
            consumer.accept(this);
        }
        return this;
    }


    /**
     * The predicate is tested whatever the current exit condition is. On false it returns a copy
     * marked LOGIN_FAILED that keeps every other field, so even an SSO_LOGIN result that fails the
     * check becomes a failure.
     */
    public SsoPostProcessingResult require(Predicate<SsoPostProcessingResult> predicate){
        if (predicate.test(this)){
            return this;
        }
        return SsoPostProcessingResult.of(this).setExitCondition(ExitCondition.LOGIN_FAILED).build();
    }

    /**
     * The mapper's return value is rebuilt into a fresh instance through of and build; a null
     * return would throw when of reads its getters. Once any step sets another exit condition,
     * later then calls pass the result through untouched.
     */
    public SsoPostProcessingResult then(Function<SsoPostProcessingResult, SsoPostProcessingResult> mapper){
        if (this.getExitCondition() == ExitCondition.CONTINUE_PROCESSING){
            return SsoPostProcessingResult.of(mapper.apply(this)).build();
        }
        return this;
    }

    private SsoPostProcessingResult(String message, AuthMethod authMethod, ExitCondition exitCondition, FederatedIdentityResponseEvaluationResult evaluationResult, IdpConfiguration idpConfiguration, SsoJitSideEffect jitSideEffects, String targetUrl) {
        this.message = message;
        this.authMethod = authMethod;
        this.exitCondition = exitCondition;
        this.evaluationResult = evaluationResult;
        this.idpConfiguration = idpConfiguration;
        this.jitSideEffect = jitSideEffects;
        this.targetUrl = targetUrl;
    }

    public FederatedIdentityResponseEvaluationResult getEvaluationResult() {
        return evaluationResult;
    }

    public IdpConfiguration getIdpConfiguration() {
        return idpConfiguration;
    }

    /**
     * A username set on the builder comes first. Otherwise empty when there is no evaluation
     * result or it found no username. flatMap(Option::of) turns a null username into none.
     */
    public Option<String> getMaybeUsername(){
        return maybeUsername.orElse(() -> Option.of(evaluationResult)
                .map(FederatedIdentityResponseEvaluationResult::getFoundUsername)
                .flatMap(Option::of));
    }

    public Option<PrincipalEntry> getMaybePrincipalEntry() {
        // Read from the evaluation result on every call, so an entry set through setPrincipalEntry
        // on any builder sharing that object shows up here; none when either the result or its
        // entry is null.
        return Option.of(evaluationResult).flatMap(res -> Option.of(res.getResolvedPrincipalEntry()));
    }

    public ExitCondition getExitCondition() {
        return exitCondition;
    }

    public String getMessage() {
        return message;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public SsoJitSideEffect getJitSideEffect() {
        return jitSideEffect;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Mutable builder whose build copies the current field values into a new result.
     */
    public static class Builder {

        private String message;
        private AuthMethod authMethod;
        private ExitCondition exitCondition;
        private Option<String> maybeUsername;
        private FederatedIdentityResponseEvaluationResult evaluationResult;
        private IdpConfiguration idpConfiguration;
        private SsoJitSideEffect jitSideEffect;
        private String targetUrl;

        public Builder(@NonNull FederatedIdentityResponseEvaluationResult evaluationResult, @NonNull IdpConfiguration idpConfiguration) {
            this.message = null;
            this.authMethod = AuthMethod.UNKNOWN;
            this.exitCondition = ExitCondition.CONTINUE_PROCESSING;
            this.maybeUsername = Option.none();
            this.evaluationResult = evaluationResult;
            this.idpConfiguration = idpConfiguration;
            this.jitSideEffect = SsoJitSideEffect.NONE;
            this.targetUrl = null;
        }

        /**
         * The username is reset to none here; of(SsoPostProcessingResult) restores it afterwards.
         */
        public Builder(String message, AuthMethod authMethod, ExitCondition exitCondition,  FederatedIdentityResponseEvaluationResult evaluationResult, IdpConfiguration idpConfiguration, SsoJitSideEffect jitSideEffect, String targetUrl) {
            this.maybeUsername = Option.none();
            this.message = message;
            this.authMethod = authMethod;
            this.exitCondition = exitCondition;
            this.evaluationResult = evaluationResult;
            this.idpConfiguration = idpConfiguration;
            this.jitSideEffect = jitSideEffect;
            this.targetUrl = targetUrl;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Blank input is ignored and a first message is stored as is; otherwise messages are
         * joined with " | ". For example, appending "a", then "  ", then "b" yields "a | b".
         */
        public Builder appendMessage(String message) {
            if (StringUtils.isBlank(message)){
                return this;
            }
            if (this.message == null){
                this.message = message;
                return this;
            }
            this.message = this.message + " | " + message;
            return this;
        }

        public Builder setAuthMethod(AuthMethod authMethod) {
            this.authMethod = authMethod;
            return this;
        }

        public Builder setExitCondition(ExitCondition exitCondition) {
            this.exitCondition = exitCondition;
            return this;
        }

        /**
         * Writes straight into the evaluation result rather than into builder state, so the change
         * takes effect at once and is visible to every earlier result sharing that object. It
         * throws if the evaluation result was set to null.
         */
        public Builder setPrincipalEntry(PrincipalEntry maybePrincipalEntry){
            this.evaluationResult.setResolvedPrincipalEntry(maybePrincipalEntry);
            return this;
        }

        public Builder setUsername(String maybeUsername) {
            // Option.of turns null into none, so passing null clears the override and
            // getMaybeUsername falls back to the evaluation result.
            this.maybeUsername = Option.of(maybeUsername);
            return this;
        }

        public Builder setEvaluationResult(FederatedIdentityResponseEvaluationResult evaluationResult) {
            this.evaluationResult = evaluationResult;
            return this;
        }

        public Builder setIdpConfiguration(IdpConfiguration idpConfiguration) {
            this.idpConfiguration = idpConfiguration;
            return this;
        }

        public Builder setJitSideEffect(SsoJitSideEffect jitSideEffect) {
            this.jitSideEffect = jitSideEffect;
            return this;
        }

        public Builder setTargetUrl(String targetUrl) {
            this.targetUrl = targetUrl;
            return this;
        }

        public SsoPostProcessingResult build(){
            var result = new SsoPostProcessingResult(message, authMethod, exitCondition, evaluationResult, idpConfiguration, jitSideEffect, targetUrl);
            // Assigned after construction because the private constructor has no username
            // parameter.
            result.maybeUsername = maybeUsername;
            return result;
        }
    }


}
