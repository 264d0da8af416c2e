/*
 * Builds and backs the per-identity-provider SAML service provider objects that the SAML library
 * calls during login and logout. `getInstance` wraps one `SamlIdpConfiguration` in an `SpConfSpi`.
 * The library asks that object for authentication requests, credentials, caches and addresses, and
 * hands it each response it has validated or refused. All `SpConfSpi` instances share the
 * factory's replay cache, authentication-state cache, ID generator and injected services. A
 * validated response passes through the unsolicited-login check, entity-ID capture, evaluation,
 * the test, enabled and license gates and post-processing before the product login, session
 * attributes, cookies and redirect. Refused responses are turned into readable error messages by
 * the static helpers.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import obredor.shaded.org.opensaml.core.xml.io.MarshallingException;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextClassRef;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.EncryptedAssertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.NameIDPolicy;
import obredor.shaded.org.opensaml.saml.saml2.core.RequestedAuthnContext;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedData;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptedKey;
import obredor.shaded.org.opensaml.xmlsec.encryption.EncryptionMethod;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Certificate;
import obredor.shaded.org.opensaml.xmlsec.signature.X509Data;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoLoginPostProcessor;
import org.obredor.atlaskerb.identityproviders.postprocessing.SsoPostProcessingResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.cache.AtlassianAuthnStateCache;
import org.obredor.atlaskerb.saml.cache.AtlassianCacheStorageService;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.IdGenerator;
import org.obredor.samllib.cache.SamlReplayCache;
import org.obredor.samllib.crossplatform.AuthnContextClassRefFacade;
import org.obredor.samllib.crossplatform.SamlTimeUtils;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.ValidationResult;
import org.obredor.samllib.xml.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators are injected once; every `SpConfSpi` it creates reads them
 * through the enclosing instance.
 */
@Component
public class ServiceProviderFactory {
    
    private static final Logger log = LoggerFactory.getLogger(ServiceProviderFactory.class);

    private final ConnectorConfManager connectorConfManager;
    private final IdpConfManager idpConfManager;
    /**
     * One replay cache for all identity providers, so a message ID replayed against any provider
     * is caught, not only against the one that first saw it.
     */
    private final SamlReplayCache replayCache;

    /**
     * Shared store of outstanding login requests; `getAuthnStateCache` may wrap it per request
     * when browser binding is required.
     */
    private final AuthnStateCache authnStateCache;
    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    /**
     * A single generator shared by every SPI, so request IDs come from one sequence whatever the
     * identity provider.
     */
    private final IdGenerator idGenerator = new IdGenerator();
    private final TemplateRenderer renderer;
    /**
     * Resolved once in the constructor from the factory, not per request; all login, logout, email
     * and session calls go through it.
     */
    private final HostApp hostApp;
    /**
     * Also resolved once at construction; used only to dispatch to the logout confirmation page in
     * `logoutSuccess`.
     */
    private final SingleLogoutAppHelper logoutAppHelper;

    private final SAMLResponseEvaluator responseEvaluator;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final SafeRedirect safeRedirect;
    private final ErrorPageRenderer errorPageRenderer;
    /**
     * Turns an evaluated login into an exit condition (anonymous browsing, SSO login or failure)
     * that `responseValidationSucceded` switches on.
     */
    private final SsoLoginPostProcessor ssoLoginPostProcessor;

    
    @Inject
    public ServiceProviderFactory(@ComponentImport UserManager userManager,
                                  @ComponentImport ApplicationProperties applicationProperties,
                                  @ComponentImport CacheManager cacheManager,
                                  @ComponentImport TemplateRenderer renderer,
                                  IdpConfManager idpConfManager,
                                  KerbConfManager kerbConfManager,
                                  AuditLogFacade auditLogFacade,
                                  ConnectorConfManager connectorConfManager,
                                  HostAppFactory hostAppFactory,
                                  SAMLResponseEvaluator responseEvaluator,
                                  SafeRedirect safeRedirect,
                                  SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
                                  ErrorPageRenderer errorPageRenderer,
                                  SsoLoginPostProcessor ssoLoginPostProcessor) {

        this.connectorConfManager = connectorConfManager;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.renderer = renderer;
        // Both factories are asked once here, so the host-app and logout helpers are fixed for the
        // component's lifetime.
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.responseEvaluator = responseEvaluator;
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.safeRedirect = safeRedirect;

        // The replay cache is built in strict mode and stores its entries through the platform
        // cache, wrapped by `AtlassianCacheStorageService`.
        this.replayCache = new SamlReplayCache.Builder()
                .setStrict(true)
                .setStorageService(new AtlassianCacheStorageService(cacheManager)).build();

        // Built on the same `CacheManager` as the replay cache but as a separate store for
        // login-request state.
        this.authnStateCache = new AtlassianAuthnStateCache(cacheManager);
        this.errorPageRenderer = errorPageRenderer;
        this.ssoLoginPostProcessor = ssoLoginPostProcessor;
    }

    /**
     * The issuer that the response and all its assertions agree on, or null when an assertion has
     * no issuer or the issuers differ.
     */
    static String agreedIssuer(Response response, List<Assertion> assertions) {
        // Stays null until the first assertion is seen, so an empty assertion list returns null
        // whatever the response issuer says.
        String issuer = null;
        // Every assertion must carry the same non-blank issuer. Issuers "A", "A" keep "A"; "A",
        // "B" or a blank second issuer return null at once.
        for (Assertion assertion : assertions) {
            String value = assertion.getIssuer() == null ? null : assertion.getIssuer().getValue();
            // A missing `Issuer` element and a blank value are treated alike: both make the whole
            // result null.
            if (StringUtils.isBlank(value) || (issuer != null && !issuer.equals(value))) {
                return null;
            }
            issuer = value;
        }
        // The response-level issuer may be absent, in which case the assertions alone decide. If
        // it is present it must equal the agreed value: assertions "A" with response "B" give
        // null, with response "A" or none give "A".
        if (issuer != null && response.getIssuer() != null && !issuer.equals(response.getIssuer().getValue())) {
            return null;
        }
        // Callers pass this to `storeIdpEntityId`, which ignores null, so disagreement means
        // nothing is stored.
        return issuer;
    }

    /**
     * A clear "wrong issuer" message, in the form support can act on, when the response or an
     * assertion was issued by another entity than the expected one.
     */
    static String issuerMismatchMessage(SamlResponseValidationResult result, String idpName) {
        // Only the first issuer-mismatch result is used, so when both the response and an
        // assertion mismatch, a single message is built from whichever the validator reported
        // first.
        for (ValidationResult validationResult : result.getResults()) {
            if (validationResult.getType() == ResultType.RESPONSE_ISSUER_UNEXPECTED_VALUE
                    || validationResult.getType() == ResultType.ASSERTION_ISSUER_UNEXPECTED_VALUE) {
                // The validator's model is expected to carry "issuer" and "expectedIssuer"; a
                // missing key prints as "null" through `printable`.
                Map<String, Object> model = validationResult.getModel();
                // The error code and the support text are passed to `ErrorUtils`. Every value
                // comes from the response or configuration and goes through `printable` first.
                return ErrorUtils.createErrorMessage(
                        "KSSO-FYVKRCPHG9",
                        String.format("The SAML response was issued by '%s', but identity provider '%s' " +
                                        "expects entity ID '%s'. If the identity provider's entity ID has changed, update " +
                                        "its metadata on the identity provider's Metadata page in Obredor SSO (refresh, " +
                                        "upload or paste it); that stores the new entity ID. If the identity provider " +
                                        "legitimately uses several issuers, turn on " +
                                        "allowAnySamlIssuer on Obredor SSO's Dark Features page.",
                                printable(model.get("issuer")), printable(idpName),
                                printable(model.get("expectedIssuer"))));
            }
        }
        // No issuer-mismatch result in the list: `failureMessage` then adds nothing for this
        // failure.
        return null;
    }

    /**
     * XML Encryption algorithm identifiers refused unless the weak-algorithms dark feature is on:
     * RSA PKCS#1 v1.5 key transport and the CBC-mode block ciphers. The strings are compared
     * exactly against what the response declares.
     */
    private static final List<String> WEAK_ENCRYPTION_ALGORITHMS = Arrays.asList(
            "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
            "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes192-cbc",
            "http://www.w3.org/2001/04/xmlenc#aes256-cbc",
            "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");

    /**
     * A clear "weak algorithm" message, in the form support can act on, when the refused assertion
     * was encrypted with one of the algorithms the plugin no longer accepts. Null when no such
     * algorithm was used.
     */
    static String weakEncryptionMessage(Response response, String idpName) {
        // A `LinkedHashSet` keeps each algorithm once and in first-seen order, so the message
        // names them in document order without repeats.
        Set<String> algorithms = new LinkedHashSet<>();
        // Scans every encrypted assertion, since any one of them may have caused the decryption
        // refusal.
        for (EncryptedAssertion encryptedAssertion : response.getEncryptedAssertions()) {
            EncryptedData encryptedData = encryptedAssertion.getEncryptedData();
            if (encryptedData == null) {
                continue;
            }
            // The data-encryption algorithm is checked first, then the key-transport algorithms of
            // every encrypted key.
            addAlgorithm(algorithms, encryptedData.getEncryptionMethod());
            // Copied into a new list so that keys from `KeyInfo` can be added without changing the
            // assertion's own list. Keys may sit beside the data or inside its `KeyInfo`, and both
            // places are checked.
            List<EncryptedKey> encryptedKeys = new ArrayList<>(encryptedAssertion.getEncryptedKeys());
            // A missing `KeyInfo` simply means only the assertion-level keys are checked.
            if (encryptedData.getKeyInfo() != null) {
                encryptedKeys.addAll(encryptedData.getKeyInfo().getEncryptedKeys());
            }
            for (EncryptedKey encryptedKey : encryptedKeys) {
                addAlgorithm(algorithms, encryptedKey.getEncryptionMethod());
            }
        }
        // Keeps only the weak identifiers. If the data used aes128-cbc and the key an algorithm
        // not listed, only aes128-cbc is named.
        algorithms.retainAll(WEAK_ENCRYPTION_ALGORITHMS);
        if (algorithms.isEmpty()) {
            return null;
        }

        // Several weak algorithms are joined with ", " before `printable` caps the text at 200
        // characters.
        return ErrorUtils.createErrorMessage(
                "KSSO-C8VBOH42GK",
                String.format("Identity provider '%s' encrypted the assertion with %s, which is no longer accepted. " +
                                "Configure it to encrypt with AES-GCM and RSA-OAEP. If it cannot, stop encrypting assertions " +
                                "(in Obredor SSO and at the identity provider), or turn on allowWeakSamlEncryptionAlgorithms " +
                                "on Obredor SSO's Dark Features page.",
                        printable(idpName), printable(String.join(", ", algorithms))));
    }

    /**
     * Silently skips a missing method or algorithm attribute, so malformed elements neither fail
     * the scan nor add "null".
     */
    private static void addAlgorithm(Set<String> algorithms, EncryptionMethod encryptionMethod) {
        if (encryptionMethod != null && encryptionMethod.getAlgorithm() != null) {
            algorithms.add(encryptionMethod.getAlgorithm());
        }
    }

    /**
     * A clear "more than one assertion" message, shown when a response carries several assertions.
     */
    static String multipleAssertionsMessage(String idpName) {
        // Needs no validation model: the failure type alone identifies the cause, so only the IdP
        // name is filled in.
        return ErrorUtils.createErrorMessage(
                "KSSO-88PIZI3ECM",
                String.format("Identity provider '%s' sent more than one assertion in the SAML response, which is no longer " +
                                "accepted. Configure it to send a single assertion, or turn on allowMultipleSamlAssertions on " +
                                "Obredor SSO's Dark Features page.",
                        printable(idpName)));
    }

    /**
     * A clear message for an identity-provider-initiated login arriving while the IdP has
     * "Reject IdP-initiated logins" on.
     */
    static String unsolicitedRejectedMessage(String idpName) {
        // Chosen by `failureMessage` only when the IdP has unsolicited responses rejected;
        // otherwise the same failure type gets no readable message.
        return ErrorUtils.createErrorMessage(
                "KSSO-SMJ26YXY4F",
                String.format("Identity provider '%s' sent an IdP-initiated login, and 'Reject IdP-initiated logins' is on in " +
                                "its SAML settings in Obredor SSO. Start the login from this site instead, or turn that " +
                                "setting off.",
                        printable(idpName)));
    }

    /**
     * A clear "unknown login request" message, shown when the response answers a login request the
     * plugin no longer has. {@code bindingCookieMissing} means the answering browser holds no
     * browser-binding token for the login, so the user is pointed at the base URL.
     */
    static String unknownLoginRequestMessage(boolean bindingCookieMissing, String baseUrl) {
        // When browser binding is required but the request has no token, the user must restart
        // from the canonical base URL, which is inserted unescaped since it comes from the
        // application's own settings.
        if (bindingCookieMissing) {
            return ErrorUtils.createErrorMessage(
                    "KSSO-RJKUDRKRBO",
                    String.format("This SAML login was not started in this browser, so it is refused. " +
                                    "Log in again from %s. If logins started from another " +
                                    "address than that (such as a short host name) always fail, redirect that address " +
                                    "to it. Browsers that block SameSite=None cookies cannot finish logins; the dark " +
                                    "feature allowSamlLoginWithoutBrowserBinding turns this check off.",
                            baseUrl));
        }
        // With the token present or binding off, the request ID is simply unknown to the state
        // cache, so a generic expired-or-reused message is shown.
        return ErrorUtils.createErrorMessage(
                "KSSO-SAGK9CUBWH",
                "This SAML response answers a login request that has expired or was already used: the login took " +
                        "more than 30 minutes, the response was sent twice (back button or reload), or it was " +
                        "started in another browser. Log in again.");
    }

    /**
     * A clear "addressed elsewhere" message, shown when the response was addressed to another
     * address than the one this service provider expects.
     */
    static String addressedElsewhereMessage(SamlResponseValidationResult result, ResultType resultType,
                                            String receivedKey, String expectedKey, String idpName) {
        // Generic over the three "wrong address" failure types; the caller names the model keys to
        // read, because recipient, destination and audience use different keys.
        for (ValidationResult validationResult : result.getResults()) {
            if (validationResult.getType() == resultType) {
                Map<String, Object> model = validationResult.getModel();
                // The first result of the requested type supplies both values; values missing from
                // the model print as "null".
                return ErrorUtils.createErrorMessage(
                        "KSSO-G9C6H7ZA9Z",
                        String.format("Identity provider '%s' addressed the SAML response to %s, but %s was " +
                                        "expected. Configure the identity provider with this service provider's addresses on " +
                                        "the base URL, or, if it must use another host name, add that base URL to " +
                                        "additionalSamlBaseUrls on Obredor SSO's Dark Features page.",
                                printable(idpName), printable(model.get(receivedKey)),
                                printable(model.get(expectedKey))));
            }
        }
        return null;
    }

    /**
     * Makes untrusted values fit for a one-line message: `String.valueOf` turns null into "null",
     * every control character becomes "?", and anything over 200 characters is cut by `abbreviate`
     * with an ellipsis.
     */
    private static String printable(Object value) {
        // Example: a value containing a newline is printed with "?" in its place, and a
        // 500-character issuer shows its first 197 characters followed by "...".
        return StringUtils.abbreviate(String.valueOf(value).replaceAll("\\p{Cntrl}", "?"), 200);
    }

    /**
     * Creates a new SPI on each call. Its signing credentials are read from the configuration at
     * construction, so later certificate changes need a new instance.
     */
    public ServiceProviderSpi getInstance(SamlIdpConfiguration config) {
        return new SpConfSpi(config);
    }

    
    /**
     * After an SSO login, logs the user into the remote Crowd server without a password. This runs
     * only for directories with a remote application name that the connector configuration does
     * not know, and only when the directory syncs group memberships after every authentication.
     */
    private void authenticateUserInCrowdSSO(Principal principal, Directory userDirectory) throws OperationFailedException {
        // A directory without the "application.name" attribute is skipped entirely.
        String appName = userDirectory.getAttributes().get("application.name");
        if (appName != null && connectorConfManager.getDirectory(appName) == null) {           
            try {
                // Reading this property uses Crowd classes that older Crowd APIs lack; the
                // resulting `NoClassDefFoundError` is caught below so the login continues.
                if (SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory)==SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) {
                    // The caching loader is looked up through `ComponentLocator` at call time.
                    // Both casts assume the configured CROWD directory really is a caching remote
                    // Crowd directory.
                    DbCachingRemoteDirectoryInstanceLoader instanceLoader = ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                    DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory)instanceLoader.getDirectory(userDirectory);                    
                    RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) hostApp.getAuthorativeDirectory(directory);
                    // The try-with-resources closes the class-loader scope whether the Crowd
                    // client calls succeed or throw.
                    try (CrowdClassLoaderUtil.Scope scope = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                        // Asks the remote server for an SSO token for the principal's name without
                        // a password or validation factors.
                        String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null));
                        // The token is invalidated straight away, so the remote call leaves no
                        // live token behind.
                        crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                    } catch (OperationFailedException e) {
                        log.debug("REST-call failed. Likely because of a remote jira");
                    }
                    catch (ApplicationPermissionException | InvalidAuthenticationException e) {
                        log.error("Error authenticating user remotely", e);
                    }  catch (ApplicationAccessDeniedException e) {
                        // Access-denied and inactive-account errors are rethrown unchecked, so
                        // they escape `finishAtlassianLogin` rather than being rendered by its
                        // `OperationFailedException` handler.
                        throw new RuntimeException(e);
                    } catch (InactiveAccountException e) {
                        throw new RuntimeException(e);
                    }
                }
            } catch (NoClassDefFoundError e) {
                // Logged at debug only; the login itself goes on without the immediate sync.
                log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation");
            }
        }
    }

    /**
     * Renders the logout error template with `no-cache` headers so the browser does not reuse a
     * stale error page.
     */
    private void renderLogoutErrors(SamlLogoutValidationResult result, HttpServletResponseFacade resp) throws IOException {
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        final Map<String, Object> model = newModel();
        model.put("errors", result.getResults());
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("displayName", applicationProperties.getDisplayName());
        // The IdP's display name is looked up from the ID the SPI reports, so the page names the
        // provider that sent the logout message.
        String id = result.getServiceProviderSpi().getIdentityProviderId();
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        model.put("idp", configuration.getName());
        // Writes straight to the response writer; the caller must not have committed another body.
        renderer.render("templates/saml/logout-error.vm", model, resp.getWriter());
    }
    

    /**
     * Used to skip notification emails when an administrator ran the test.
     */
    private boolean isSystemAdmin(HttpServletRequestFacade request) {
        return HttpUrlUtils.isSystemAdmin(userManager, request);
    }

    /**
     * Stores the outcome of a test login and sends the browser to its result page. Without a
     * parsed response object it answers 400 instead and records nothing.
     */
    private void recordTest(SamlResponseValidationResult result, ResponseEvaluationCode code, SAMLResponseEvaluationResult evaluationResult, IdpConfiguration idpConfiguration) throws IOException {
        if (result.getResponseObject() == null) {
            result.getResponse().sendError(400, "Response did not contain a SAML response object");
            return;
        }
        String xml;
        try {
            // The parsed response is marshalled back to XML so the test record shows what the
            // identity provider sent.
            xml = result.getResponseObject() == null ? null : XmlUtils.serializeXml(XMLObjectSupport.marshall(result.getResponseObject()));
            // The record carries the evaluation (null for validation failures) and the client's
            // remote address.
            idpConfManager.recordTestResult(idpConfiguration.getId(), result, evaluationResult, xml, kerbConfManager.getRemoteIpAddress(HttpServletRequestFacade.of(result.getRequest())));
            // send notification emails if any and user is not a sysadmin
            if (idpConfiguration.getNotificationEmails() != null && !isSystemAdmin(HttpServletRequestFacade.of(result.getRequest()))) {
                try {
                    // Any email failure is logged and swallowed so the test result is still stored
                    // and the redirect still happens.
                    sendNotificationEmails(result, idpConfiguration);
                } catch (Exception e) {
                    log.error("Could not send notification emails", e);
                }
            }
        } catch (MarshallingException e) {
            // A marshalling failure becomes unchecked: nothing is recorded and no redirect is
            // sent.
            throw new RuntimeException(e);
        }
        // The result URL is keyed by the authentication request ID, the same value used in the
        // notification link.
        String location = TestUtils.testResultURL(HttpServletRequestFacade.of(result.getRequest()), idpConfiguration, idpConfManager, userManager, result.getAuthnRequestID());

        result.getResponse().sendRedirect(location);
    }

    /**
     * Emails each configured address a link to the new test result, but only when the host
     * application supports and has enabled SMTP.
     */
    private void sendNotificationEmails(SamlResponseValidationResult result, IdpConfiguration idpConfiguration) {
        if (!(hostApp.isSMTPSupported() && hostApp.isSMTPEnabled())) {
            return;
        }

        // The canonical base URL already contains the context path, so the path built from the
        // request has it stripped to avoid doubling it.
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        String testResultURL = idpConfManager.getServiceProviderEvaluateTestUrl(HttpServletRequestFacade.of(result.getRequest()), idpConfiguration.getId());
        // strip the context path
        testResultURL = testResultURL.substring(HttpServletRequestFacade.of(result.getRequest()).getContextPath().length());
        String url = baseUrl + testResultURL + "/" + result.getAuthnRequestID() + "/result";
        String subject = "New SAML authentication test result";
        String body = "A new SAML authentication test result was received\n\n" +
                "Visit the following URL to see the result:\n\n" +
                url;
        // A comma-separated list. Each entry is trimmed and empty ones are skipped, so "one, ,two"
        // sends exactly two emails.
        for (String recipient : idpConfiguration.getNotificationEmails().split(",")) {
            recipient = recipient.trim();
            if (!recipient.isEmpty()) {
                hostApp.sendEmail(recipient, subject, body);
            }
        }
    }

    /**
     * Base model for the Velocity templates: the plugin key and the web-resource key built from
     * it.
     */
    protected Map<String, Object> newModel() {
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        return model;
    }

    

    /**
     * Session attribute holding the target URL of an instant login; `calculateRelayState` reads
     * and removes it.
     */
    public static final String INSTANT_LOGIN_TARGET_URL = "samlInstantLoginUrl";

    /**
     * The library-facing service provider for one identity provider. The library calls it in
     * order: build request and relay state, validate the response using its credentials and
     * caches, then call the success, failure or logout callbacks.
     */
    private class SpConfSpi implements ServiceProviderSpi {


        /**
         * The configuration as passed at creation; most methods read it, while `logoutSuccess`
         * fetches a fresh copy by ID.
         */
        private final SamlIdpConfiguration idpConfiguration;
        /**
         * Validation credentials keyed by the SHA-1 fingerprint of each configured certificate, so
         * duplicate certificates collapse into one entry and `getIdentityProviderCredentials` can
         * look one up by fingerprint.
         */
        private final Map<String, Credential> idpValidationCredentials = new HashMap<>();
        /**
         * The service provider's own signing credential, read once from `IdpConfManager` and
         * shared by every request this SPI signs.
         */
        private final Credential authnSigningCertCredential;

        /**
         * Builds the credential map from the configured signing certificates. With no certificates
         * the map is empty, and the credential lists returned below are empty too.
         */
        public SpConfSpi(SamlIdpConfiguration idpConfiguration) {
            this.idpConfiguration = idpConfiguration;
            for (byte[] certBytes : idpConfiguration.getSigningCerts()) {
                idpValidationCredentials.put(Fingerprint.sha1Fingerprint(certBytes), idpConfManager.getIdpSigningCredential(certBytes));
            }
            this.authnSigningCertCredential = idpConfManager.getSpSigningCredential();
        }

        @Override
        public String getIdentityProviderId() {
            return idpConfiguration.getId();
        }

        @Override
        public ReplayCache getReplayCache() {
            return replayCache;
        }

        @Override
        public AuthnStateCache getAuthnStateCache(HttpServletRequestFacade req) {
            // When browser binding is required, the shared cache is wrapped for this request so
            // that a login can only be finished by the browser that started it; otherwise the
            // plain shared cache is used.
            return SamlLoginBrowserBinding.isRequired(kerbConfManager, applicationProperties)
                    ? SamlLoginBrowserBinding.bound(authnStateCache, req)
                    : authnStateCache;
        }

        @Override
        public String getIdpDestination(HttpServletRequestFacade req) {
            return idpConfiguration.getIdpURL();
        }

        // The login URL stated in SAML messages: the additional base URL when this host matches
        // one, otherwise the default login URL.
        @Override
        public String getACSLocation(HttpServletRequestFacade req) {
            // Vavr `Option`: a matching additional base URL gets the IdP's login path appended,
            // and the default URL (built from the request) is only computed when none matches.
            return additionalBaseUrl(req)
                    .map(base -> base + IdpConfManager.getServiceProviderPath(idpConfiguration.getId(), "/login"))
                    .getOrElse(() -> idpConfManager.getServiceProviderLoginUrl(req, idpConfiguration.getId()));
        }

        /**
         * Parses the dark-feature list on every call and picks the entry matching the request's
         * host, so configuration changes take effect without a new SPI.
         */
        private Option<String> additionalBaseUrl(HttpServletRequestFacade req) {
            return SamlBaseUrls.matching(req, SamlBaseUrls.parse(kerbConfManager.getAdditionalSamlBaseUrls()));
        }

        // The logout URL stated in SAML messages: the additional base URL when this host matches
        // one, otherwise the default logout URL.
        @Override
        public String getLogoutLocation(HttpServletRequestFacade req) {
            return additionalBaseUrl(req)
                    .map(base -> base + IdpConfManager.getServiceProviderPath(idpConfiguration.getId(), "/logout"))
                    .getOrElse(() -> idpConfManager.getServiceProviderLogoutServiceUrl(req, idpConfiguration.getId()));
        }

        // Used as the issuer on outgoing authentication requests.
        @Override
        public String getIssuerName(HttpServletRequestFacade req) {
            // A CUSTOM policy wins only with a non-empty issuer; a CUSTOM policy whose issuer is
            // null or "" falls back to the ACS location.
            if (idpConfiguration.getIssuerPolicy() == SamlIdpConfiguration.IssuerPolicy.CUSTOM &&
                    idpConfiguration.getIssuer() != null &&
                    !idpConfiguration.getIssuer().isEmpty()) {
                return idpConfiguration.getIssuer();
            }
            // Default to the ACS location.
            return getACSLocation(req);
        }

        /**
         * The value comes from the IdP configuration, which `storeIdpEntityId` fills in from the
         * first validated response when it is blank.
         */
        @Override
        public String getExpectedIdpIssuer() {
            // Null means "allow any" and skips the issuer check.
            return kerbConfManager.isAllowAnySamlIssuer() ? null : idpConfiguration.getIdpEntityId();
        }

        @Override
        public Credential getSigningCredential() {
            return authnSigningCertCredential;
        }

        @Override
        public String nextSamlRequestId() {
            // Delegates to the factory-wide generator, so IDs from all identity providers come
            // from one sequence.
            return idGenerator.next();
        }

        @Override
        public List<Credential> getIdentityProviderCredentials(Signature signature) {

            // If the signature carries a certificate, only the configured credential with the
            // same fingerprint is used for validation.
            if (signature.getKeyInfo() != null && signature.getKeyInfo().getX509Datas() != null) {
                // Only the first certificate found in the signature's `KeyInfo` decides.
                // `X509Data` elements without certificates are passed over until one with a
                // certificate appears.
                for (X509Data x509Data : signature.getKeyInfo().getX509Datas()) {
                    for (X509Certificate certificate : x509Data.getX509Certificates()) {
                        // The element's text is Base64 DER; it is decoded and fingerprinted the
                        // same way as the configured certificates in the constructor.
                        String base64 = certificate.getValue();
                        // An unknown certificate gives no credential, so the signature cannot be
                        // validated and no other configured credential is tried.
                        Credential credential = idpValidationCredentials.get(Fingerprint.sha1Fingerprint(org.apache.commons.codec.binary.Base64.decodeBase64(base64)));
                        // Returning an empty list rather than all credentials keeps a signature
                        // that names an unconfigured certificate from being checked against the
                        // configured keys.
                        if (credential == null) {   // fail FAST
                            return Collections.emptyList();
                        }
                        return Collections.singletonList(credential);
                    }
                }
            }

            // otherwise use all configured signing certs
            return new ArrayList<>(idpValidationCredentials.values());
        }

        @Override
        public List<Credential> getAllIdentityProviderCredentials() {
            // A fresh list on each call, so callers cannot change the SPI's map through it.
            return new ArrayList<>(idpValidationCredentials.values());
        }

        /**
         * Default authentication request: HTTP-POST response binding, the ACS URL and issuer for
         * this host, a new ID and the current time, a NameID policy and an exact
         * PasswordProtectedTransport context. `buildAuthnRequest` then adjusts it to the
         * configuration.
         */
        private AuthnRequest createAuthnRequest(HttpServletRequestFacade req) {

            AuthnRequest authnRequest = new AuthnRequestBuilder().buildObject();
            // A forced login marks the session with "ForceAuthInitiated". `isForceAuthn` also
            // treats that attribute as a reason to force, so once set it forces later requests in
            // the session too.
            if (isForceAuthn(req)) {
                authnRequest.setForceAuthn(true);
                req.getSessionKsso().setAttribute("ForceAuthInitiated", "true");
            }
            authnRequest.setIsPassive(false);
            // Asks the identity provider to answer by HTTP POST to the ACS URL set next.
            authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");

            authnRequest.setAssertionConsumerServiceURL(getACSLocation(req));

            Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(getIssuerName(req));
            issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");

            authnRequest.setIssuer(issuer);
            authnRequest.setDestination(getIdpDestination(req));

            authnRequest.setIssueInstant(SamlTimeUtils.now());
            // The ID later comes back as `InResponseTo`, which is how the response is matched to
            // this request.
            authnRequest.setID(nextSamlRequestId());

            NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
            // These defaults (allow create, unspecified format) are overridden in
            // `buildAuthnRequest` from the configuration.
            nameIDPolicy.setAllowCreate(true);
            nameIDPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");

            authnRequest.setNameIDPolicy(nameIDPolicy);

            RequestedAuthnContext requestedAuthnContext = new RequestedAuthnContextBuilder().buildObject();
            // An EXACT comparison with one class reference is the default that survives unless the
            // policy says DO_NOT_SEND or CUSTOM.
            requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);

            AuthnContextClassRefFacade authnContextClassRef = new AuthnContextClassRefFacade();
            authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");

            requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef.getAuthnContextClassRef());

            authnRequest.setRequestedAuthnContext(requestedAuthnContext);
            return authnRequest;

        }

        @Override
        public AuthnRequest buildAuthnRequest(HttpServletRequestFacade request) {

            // Starts from the defaults of `createAuthnRequest`, including its force-authn side
            // effect on the session.
            AuthnRequest authnRequest = createAuthnRequest(request);

            // Any policy other than DO_NOT_SEND or CUSTOM keeps the default EXACT
            // PasswordProtectedTransport context.
            switch (idpConfiguration.getRequestedAuthnContextPolicy()) {
                case DO_NOT_SEND:
                    // Removes the element entirely, so the identity provider applies its own
                    // authentication context.
                    authnRequest.setRequestedAuthnContext(null);
                    break;

                case CUSTOM:
                    AuthnContextComparisonTypeEnumeration comparison;
                    // Maps the plugin's comparison setting to the SAML enumeration; EXACT and any
                    // unrecognised value both yield EXACT.
                    switch (idpConfiguration.getRequestedAuthnContextComparison()) {
                        case MINIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MINIMUM;
                            break;
                        case MAXIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MAXIMUM;
                            break;
                        case BETTER:
                            comparison = AuthnContextComparisonTypeEnumeration.BETTER;
                            break;
                        default:
                            comparison = AuthnContextComparisonTypeEnumeration.EXACT;
                    }
                    authnRequest.getRequestedAuthnContext().setComparison(comparison);

                    List<AuthnContextClassRef> refs = authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs();
                    // The default PasswordProtectedTransport entry is dropped, so only the
                    // configured references are sent.
                    refs.clear();
                    // One reference per line, trimmed, blank lines skipped: "a\n\n b \n" gives "a"
                    // and "b". If every line is blank the context is sent with no class
                    // references.
                    for (String str : idpConfiguration.getAuthnContextClassRef().split("\n")) {
                        str = str.trim();
                        if (!str.isEmpty()) {
                            AuthnContextClassRefFacade accr = new AuthnContextClassRefFacade();
                            accr.setAuthnContextClassRef(str);
                            refs.add(accr.getAuthnContextClassRef());
                        }
                    }
                    break;
                default:
                    break;
            }

            // Always overwrites the default: only `AllowCreate.TRUE` sends true, and any other
            // setting sends false.
            authnRequest.getNameIDPolicy().setAllowCreate(
                    idpConfiguration.getAllowCreate() == IdpConfiguration.AllowCreate.TRUE);

            // Custom NameID format
            if (idpConfiguration.getNameIdFormat() == IdpConfiguration.NameIdFormat.CUSTOM) {
                String customNameIdFormat = idpConfiguration.getCustomNameIdFormat();
                // A blank custom format keeps the unspecified format from `createAuthnRequest`; a
                // non-blank one is trimmed before use.
                if (customNameIdFormat != null && !customNameIdFormat.trim().isEmpty()) {
                    authnRequest.getNameIDPolicy().setFormat(customNameIdFormat.trim());
                }
            }

            return authnRequest;
        }

        /**
         * Return the SAML session identification from the current session of the request
         *
         * @param request HttpServletRequest
         * @return Optional of SAMLSessionIdentification
         */
        @Override
        public Optional<SAMLSessionIdentification> getSessionIdentification(final HttpServletRequestFacade request) {

            // Uses `getSession(false)` so a lookup never creates a session. The attribute read
            // here is the JSON stored by `finishAtlassianLogin` under the same key.
            return Optional.ofNullable(request.getSession(false))
                    .flatMap(session -> Optional.ofNullable((String) session.getAttribute("ksso.saml.session.identification")))
                    .map(SessionIdentificationHelper::fromJson);

        }

        @Override
        public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
            // A configuration without a policy gets the library's default.
            return Option.of(idpConfiguration.getSessionIdentificationValidationPolicy())
                    .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault);
        }

        @Override
        public void responseValidationFailed(SamlResponseValidationResult result) throws IOException {
            // A test response goes to the test record only when its request ID is a valid test
            // name; any other test response falls through to the normal error page.
            if (isTest(result) && IdpConfManager.isValidTestName(result.getAuthnRequestID())) {
                recordTest(result, ResponseEvaluationCode.FAILED_SAML_VALIDATION, null, idpConfiguration);
            } else {

                // The types are kept in the validator's order; that order sets both the logged
                // code list and the order of the messages.
                List<ResultType> resultTypes = new ArrayList<>();
                for (ValidationResult validationResult : result.getResults()) {
                    resultTypes.add(validationResult.getType());
                }

                String errorCodes = resultTypes.toString();
                log.error("SAML response validation failed with the following error codes: " + errorCodes);

                // Identical messages are shown once: both issuer-mismatch types produce the same
                // text from the first mismatch result, so only one copy is kept.
                List<String> errors = new ArrayList<>();
                for (ResultType resultType : resultTypes) {
                    String message = failureMessage(resultType, result);
                    if (message != null && !errors.contains(message)) {
                        // Log the corresponding errors
                        log.error(message);
                        errors.add(message);
                    }
                }

                // The raw code list always comes last, after any readable messages, so the page
                // shows the exact failure types too.
                errors.add("SAML Response validation failed: " + errorCodes);
                // Refused responses are answered with HTTP 401.
                errorPageRenderer.renderErrors(jakarta.ws.rs.core.Response.Status.UNAUTHORIZED, errors, result);
            }
        }

        /**
         * A readable message naming the problem for some validation failures, so the error page
         * does not stop at an opaque code. Null for all other failures.
         */
        private String failureMessage(ResultType resultType, SamlResponseValidationResult result) {
            // Each case reads only the details its failure type provides; a null return makes
            // `responseValidationFailed` show no readable message for that type.
            String idpName = idpConfiguration.getName();
            switch (resultType) {
                case RESPONSE_ISSUER_UNEXPECTED_VALUE:
                case ASSERTION_ISSUER_UNEXPECTED_VALUE:
                    return issuerMismatchMessage(result, idpName);
                case ASSERTION_DECRYPT_FAILED:
                    // Under the dark feature weak algorithms are accepted, so they are not named as the cause.
                    return kerbConfManager.isAllowWeakSamlEncryptionAlgorithms() ? null
                            : weakEncryptionMessage(result.getResponseObject(), idpName);
                case MULTIPLE_ASSERTIONS:
                    return multipleAssertionsMessage(idpName);
                case SUBJECT_CONFIRMATION_DATA_MISSING_IN_RESPONSE_TO:
                    // An identity-provider-initiated login arriving while the IdP has "Reject
                    // IdP-initiated logins" on.
                    return idpConfiguration.isRejectUnsolicitedResponses()
                            ? unsolicitedRejectedMessage(idpName) : null;
                case SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT:
                    return addressedElsewhereMessage(result, resultType, "recipient", "expectedRecipient", idpName);
                case RESPONSE_DESTINATION_INVALID:
                    return addressedElsewhereMessage(result, resultType, "destination", "expectedDestination", idpName);
                case SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION:
                    // Same cause, reported for the audience.
                    return addressedElsewhereMessage(result, resultType, "audiences", "expectedAudience", idpName);
                case SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO:
                    // Binding is checked again at failure time, so the message matches the current
                    // setting.
                    boolean bindingRequired = SamlLoginBrowserBinding.isRequired(kerbConfManager, applicationProperties);
                    // A missing cookie only counts when binding is required; with binding off, the
                    // generic expired-or-reused message is always chosen.
                    boolean bindingCookieMissing = bindingRequired && !SamlLoginBrowserBinding.hasToken(result.getRequest());
                    return unknownLoginRequestMessage(bindingCookieMissing,
                            applicationProperties.getBaseUrl(UrlMode.CANONICAL));
                default:
                    return null;
            }
        }

        /**
         * Store the given issuer as the entity ID of this identity provider. Does nothing when the
         * issuer is null.
         */
        private void storeIdpEntityId(String issuer) {
            // Null is what `agreedIssuer` returns when the issuers disagree or are missing, so
            // nothing is stored then.
            if (issuer == null) {
                return;
            }
            // Persists a copy of the configuration with the new entity ID. `getExpectedIdpIssuer`
            // reads the entity ID from the IdP configuration, so once stored it is what responses
            // from other issuers are checked against, unless any issuer is allowed.
            idpConfManager.updateIdpConfiguration(IdpConfigurationBuilder.of(idpConfiguration)
                    .setIdpEntityId(issuer)
                    .build());
            log.info("Stored entity ID '{}' for SAML identity provider '{}' ({}) from its first validated response. " +
                            "Responses from other issuers are now rejected.",
                    issuer, idpConfiguration.getName(), idpConfiguration.getId());
        }

        @Override
        public void renderNotFound(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
            // Answers 404 with a `no-cache` page naming the requested URI; used when a non-test
            // response reaches a disabled IdP.
            resp.setStatus(404);
            resp.setContentType("text/html");
            resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
            Map<String, Object> model = new HashMap<>();
            model.put("providerURL", req.getRequestURI());
            String pluginKey = PluginKey.getPluginKey();
            model.put("pluginKey", pluginKey);
            model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
            renderer.render("templates/saml/login-error-not-found.vm", model, resp.getWriter());
        }

        @Override
        public void responseValidationSucceded(SamlResponseValidationResult result, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {

            // Reject IdP-initiated logins (no InResponseTo) when configured to.
            if (idpConfiguration.isRejectUnsolicitedResponses() && StringUtils.isBlank(result.getAuthnRequestID())) {
                // Adds the failure type the library uses for a missing `InResponseTo`, so
                // `failureMessage` shows the unsolicited-login message.
                result.addResult(ResultType.SUBJECT_CONFIRMATION_DATA_MISSING_IN_RESPONSE_TO);
                // The request ID is blank here, so this is not treated as a recorded test and the
                // normal error page is rendered.
                responseValidationFailed(result);
                return;
            }

            // Without a stored entity ID, the issuer of this validated response becomes it.
            boolean shouldStoreIdpEntityId = StringUtils.isBlank(idpConfiguration.getIdpEntityId());
            // Runs before the enabled, test and license checks, so a test login or a disabled IdP
            // can also set the entity ID.
            if (shouldStoreIdpEntityId) {
                storeIdpEntityId(agreedIssuer(result.getResponseObject(), result.getAssertions()));
            }

            // The evaluation is computed once and used by both the test record and the SSO
            // post-processing.
            SAMLResponseEvaluationResult evaluationResult = responseEvaluator.evaluate(idpConfiguration, result, true);

            // A disabled IdP answers as if the endpoint did not exist, except for test logins,
            // which still work.
            if (!idpConfiguration.isEnabled() && !isTest(result)) {
                renderNotFound(req, res);
                return;
            }

            // Test logins stop at the record and redirect and never log anyone in.
            if (isTest(result)) {
                recordTest(result, evaluationResult.getCode(), evaluationResult, idpConfiguration);
                return;
            }

            // The license is checked after testing, so tests keep working without a valid license.
            if (!idpConfManager.isLicenseValid()) {
                List<String> errors = new ArrayList<>();
                errors.add("Obredor SSO Plugin license is not valid. Please contact your administrator.");
                errorPageRenderer.renderErrors(jakarta.ws.rs.core.Response.Status.UNAUTHORIZED, errors, result);
                return;
            }

            // The relay state may be replaced by the session's instant-login URL before
            // post-processing decides the target.
            HttpServletRequestFacade request = HttpServletRequestFacade.of(result.getRequest());
            SsoPostProcessingResult ssoPostProcessingResult = ssoLoginPostProcessor.processSsoLoginAttempt(idpConfiguration, evaluationResult,
                    calculateRelayState(result, request));

            // Anonymous browsing and SSO login each finish the flow; any other exit condition
            // shows its message as a 400 error.
            switch (ssoPostProcessingResult.getExitCondition()){
                case ANONYMOUS_BROWSING:
                    addSsoProtectedAnonymousBrowsingSession(ssoPostProcessingResult, result);
                    break;
                case SSO_LOGIN:
                    finishAtlassianLogin(ssoPostProcessingResult, result, req, res);
                    break;
                default:
                    // `Arrays.asList` of the single message; a null message still gives a one-item
                    // list.
                    List<String> errors = Arrays.asList(ssoPostProcessingResult.getMessage());
                    errorPageRenderer.renderErrors(jakarta.ws.rs.core.Response.Status.BAD_REQUEST, errors, result);
            }

        }

        private String calculateRelayState(SamlResponseValidationResult result, HttpServletRequestFacade request) {

            // The RelayState of the response is the default target URL.
            String relayState = result.getRelayState();
            // Read from the plugin's session facade, where the instant-login target was stored
            // before the redirect to the identity provider.
            String targetUrlInSession = (String) request.getSessionKsso().getAttribute(INSTANT_LOGIN_TARGET_URL);
            // Only used when the IdP's setting allows it and the value is not blank; otherwise the
            // response's relay state stands.
            if (idpConfManager.isInstantLoginUrlInSession(idpConfiguration.getId()) && StringUtils.isNotBlank(targetUrlInSession)) {
                relayState = targetUrlInSession;
                // Removed after one use, so a later login in the same session does not reuse the
                // old target.
                request.getSessionKsso().removeAttribute(INSTANT_LOGIN_TARGET_URL);
                log.debug("Using redirect URL from web session since this is enabled in Advanced SAML settings");
            }
            return relayState;
        }

        /**
         * Logs the resolved principal into the product or collects the reasons it cannot be logged
         * in, and renders them as a 401 page. Successful paths redirect and return early.
         */
        private void finishAtlassianLogin(SsoPostProcessingResult ssoPostProcessingResult, SamlResponseValidationResult result, HttpServletRequestFacade req, HttpServletResponseFacade res) throws IOException {
            List<String> errors = new ArrayList<>();
            PrincipalEntry principalEntry =ssoPostProcessingResult.getEvaluationResult().getResolvedPrincipalEntry();
            FederatedIdentityResponseEvaluationResult evaluationResult = ssoPostProcessingResult.getEvaluationResult();
            String username = evaluationResult.getSearchedUsername();
            String targetUrl = ssoPostProcessingResult.getTargetUrl();
            // Without a resolved principal only the "not found" message is produced, using the
            // username that was searched for.
            if (principalEntry != null && principalEntry.getPrincipal().isPresent()) {
                Principal principal = principalEntry.getPrincipal().get();
                Directory userDirectory = evaluationResult.getResolvedUserDirectory();
                // The remote Crowd login only applies to CROWD directories; other directory types
                // go straight to the product login.
                if (userDirectory != null && userDirectory.getType() == DirectoryType.CROWD) {
                    try {
                        // A failure here stops the login with a 401 page and an audit entry before
                        // any session is touched.
                        authenticateUserInCrowdSSO(principal, userDirectory);
                    } catch (OperationFailedException e) {
                        errorPageRenderer.renderErrors(jakarta.ws.rs.core.Response.Status.UNAUTHORIZED, Collections.singletonList(String.format("Failed to authenticate user %s in remote Crowd directory", username)), result);
                        auditLogFacade.loginFailed(principal.getName(), "SAML", "Failed to authenticate user in remote Crowd directory.");
                        return;
                    }
                }

                // The authenticated event is published for users found in a directory, even if
                // `canLogin` then refuses them.
                boolean isPrincipalFound = principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;
                if (isPrincipalFound) {
                    hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get(), req, res);
                }
                // The host application decides whether the principal may use the product; this is
                // separate from the user's state.
                boolean canLogin = hostApp.canLogin(principal, req);
                if (canLogin && isPrincipalFound) { // Successful login for a FOUND user
                    CookieUtil.setPreviouslyUsedIdpAndUsernameCookie(idpConfiguration.getId(),
                            SessionUtil.getAndRemoveUsernameFromSession(req), HttpServletRequestFacade.of(result.getRequest()), HttpServletResponseFacade.of(result.getResponse()));
                    // The force-authn flag is read before the product login and passed to
                    // `setForcedAuthSessionId` afterwards.
                    final boolean isForceAuthInitiated = WebSudoServlet.isForceAuthInitiated(req);
                    // Logs the principal into the product on this request and response before any
                    // session attributes are set.
                    hostApp.authenticateWithProduct(req, HttpServletResponseFacade.of(result.getResponse()), principal);
                    WebSudoServlet.setForcedAuthSessionId(req, idpConfiguration.getId(), isForceAuthInitiated);
                    // `getSession(true)` makes sure a session exists after the product login.
                    // These attributes record which IdP and which username the session came from.
                    req.getSession(true).setAttribute("ksso.idp.id.session.key", idpConfiguration.getId());
                    log.debug("Setting SAML IdP Configuration ID in session after successful login: {}", idpConfiguration.getId());
                    req.getSession(true).setAttribute("ksso.idp.session.user", username);
                    // Present only when the response carried session data. The JSON stored here is
                    // what `getSessionIdentification` reads back.
                    result.getSessionIdentification().ifPresent(sessionIdentification -> {
                        log.debug("Session identification: {}", sessionIdentification);
                        final String sessionIdJson = SessionIdentificationHelper.toJson(sessionIdentification);
                        log.debug("Setting session identification object: {}", sessionIdJson);
                        req.getSession(true).setAttribute("ksso.saml.session.identification", sessionIdJson);
                        // The single-logout cookie carries the same session JSON, so a logout can
                        // be matched to this session.
                        if (idpConfiguration.isSingleLogoutEnabled()) {
                            saveSingleLogoutCookie(req, res, idpConfManager, applicationProperties, idpConfiguration.getId(), sessionIdJson);
                        }
                    });

                    // Remember-me cookie
                    if (kerbConfManager.isRemembermeCookieEnabled()) {
                        HttpServletResponseFacade response = result.getResponse();
                        hostApp.setRememberMeCookie(req, response, principal.getName());
                    }

                    // The target is normalised by `prepareTargetUrl` and sent through
                    // `SafeRedirect`. The audit entry is written only after the redirect has been
                    // sent.
                    safeRedirect.sendRedirect(prepareTargetUrl(targetUrl, req.getContextPath()), req, result.getResponse(), hostApp);
                    auditLogFacade.loginSuccess(principal.getName(), "SAML with IdP: " + idpConfiguration.getName() + ", id: " + idpConfiguration.getId());
                    return;
                } else if (!canLogin) {
                    // Gives the double-redirect path a chance first; if it handles the request, no
                    // error page is rendered.
                    if(ResumeOidcLoginServlet.tryDoubleRedirect(prepareTargetUrl(targetUrl, req.getContextPath()),
                            idpConfiguration, req, res, principalEntry, principal, hostApp, idpConfManager, safeRedirect)) {
                        return;
                    }
                    // The message names the account and the application's display name.
                    errors.add(String.format("Account %s does not have permission to use %s", username, applicationProperties.getDisplayName()));
                    auditLogFacade.loginFailed(principal.getName(), "SAML", String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                }
                // Checked separately from `canLogin`, so an inactive user who also lacks
                // permission gets both messages.
                if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                    errors.add(String.format("User %s is not active", principal.getName()));
                    auditLogFacade.loginFailed(principal.getName(), "SAML", "User is not active.");
                }
            } else {
                // No audit entry is written here because there is no principal name to record.
                errors.add(String.format("Principal (account) for %s not found. Unable to authenticate user", username));
            }

            // Nothing is rendered when no error was collected.
            if (!errors.isEmpty()) {
                errorPageRenderer.renderErrors(jakarta.ws.rs.core.Response.Status.UNAUTHORIZED, errors, result);
            }
        }


        // Redirects to the configured return URL, or to the logout confirmation page.
        @Override
        public void logoutSuccess(SamlLogoutValidationResult result) throws IOException {
            // Both request and response come from the validation result, not from separate
            // parameters.
            HttpServletResponseFacade res = result.getResponse();
            HttpServletRequestFacade req = result.getRequest();
            String id = getIdentityProviderId();

            // Fetches the current configuration by ID rather than using this SPI's copy, so a
            // return URL changed since the SPI was created is honoured.
            SamlIdpConfiguration cfg = idpConfManager.getSamlIdpById(id);

            String returnUrl = cfg.getSingleLogoutReturnURL();

            // A blank return URL means the plugin's own logout confirmation page.
            if (StringUtils.isNotBlank(returnUrl)) {
            	log.debug("Redirecting to return URL: {} for IdP id {}", returnUrl, id);
            	res.sendRedirect(returnUrl);
            } else {
            	log.debug("Redirecting to logout success page for IdP id {}", id);
            	logoutAppHelper.dispatchToLogoutConfirmed(req, res, id);
            }
        }

        @Override
        public void invalidateSession(HttpServletRequestFacade req, HttpServletResponseFacade res) {
            // The host application ends the product session; the argument order differs from this
            // method's signature (response first).
            hostApp.invalidateSession(res, req);
        }


        @Override
        public void logoutFailed(SamlLogoutValidationResult result) throws IOException {
            // Each failure type is logged with its model's keys only, not the values; the page
            // itself is rendered from the result.
            final List<String> errs = new ArrayList<>();
            HttpServletResponseFacade resp = result.getResponse();
            result.getResults().forEach( r -> {
                String ts = r.getType().name();
                errs.add(ts);
                log.debug("logoutFailed: {} => {}", ts, String.join(",", r.getModel().keySet()));
            });
            renderLogoutErrors(result, resp);
        }

        private void addSsoProtectedAnonymousBrowsingSession(final SsoPostProcessingResult ssoPostProcessingResult,
                                                             final SamlResponseValidationResult result) throws IOException {
            // The searched username may be null; the log and audit entries then say "[anonymous]".
            String username = ssoPostProcessingResult.getEvaluationResult().getSearchedUsername();
            String targetUrl = ssoPostProcessingResult.getTargetUrl();
            hostApp.addSsoProtectedAnonymousBrowsingSession(username, idpConfiguration,
                    result.getRequest(), result.getResponse(), targetUrl);
            log.debug("Added SSO-Verified Anonymous Access session after verified SAML login for: " + Option.of(username).getOrElse("[anonymous]"));
            auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"), "SSO-Verified Anonymous Access SAML with IdP: " + idpConfiguration.getName() + ", id: " + idpConfiguration.getId());
        }


        /**
         * Creates a user in the given directory with the normalised username, the name and email
         * from the recipe, and the IdP groups filtered by the configuration for this user.
         */
        private void addUser(final UserRecipe userRecipe,
                             final Directory dir,
                             final IdpConfiguration idpConfiguration,
                             final String usernameFromIdp,
                             final GroupEvaluation groupEvaluation
        ) {
            try {
                hostApp.addUser(dir,
                        hostApp.normalizeUsername(userRecipe.getUsername().getValue()),
                        userRecipe.getName().getValue(), userRecipe.getEmail().getValue(),
                        idpConfiguration.getFilteredGroupsForUser(usernameFromIdp, groupEvaluation.getAllIdpGroupNames(), hostApp), true);
            } catch (UserAlreadyExistsException e) {
                // A user who already exists is only logged as a warning; the exception is not
                // passed on.
                log.warn("Was unable to create user {} with just-in-time provisioning because the user already exist locally. Make sure your user directores are synchronized. ", hostApp.normalizeUsername(userRecipe.getUsername().getValue()));
            }
        }

        @Override
        public int getIssueInstantLifeTimeMs() {
            // 30000 ms, i.e. 30 seconds, passed to the library as the issue-instant lifetime.
            return 30000;
        }

        @Override
        public boolean isForceAuthn(HttpServletRequestFacade request) {
            log.debug("WebSudo isForceAuthn queryString: {}",request.getQueryString());
            // Java precedence reads this as (test and "force" present) or the session's
            // "ForceAuthInitiated" flag. A non-test login with "force" is not forced unless
            // WebSudo or an earlier request set the flag.
            return isTest(request) && request.getParameter("force") != null // force parameter on a test login
                    // or for login(=non-test) a forced login has been initialized from WebSudo:
                    || request.getSessionKsso().getAttribute("ForceAuthInitiated") != null;
        }

        @Override
        public String getRelayState(HttpServletRequestFacade request, LogoutRequest logoutRequest) {
            // Logout requests never carry a relay state from this SPI.
            return null;
        }

        @Override
        public String getRelayState(HttpServletRequestFacade request, AuthnRequest authnRequest) {
            // An explicit "target" parameter wins even on a test login, so that request would not
            // be recorded as a test.
            String target = request.getParameter("target");
            if (target != null) {
                // Only spaces and tildes are percent-encoded: "a b~c" becomes "a%20b%7Ec". Other
                // characters pass through unchanged.
                return target.replaceAll(" ", "%20").replaceAll("~", "%7E");
            }
            // A test login with no target records the outgoing request, formatted as XML, under
            // its ID and the client address.
            if (isTest(request)) {
                try {
                    String authnRequestFormatted = XmlUtils.formatXml(XMLObjectSupport.marshall(authnRequest));
                    idpConfManager.recordTestStarted(idpConfiguration.getId(), authnRequest.getID(), authnRequestFormatted, kerbConfManager.getRemoteIpAddress(request));
                    // "test" comes back as the response's RelayState, which is what
                    // `isTest(result)` checks.
                    return "test";
                } catch (MarshallingException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }

        @Override
        public boolean isEncryptedAssertionsRequired() {
            // Read from this SPI's copy of the configuration.
            return idpConfiguration.isEncryptedAssertionsRequired();
        }

        @Override
        public boolean isMultipleAssertionsAllowed() {
            // These two settings are global dark features, not per-IdP settings.
            return kerbConfManager.isAllowMultipleSamlAssertions();
        }

        @Override
        public boolean isWeakEncryptionAlgorithmsAllowed() {
            return kerbConfManager.isAllowWeakSamlEncryptionAlgorithms();
        }

        @Override
        public boolean isSingleLogoutEnabled() {
            // Also decides in `finishAtlassianLogin` whether the single-logout cookie is set.
            return idpConfiguration.isSingleLogoutEnabled();
        }

        @Override
        public String getIdpSingleLogoutServiceURL() {
            return idpConfiguration.getSingleLogoutServiceURL();
        }

        private boolean isTest(SamlResponseValidationResult result) {
            // Matches the relay state set by `getRelayState` for test logins.
            return "test".equals(result.getRelayState());
        }

        private boolean isTest(HttpServletRequestFacade request) {
            // Request-side test detection is delegated to `TestUtils`, which decides from the
            // request alone.
            return TestUtils.isTest(request);
        }

    }





    /**
     * Target URL for the redirect after login: the context root when missing, "None" or pointing
     * at the SAML endpoints, otherwise the given URL with spaces replaced by '+'.
     */
    private static String prepareTargetUrl(String targetUrl, String contextPath) {
        // This keeps the user from landing back on the SAML endpoints after login. Example with
        // context path "/ctx": blank, "None" or "/ctx/plugins/servlet/no.obredor.saml/sp/x/login"
        // give "/ctx/", while "/ctx/a b" gives "/ctx/a+b".
        if (StringUtils.isBlank(targetUrl)
                || "None".equals(targetUrl)
                || StringUtils.startsWith(targetUrl, contextPath + "/plugins/servlet/no.obredor.saml/sp/")) {
            targetUrl = contextPath + "/";
        } else {
            targetUrl = targetUrl.replaceAll(" ", "+");
        }
        return targetUrl;
    }

    /**
     * Sets the "ksso_idp_session_data" cookie holding the IdP ID, the given key and the optional
     * session JSON, joined by "#" and Base64-encoded as UTF-8. With a null `idpIdSessionKey` no
     * cookie is set.
     */
    public static void saveSingleLogoutCookie(HttpServletRequestFacade request, HttpServletResponseFacade response,
                                              IdpConfManager idpConfManager, ApplicationProperties applicationProperties,
                                              String idpIdSessionKey, String sessionKey) {
        String sessionCookieValue = null;
        IdpConfiguration idpConf = null;
        // The configuration is looked up by `idpIdSessionKey`; `finishAtlassianLogin` passes the
        // IdP ID here, so the same ID appears twice in the value.
        if (idpIdSessionKey != null) {
            idpConf = idpConfManager.getIdentityProviderById(idpIdSessionKey);
            // Example: ID "abc" and session JSON "{}" give "abc#abc#{}" before encoding; without a
            // session key it is "abc#abc".
            sessionCookieValue = idpConf.getId() + "#" + idpIdSessionKey;
            if (sessionKey != null) {
                sessionCookieValue = sessionCookieValue + "#" + sessionKey;
            }
            // Base64 keeps "#", quotes and braces from the JSON out of the raw cookie value.
            sessionCookieValue = Base64.getEncoder().encodeToString(sessionCookieValue.getBytes(StandardCharsets.UTF_8));
        }
        if (sessionCookieValue != null) {
            // The cookie's security attributes are set by `CookieSecurity` from the application
            // properties.
            CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "ksso_idp_session_data", sessionCookieValue);
            // Scoped to the whole context path, so every page of the application sends the cookie
            // back.
            cookie.setPath(request.getContextPath() + "/");
            response.addCookie(cookie);
        }
    }

}
