/*
 * Detects HTTP Basic authentication by checking whether the Authorization header, lowercased,
 * starts with "basic"; a missing header yields false.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

public class AuthorizationUtil {

    public static boolean isBasicAuth(HttpServletRequestFacade req) {
        var authorization = req.getHeader("Authorization");
        return authorization != null && authorization.toLowerCase().startsWith("basic");
    }
}
