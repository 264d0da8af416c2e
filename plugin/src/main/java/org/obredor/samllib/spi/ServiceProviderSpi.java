package org.obredor.samllib.spi;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.storage.ReplayCache;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;

import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;

/**
 * What the SAML protocol code asks of the application for one identity provider: addresses,
 * credentials, caches, policies, and what to do with validated or refused messages.
 */
public interface ServiceProviderSpi {

    String getIdentityProviderId();

    /** Null turns the replay check off. */
    ReplayCache getReplayCache();

    AuthnStateCache getAuthnStateCache(HttpServletRequestFacade req);

    /** The identity provider's single sign-on address, where AuthnRequests go. */
    String getIdpDestination(HttpServletRequestFacade req);

    /** This service provider's assertion consumer address (Recipient and Destination of Responses). */
    String getACSLocation(HttpServletRequestFacade req);

    /** This service provider's single logout address. */
    String getLogoutLocation(HttpServletRequestFacade req);

    /** This service provider's entity ID: the issuer of its requests and the audience of assertions. */
    String getIssuerName(HttpServletRequestFacade req);

    /** The identity provider's entity ID; null accepts any issuer. */
    String getExpectedIdpIssuer();

    /** The service provider's key: signs requests, decrypts assertions. */
    Credential getSigningCredential();

    String nextSamlRequestId();

    /** The identity provider credentials that may have made this signature. */
    List<Credential> getIdentityProviderCredentials(Signature signature);

    List<Credential> getAllIdentityProviderCredentials();

    AuthnRequest buildAuthnRequest(HttpServletRequestFacade req);

    Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequestFacade req);

    SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy();

    void responseValidationFailed(SamlResponseValidationResult result) throws IOException;

    void responseValidationSucceded(SamlResponseValidationResult result, HttpServletRequestFacade req,
                                    HttpServletResponseFacade res) throws IOException;

    void renderNotFound(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException;

    void logoutSuccess(SamlLogoutValidationResult result) throws IOException;

    void logoutFailed(SamlLogoutValidationResult result) throws IOException;

    void invalidateSession(HttpServletRequestFacade req, HttpServletResponseFacade res);

    /** How far, in milliseconds, a message's IssueInstant may lie from now. */
    int getIssueInstantLifeTimeMs();

    boolean isForceAuthn(HttpServletRequestFacade req);

    String getRelayState(HttpServletRequestFacade req, LogoutRequest logoutRequest);

    String getRelayState(HttpServletRequestFacade req, AuthnRequest authnRequest);

    boolean isEncryptedAssertionsRequired();

    boolean isMultipleAssertionsAllowed();

    boolean isWeakEncryptionAlgorithmsAllowed();

    boolean isSingleLogoutEnabled();

    String getIdpSingleLogoutServiceURL();
}
