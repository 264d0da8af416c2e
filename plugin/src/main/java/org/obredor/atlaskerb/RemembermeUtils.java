/*
 * Helpers for Seraph remember-me cookies. setRememberMeCookie gets the authenticator's
 * RememberMeService by reflection and adds a cookie for the given user. userHasRememberMeCookie
 * reports whether the feature is enabled and the request carries one of Seraph's remember-me
 * cookie names.
 */
package org.obredor.atlaskerb;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemembermeUtils {
    
    private static final Logger log = LoggerFactory.getLogger(RemembermeUtils.class);
    
    public static void setRememberMeCookie( HttpServletRequestFacade request, HttpServletResponseFacade response, String username ) {
        // set remember me cookie
        try {
            // If the configured authenticator is not a DefaultAuthenticator, the cast throws
            // ClassCastException, which the catch below handles.
            DefaultAuthenticator authenticator =
                    (DefaultAuthenticator)SecurityConfigFactory.getInstance().getAuthenticator();
            
            Class<?> authClass = DefaultAuthenticator.class;
            // getDeclaredMethod finds only methods declared on DefaultAuthenticator itself.
            // setAccessible lets the call go through even if the method is not public.
            Method getRememberMeMethod = authClass.getDeclaredMethod("getRememberMeService");
            getRememberMeMethod.setAccessible( true );
            
            RememberMeService rememberMeService =
                (RememberMeService)getRememberMeMethod.invoke(authenticator);
            rememberMeService.addRememberMeCookie(request, response, username);
            
            log.debug("Remember My Login cookie was set for " + username );
        }
        catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassCastException e) {
            log.error("Problem calling authenticator to set Remember My Login cookie" + e);
        }
    }
    
    public static boolean userHasRememberMeCookie(HttpServletRequestFacade req, KerbConfManager kerbConfManager) {
        // When the feature is disabled the result is false without looking at any cookies. The
        // null check covers a request that has no cookies.
        if (kerbConfManager.isRemembermeCookieEnabled() && req.getCookies() != null) {
            for( CookieFacade cookie: req.getCookiesKsso()) {
                // Either cookie name counts as a remember-me cookie.
                if ( "seraph.rememberme.cookie".equals(cookie.getName()) || "seraph.confluence".equals(cookie.getName()) ) {
                    return true;
                }
            }
        }
        
        return false;
    }

}
