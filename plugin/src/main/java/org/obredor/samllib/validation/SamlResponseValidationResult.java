/*
 * Accumulates the state of validating one SAML Response: failures, assertions, the answered
 * request ID, the RelayState and the resulting session. Code in this package fills it through the
 * package-private setters and adders, and the SPI's success and failure callbacks take it. now is
 * fixed at construction, so every time check in one validation uses the same instant.
 */
package org.obredor.samllib.validation;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;

import org.obredor.samllib.spi.ServiceProviderSpi;

/**
 * The outcome of validating one SAML Response: the failed checks (none means valid), the
 * assertions (decrypted ones included), the request it answers and the session it starts. All time
 * checks are made as of getNow().
 */
public class SamlResponseValidationResult {
    private final HttpServletRequestFacade request;
    private final HttpServletResponseFacade response;
    private final ServiceProviderSpi serviceProviderSpi;
    private final Instant now;
    /**
     * Failures in the order they were added; an empty list means the response is valid.
     */
    private final List<ValidationResult> results = new ArrayList<>();
    private final List<Assertion> assertions = new ArrayList<>();
    /**
     * Holds only the decrypted assertions; each one is also in assertions (see
     * addDecryptedAssertion).
     */
    private final List<Assertion> decryptedAssertions = new ArrayList<>();
    /**
     * Stays null until code in this package sets it.
     */
    private Response responseObject;
    private String authnRequestID;
    private String relayState;
    private SAMLSessionIdentification sessionIdentification;

    public SamlResponseValidationResult(HttpServletRequestFacade request, HttpServletResponseFacade response,
                                        ServiceProviderSpi serviceProviderSpi, Instant now) {
        this.request = request;
        this.response = response;
        this.serviceProviderSpi = serviceProviderSpi;
        this.now = now;
    }

    public HttpServletRequestFacade getRequest() {
        return request;
    }

    public HttpServletResponseFacade getResponse() {
        return response;
    }

    public ServiceProviderSpi getServiceProviderSpi() {
        return serviceProviderSpi;
    }

    public Instant getNow() {
        return now;
    }

    public Response getResponseObject() {
        return responseObject;
    }

    void setResponseObject(Response responseObject) {
        this.responseObject = responseObject;
    }

    /** Plain and decrypted assertions of the response. */
    public List<Assertion> getAssertions() {
        // A read-only view over the live list, so later additions show through but callers cannot
        // change it.
        return Collections.unmodifiableList(assertions);
    }

    void addAssertion(Assertion assertion) {
        assertions.add(assertion);
    }

    public List<Assertion> getDecryptedAssertions() {
        return Collections.unmodifiableList(decryptedAssertions);
    }

    void addDecryptedAssertion(Assertion assertion) {
        decryptedAssertions.add(assertion);
        // Added to both lists, so getAssertions holds plain and decrypted assertions together,
        // while getDecryptedAssertions tells which ones were encrypted.
        assertions.add(assertion);
    }

    public boolean hasDecryptedAssertions() {
        return !decryptedAssertions.isEmpty();
    }

    /** The ID of the AuthnRequest this response answers (its InResponseTo), or null when unsolicited. */
    public String getAuthnRequestID() {
        return authnRequestID;
    }

    void setAuthnRequestID(String authnRequestID) {
        this.authnRequestID = authnRequestID;
    }

    public String getRelayState() {
        return relayState;
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public List<ValidationResult> getResults() {
        // Unlike the assertion getters, this returns the mutable list itself.
        return results;
    }

    public void addResult(ResultType type) {
        // The failure gets the type's default description and no model.
        results.add(new ValidationResult(type.getDescription(), type, null));
    }

    public void addResult(ValidationResult result) {
        results.add(result);
    }

    public Optional<SAMLSessionIdentification> getSessionIdentification() {
        // Empty until setSessionIdentification is called with a non-null value.
        return Optional.ofNullable(sessionIdentification);
    }

    void setSessionIdentification(SAMLSessionIdentification sessionIdentification) {
        this.sessionIdentification = sessionIdentification;
    }
}
