/*
 * Keeps a username under one session attribute for later pickup: storing null clears it, and
 * reading removes it, so each stored value is returned at most once.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import org.obredor.samllib.spi.ServiceProviderSpi;

public class SessionUtil {

    /**
     * The key is the ServiceProviderSpi class name plus "_username", so storing and retrieving
     * share it.
     */
    public static final String IDP_USERNAME_ATTRIBUTE_NAME =  ServiceProviderSpi.class.getName() + "_username";

    public static void storeUsernameInSession(HttpServletRequestFacade req, String username) {
        if (username != null) {
            req.getSessionKsso().setAttribute(IDP_USERNAME_ATTRIBUTE_NAME, username);
        } else {
            req.getSessionKsso().removeAttribute(IDP_USERNAME_ATTRIBUTE_NAME);
        }
    }

    public static String getAndRemoveUsernameFromSession(HttpServletRequestFacade req) {
        String usernameFromSession = (String) req.getSessionKsso(true).getAttribute(IDP_USERNAME_ATTRIBUTE_NAME);
        req.getSessionKsso().removeAttribute(IDP_USERNAME_ATTRIBUTE_NAME);
        return usernameFromSession;
    }
}
