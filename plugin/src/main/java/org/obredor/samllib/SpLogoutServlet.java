/*
 * Handles both directions of SAML single logout, with the subclass choosing the SPI per request.
 * GET and POST share one path. They differ only in whether the message is inflated and whether the
 * raw query string is passed on for Redirect signature checking. Incoming requests are validated
 * before the local session is ended. Every message this servlet sends uses the Redirect binding.
 * Outcomes are reported through the SPI's logoutSuccess and logoutFailed.
 */
package org.obredor.samllib;

import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.common.SAMLVersion;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.LogoutResponse;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.SessionIndex;
import obredor.shaded.org.opensaml.saml.saml2.core.Status;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;

import org.apache.commons.lang3.StringUtils;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlLogoutValidator;
import org.obredor.samllib.validation.ValidationResult;

/**
 * The service provider's single logout endpoint (HTTP-Redirect and HTTP-POST bindings).
 * <ul>
 * <li>A LogoutRequest from the identity provider is validated; the local session is ended and a
 * LogoutResponse goes back to the identity provider.</li>
 * <li>A LogoutResponse from the identity provider ends a logout started here: logoutSuccess or
 * logoutFailed.</li>
 * <li>Anything else starts a logout here: the local session is ended and, when single logout is
 * set up and the session came from the identity provider, a LogoutRequest is sent to it.</li>
 * </ul>
 */
public abstract class SpLogoutServlet extends HttpServletFacade {

    /** The SPI for the identity provider this request is for, or null when there is none. */
    protected abstract ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req);

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        handle(req, resp, true);
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        handle(req, resp, false);
    }

    /**
     * redirectBinding is true for GET. The message is then deflated, and any signature sits in the
     * query string rather than in the XML.
     */
    private void handle(HttpServletRequestFacade req, HttpServletResponseFacade resp, boolean redirectBinding) throws IOException {
        ServiceProviderSpi spi = getServiceProviderSpi(req);
        if (spi == null) {
            resp.sendError(404);
            return;
        }
        SamlLogoutValidationResult result = new SamlLogoutValidationResult(req, resp, spi);
        // Only the Redirect binding carries a query signature, so POST passes null here.
        String rawQuery = redirectBinding ? req.getQueryString() : null;
        // SAMLRequest is checked first, so a request carrying both parameters is handled as a
        // LogoutRequest.
        if (req.getParameter("SAMLRequest") != null) {
            XMLObject message = decode(req.getParameter("SAMLRequest"), redirectBinding, result);
            // A decode failure has already added a parse error to result. A message of another
            // type reaches logoutFailed with no result added.
            if (!(message instanceof LogoutRequest)) {
                spi.logoutFailed(result);
                return;
            }
            LogoutRequest logoutRequest = (LogoutRequest) message;
            new SamlLogoutValidator(spi).validateRequest(logoutRequest, rawQuery, Instant.now(), result);
            if (!result.getResults().isEmpty()) {
                spi.logoutFailed(result);
                return;
            }
            // The session is ended only after validation passes and before the LogoutResponse is
            // built. Success is therefore reported to the identity provider only once the session
            // is gone.
            spi.invalidateSession(req, resp);
            // The incoming RelayState is sent back unchanged.
            sendLogoutResponse(req, resp, spi, logoutRequest, req.getParameter("RelayState"));
        } else if (req.getParameter("SAMLResponse") != null) {
            XMLObject message = decode(req.getParameter("SAMLResponse"), redirectBinding, result);
            if (!(message instanceof LogoutResponse)) {
                spi.logoutFailed(result);
                return;
            }
            new SamlLogoutValidator(spi).validateResponse((LogoutResponse) message, rawQuery, result);
            if (result.getResults().isEmpty()) {
                spi.logoutSuccess(result);
            } else {
                spi.logoutFailed(result);
            }
        } else {
            // With neither SAML parameter present, the user is starting logout here.
            startLogout(req, resp, spi, result);
        }
    }

    /**
     * Turns any decoding exception into a RESPONSE_PARSE_FAILED entry and a null return, which the
     * caller's instanceof check then rejects.
     */
    private static XMLObject decode(String encoded, boolean deflated, SamlLogoutValidationResult result) {
        try {
            return SamlBindings.decode(encoded, deflated);
        } catch (Exception e) {
            result.addResult(new ValidationResult(ResultType.RESPONSE_PARSE_FAILED.getDescription(),
                    ResultType.RESPONSE_PARSE_FAILED, null));
            return null;
        }
    }

    private void startLogout(HttpServletRequestFacade req, HttpServletResponseFacade resp, ServiceProviderSpi spi,
                             SamlLogoutValidationResult result) throws IOException {
        Optional<SAMLSessionIdentification> session = spi.getSessionIdentification(req);
        String sloUrl = spi.getIdpSingleLogoutServiceURL();
        // Read before the session, which holds it, is ended.
        spi.invalidateSession(req, resp);
        // Any one of three conditions ends in a purely local logout. These are single logout being
        // off, an SLO URL that is null, empty or whitespace, or no identity provider session
        // recorded for the user.
        if (!spi.isSingleLogoutEnabled() || StringUtils.isBlank(sloUrl) || !session.isPresent()) {
            spi.logoutSuccess(result);
            return;
        }
        LogoutRequest logoutRequest = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        logoutRequest.setID(spi.nextSamlRequestId());
        logoutRequest.setVersion(SAMLVersion.VERSION_20);
        logoutRequest.setIssueInstant(Instant.now());
        logoutRequest.setDestination(sloUrl);
        logoutRequest.setIssuer(issuer(spi, req));
        // The request names the session by the NameID value and format read from the SPI's session
        // data, plus the SessionIndex when one is present.
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(session.get().getNameId());
        nameId.setFormat(session.get().getNameIdFormat());
        logoutRequest.setNameID(nameId);
        if (session.get().getSessionIndex() != null) {
            SessionIndex sessionIndex = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndex.setValue(session.get().getSessionIndex());
            logoutRequest.getSessionIndexes().add(sessionIndex);
        }
        // The request is signed in the query when the SPI has a private key.
        String relayState = spi.getRelayState(req, logoutRequest);
        resp.setHeader("Cache-Control", "no-cache, no-store");
        resp.sendRedirect(SamlBindings.redirectUrl(sloUrl, "SAMLRequest", logoutRequest, relayState, spi.getSigningCredential()));
    }

    private void sendLogoutResponse(HttpServletRequestFacade req, HttpServletResponseFacade resp, ServiceProviderSpi spi,
                                    LogoutRequest logoutRequest, String relayState) throws IOException {
        // Replies go to the same SLO URL that outgoing requests use.
        String sloUrl = spi.getIdpSingleLogoutServiceURL();
        if (StringUtils.isBlank(sloUrl)) {
            // Nowhere to answer: the session is ended, so finish as a completed logout.
            spi.logoutSuccess(new SamlLogoutValidationResult(req, resp, spi));
            return;
        }
        LogoutResponse logoutResponse = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        logoutResponse.setID(spi.nextSamlRequestId());
        logoutResponse.setVersion(SAMLVersion.VERSION_20);
        logoutResponse.setIssueInstant(Instant.now());
        logoutResponse.setDestination(sloUrl);
        // InResponseTo ties this reply to the identity provider's request ID.
        logoutResponse.setInResponseTo(logoutRequest.getID());
        logoutResponse.setIssuer(issuer(spi, req));
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        // The status is always Success, because this method runs only after validation passed and
        // the session was ended.
        code.setValue(StatusCode.SUCCESS);
        status.setStatusCode(code);
        logoutResponse.setStatus(status);
        resp.setHeader("Cache-Control", "no-cache, no-store");
        // The reply uses the Redirect binding even when the request came by POST.
        resp.sendRedirect(SamlBindings.redirectUrl(sloUrl, "SAMLResponse", logoutResponse, relayState, spi.getSigningCredential()));
    }

    private static Issuer issuer(ServiceProviderSpi spi, HttpServletRequestFacade req) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(spi.getIssuerName(req));
        return issuer;
    }

    /**
     * The cast is unchecked. The caller's target type must match the element named, or a
     * ClassCastException occurs at the assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(javax.xml.namespace.QName name) {
        return (T) XMLObjectSupport.buildXMLObject(name);
    }
}
