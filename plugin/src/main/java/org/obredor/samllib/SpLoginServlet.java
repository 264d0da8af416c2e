/*
 * Runs the service provider side of SAML login, with the subclass choosing the SPI per request. A
 * GET builds an AuthnRequest through the SPI, stores its ID in the SPI's authentication state
 * cache and sends it by Redirect or POST. A later POST decodes the SAMLResponse and hands it to a
 * validator built with that cache and the replay cache. Every outcome, success or failure, is
 * passed back to the SPI rather than rendered here.
 */
package org.obredor.samllib;

import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.time.Instant;

import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;

import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.obredor.samllib.validation.ValidationResult;

/**
 * The service provider's login endpoint. GET sends the browser to the identity provider with an
 * AuthnRequest (HTTP-POST binding when the request attribute "usePostBinding" is true, else
 * HTTP-Redirect), remembering its ID. POST is the assertion consumer service: it validates the
 * SAML Response and hands the result to the ServiceProviderSpi.
 */
public abstract class SpLoginServlet extends HttpServletFacade {

    /** The SPI for the identity provider this request is for, or null when there is none. */
    protected abstract ServiceProviderSpi getServiceProviderSpi(HttpServletRequestFacade req);

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        ServiceProviderSpi spi = getServiceProviderSpi(req);
        if (spi == null) {
            resp.sendError(404);
            return;
        }
        AuthnRequest authnRequest = spi.buildAuthnRequest(req);
        String relayState = spi.getRelayState(req, authnRequest);
        // The ID is stored before the browser leaves, so the validator, which receives this cache
        // on the POST, can look the request up later.
        spi.getAuthnStateCache(req).put(authnRequest.getID(), new AuthnState());
        String destination = spi.getIdpDestination(req);
        // Only a Boolean TRUE attribute selects POST. A missing attribute, or the string "true",
        // falls back to Redirect.
        if (Boolean.TRUE.equals(req.getAttribute("usePostBinding"))) {
            SamlBindings.sendPost(resp, destination, "SAMLRequest", authnRequest, relayState, spi.getSigningCredential());
        } else {
            resp.setHeader("Cache-Control", "no-cache, no-store");
            resp.sendRedirect(SamlBindings.redirectUrl(destination, "SAMLRequest", authnRequest, relayState,
                    spi.getSigningCredential()));
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        ServiceProviderSpi spi = getServiceProviderSpi(req);
        if (spi == null) {
            resp.sendError(404);
            return;
        }
        // The result gathers every failure found, and records the instant at which the response
        // arrived.
        SamlResponseValidationResult result = new SamlResponseValidationResult(req, resp, spi, Instant.now());
        result.setRelayState(req.getParameter("RelayState"));
        String encoded = req.getParameter("SAMLResponse");
        if (encoded == null) {
            result.addResult(ResultType.RESPONSE_MISSING);
            spi.responseValidationFailed(result);
            return;
        }
        XMLObject message;
        try {
            // Responses to this endpoint are Base64 only, so decode is told not to inflate. Any
            // decoding or parsing exception ends up in the not-a-Response case below.
            message = SamlBindings.decode(encoded, false);
        } catch (Exception e) {
            message = null;
        }
        // This also rejects well-formed SAML of another type, such as a LogoutResponse, and
        // reports it the same way as unparsable input.
        if (!(message instanceof Response)) {
            result.addResult(new ValidationResult(ResultType.RESPONSE_PARSE_FAILED.getDescription(),
                    ResultType.RESPONSE_PARSE_FAILED, null));
            spi.responseValidationFailed(result);
            return;
        }
        new SamlResponseValidator(spi.getReplayCache(), spi.getAuthnStateCache(req), spi).validate((Response) message, result);
        // Success means only that the validator added no results.
        if (result.getResults().isEmpty()) {
            spi.responseValidationSucceded(result, req, resp);
        } else {
            spi.responseValidationFailed(result);
        }
    }
}
