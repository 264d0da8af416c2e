/*
 * Carries the outcome of one logout step together with the servlet request, response and SPI it
 * happened under. SamlLogoutValidator appends failures to it, and the SPI's logoutSuccess and
 * logoutFailed take it.
 */
package org.obredor.samllib.validation;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.util.ArrayList;
import java.util.List;

import org.obredor.samllib.spi.ServiceProviderSpi;

/**
 * The outcome of a single logout step (a LogoutRequest or LogoutResponse received, or a logout
 * started here): the failed checks, none when it succeeded.
 */
public class SamlLogoutValidationResult {
    private final HttpServletRequestFacade request;
    private final HttpServletResponseFacade response;
    private final ServiceProviderSpi serviceProviderSpi;
    /**
     * Starts empty and only grows; an empty list after validation means the step succeeded.
     */
    private final List<ValidationResult> results = new ArrayList<>();

    public SamlLogoutValidationResult(HttpServletRequestFacade request, HttpServletResponseFacade response,
                                      ServiceProviderSpi serviceProviderSpi) {
        this.request = request;
        this.response = response;
        this.serviceProviderSpi = serviceProviderSpi;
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

    /**
     * Returns the live list, so callers see later additions and can add results directly.
     */
    public List<ValidationResult> getResults() {
        return results;
    }

    public void addResult(ValidationResult result) {
        results.add(result);
    }
}
