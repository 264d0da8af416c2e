/*
 * Starts an OIDC login by building the library's OIDC data from the IdP configuration, running
 * discovery when a discovery URL is present, and asking the library for the authorization request.
 * The result is stored in OidcDataCache under its state value so it can be found again by state.
 * Each stage returns an Either, so the first Left skips the later stages and becomes the result's
 * error. For test logins, the IdP configuration manager is told when the test starts, when it
 * waits for a response, or when it fails. The outcome is flattened into an OidcLoginResult, with
 * empty strings in place of missing values.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Initiate the OIDC login process, i.e. if the IdP configuration contains a discovery URL,
 * use this to set up a connection with the IdP before generating the correct login URL.
 */
@Component
public class InitiateOidcLogin {

    private static final Logger log = LoggerFactory.getLogger(InitiateOidcLogin.class);
    private final OidcIdpUtil oidcIdpUtil;
    /**
     * Fallback value for require_amr when MFA is required but the configured MFA attribute is
     * blank.
     */
    static final String DEFAULT_REQUIRED_AMR = "mfa";

    @Autowired
    public InitiateOidcLogin(OidcIdpUtil oidcIdpUtil) {
        this.oidcIdpUtil = oidcIdpUtil;
    }

    /**
     * Yields a single require_amr entry only when the config is non-null and both mfaSupported and
     * mfaRequired hold; otherwise it returns an empty map and run adds nothing. The attribute is
     * trimmed, and a blank result falls back to the default: " otp " gives require_amr=otp and "
     * " gives require_amr=mfa.
     */
    static HashMap<String, String> mfaParams(OidcIdpConfiguration idpConfig) {
        return Option.of(idpConfig)
                .filter(IdpConfiguration::mfaSupported)
                .filter(IdpConfiguration::mfaRequired)
                .map(idp -> StringUtils.defaultIfBlank(StringUtils.trim(idp.getMfaAttribute()), DEFAULT_REQUIRED_AMR))
                .map(amr -> HashMap.of("require_amr", amr))
                .getOrElse(HashMap::empty);
    }

    /**
     * Library failures come back as Left values and are reported through OidcLoginResult rather
     * than thrown. callbackUrl becomes redirect_uri, and loginHint and domainHint are passed as
     * login_hint and domain_hint, so keep the argument order straight among these plain strings
     * and booleans.
     */
    public OidcLoginResult run(OidcIdpConfiguration idpConfig, IdpConfManager idpConfManager, String callbackUrl, String loginHint, String domainHint, OidcDataCache cache, String targetUrl, OidcLibWrapper oidcLibWrapper, boolean isTest, boolean isWebsudo) {
        // Data needed to begin OIDC login process
        final List<String> scope = Option.of(idpConfig.getScope())
                .map(List::ofAll)
                .getOrElse(List.empty());
        final HashMap<String, String> mfaParams = mfaParams(idpConfig);
        // The keys are the library's parameter names. The MFA map is merged in last and adds
        // require_amr only when mfaParams produced it. The client secret comes from OidcIdpUtil
        // rather than straight from the config. When the created data counts as a test, the test
        // start is recorded against the target URL before discovery or authentication run.
        final Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(
                HashMap.<String, Object>ofEntries(
                        Tuple.of("client_id", idpConfig.getClientId()),
                        Tuple.of("client_secret", oidcIdpUtil.getClientSecret(idpConfig)),
                        Tuple.of("discovery_url", idpConfig.getDiscoveryUrl()),
                        Tuple.of("redirect_uri", callbackUrl),
                        Tuple.of("workaround", idpConfig.getOidcLibRepresentation()),
                        Tuple.of("login_hint", loginHint),
                        Tuple.of("domain_hint", domainHint),
                        Tuple.of("issuer_allowlist", idpConfig.getIssuerAllowList()),
                        Tuple.of("ksso:is_test", isTest),
                        Tuple.of("is_websudo", isWebsudo),
                        Tuple.of("allow_unsigned_claims", idpConfig.isUnsignedJwtClaimsAllowed())
                ).merge(mfaParams)
        )
                .peek(oidcData -> Option.of(oidcData)
                        .filter(TestUtils::isTest)
                        .peek(testData -> idpConfManager.recordOidcTestStarted(idpConfig.getId(), targetUrl, testData))
                )
                .peekLeft(errorMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-8S2JI6BDXO",
                        "Error initiating OIDC login. Error message creating OIDC config: " + errorMessage)));
        // Discovery runs only when the created data carries a non-blank discovery_url; otherwise
        // the data goes straight to authentication. A Left passes unchanged through flatMap, so
        // each later peekLeft also fires for an earlier failure, and one creation error is logged
        // up to three times. On success the data is cached under its state. A cache failure is
        // only logged and does not make the result an error. The waiting-for-response test record
        // is written only when the cache put succeeded, because andThenTry runs only on success.
        final Either<String, OidcData> maybeOidcDataWithAuthUrl = maybeOidcData
                .flatMap(oidcData -> oidcData.get("discovery_url")
                        .filter(StringUtils::isNotBlank)
                        .isDefined() ? oidcLibWrapper.discover(oidcData)
                        : Either.right(oidcData)
                )
                .peekLeft(leftMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-1GNF5BZ2F9",
                        "Error initiating OIDC login trying to do discovery: " + leftMessage)))
                .flatMap(oidcData -> oidcLibWrapper.authentication(oidcData, scope))
                .peekLeft(leftMessage -> {
                    final ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-0B21TH9KN4", "Error initiating OIDC login trying to do OIDC authentication: " + leftMessage);
                    log.error(kssoError.asMessage());
                    // Whether this is a test is decided from the data of the creation step, not
                    // from the discovery or authentication results.
                    maybeOidcData.filter(TestUtils::isTest).peek(oidcTestData ->
                            TestUtils.recordTestFailedBeforeRequest(
                                    idpConfig,
                                    idpConfManager,
                                    oidcTestData,
                                    kssoError,
                                    ResponseEvaluationCode.FAILED_OIDC_INITIATE_LOGIN)
                                    .onFailure(this::logTestRecordingError));
                })
                .peek(oidcDataWithAuthUrl -> cache
                        .put(new OidcDataWrapper(oidcDataWithAuthUrl, idpConfig.getId(), targetUrl, isTest))
                        .onFailure(throwable -> log.error(ErrorUtils.createKssoError("KSSO-8P1Y6WQJ3E", "Failed to save OIDC state cache: " + throwable.getMessage()).asMessage(), throwable))
                        .andThenTry(() -> Option.of(oidcDataWithAuthUrl).filter(TestUtils::isTest).peek(oidcData ->
                                TestUtils.recordTestProcedureBeforeRequest(idpConfig, idpConfManager, oidcDataWithAuthUrl, ResponseEvaluationCode.WAITING_FOR_RESPONSE)
                                        .onFailure(this::logTestRecordingError)))
                );
        // State and authorization URL fall back to empty strings on failure. A Right without an
        // authorization URL still counts as success but yields an empty URL.
        final String state = maybeOidcDataWithAuthUrl.toOption()
                .flatMap(oidcData -> oidcData.get("state"))
                .getOrElse("");

        final String authorizationUrl = maybeOidcDataWithAuthUrl.toOption()
                .flatMap(OidcData::getAuthorizationUrl)
                .getOrElse("");
        // getLeft throws on a Right, so the Try fails and error is empty, making isSuccess true;
        // on a Left it holds the library's message.
        final Option<String> error = Try.of(maybeOidcDataWithAuthUrl::getLeft).toOption();

        return new OidcLoginResult(authorizationUrl, state, error);
    }

    /**
     * Recording test results is best effort: a failure is logged as a warning and does not change
     * the login result.
     */
    private void logTestRecordingError(Throwable error) {
        log.warn(ErrorUtils.createErrorMessage("KSSO-F8CMRH6DG1", "Error recording test result: " + error.getMessage()));
    }

    /**
     * Immutable outcome of run. The URL and state are empty strings when isSuccess is false, so
     * check it before using them.
     */
    public static class OidcLoginResult {
        private final String authorizationUrl;
        private final String state;
        private final Option<String> error;

        public OidcLoginResult(String authorizationUrl, String state, Option<String> error) {
            this.state = state;
            this.authorizationUrl = authorizationUrl;
            this.error = error;
        }

        public String getState() {
            return state;
        }

        public String getAuthorizationUrl() {
            return authorizationUrl;
        }

        public boolean isSuccess() {
            return error.isEmpty();
        }

        /**
         * Returns an empty string when there is no error.
         */
        public String getError() {
            return error.getOrElse("");
        }
    }
}
