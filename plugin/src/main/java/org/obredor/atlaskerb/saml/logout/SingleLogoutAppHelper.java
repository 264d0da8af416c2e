package org.obredor.atlaskerb.saml.logout;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Plugin component which handles all logic which differs between different applications
 */
public interface SingleLogoutAppHelper {
    /**
     * Override to validate the XSRF token if desired, and return false if invalid
     */
    boolean optionallyValidateXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res);

    /**
     * Returns the XSRF parameter name and token, if both are available
     */
    Optional<Pair<String, String>> getStoredXsrfToken(HttpServletRequestFacade req, HttpServletResponseFacade res, boolean create);

    /**
     * Starts single logout with the IdP identified by idpId by answering the request. Callers must
     * not continue the filter chain afterwards.
     */
    void initiateLogout(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException;

    /**
     * Will be called by app when the logout has been confirmed
     */
    void dispatchToLogoutConfirmed(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException;

    /**
     * Protocol used to pick some of the logout outcomes
     */
    enum Protocol {SAML, OIDC}

    /**
     * Reads the IdP session cookie and stores the IdP session id in the session.
     *
     * @return the idp id from the cookie, or null if there is no such cookie
     */
    String getIdpSessionIdFromCookieAndSetInSession(HttpServletRequestFacade req, HttpServletResponseFacade res);


    /**
     * URL, relative to the context path, where this application sends users after logout.
     */
    String getDefaultLogoutReturnUrl(HttpServletRequestFacade req, HttpServletResponseFacade res, Protocol protocol);


}
