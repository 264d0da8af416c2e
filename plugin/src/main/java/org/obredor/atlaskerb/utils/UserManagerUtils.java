/*
 * Null-tolerant helpers around the SAL UserManager. They read names from principals and profiles,
 * check system-administrator status by profile or by username, and resolve the logged-in user
 * through a per-session cache stored under the KSSO_loggedInUser attribute.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpSessionFacade;

import io.vavr.control.Option;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;

public class UserManagerUtils {
    public static final String LOGGED_IN_USER_SESSION_ATTRIBUTE = "KSSO_loggedInUser";

    /**
     * A null principal yields the literal name anonymous.
     */
    public static String nullsafeUsernameOrAnonymous(Principal principal) {
        return Option.of(principal)
                .map(Principal::getName)
                .getOrElse("anonymous");
    }

    /**
     * A null profile, or a blank or null username, gives an empty Option.
     */
    public static Option<String> extractUsername(UserProfile userProfile) {
        return Option.of(userProfile)
                .map(UserProfile::getUsername)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * A null manager, profile or user key each give false. The flatMap(Option::of) step turns a
     * null key into an empty Option before isSystemAdmin is called.
     */
    public static boolean isSystemAdmin(UserProfile userProfile, UserManager userManager) {
        if (userManager == null)
            return false;

        return Option.of(userProfile)
                .map(UserProfile::getUserKey)
                .flatMap(Option::of)
                .map(userManager::isSystemAdmin)
                .getOrElse(false);
    }

    /**
     * An unknown username still ends in false. The null profile from getUserProfile is passed into
     * the profile overload, whose Option.of check returns false.
     */
    public static boolean isSystemAdmin(String username, UserManager userManager) {
        if (userManager == null)
            return false;

        return Option.of(username)
                .map(userManager::getUserProfile)
                .map(userProfile -> isSystemAdmin(userProfile, userManager))
                .getOrElse(false);
    }

    /**
     * Returns the profile cached in the session when one is present. Otherwise it asks
     * getRemoteUser and stores a non-null result, so later requests in the same session skip that
     * lookup. A missing session, a missing remote user or any exception gives null.
     */
    public static UserProfile getLoggedInUser(UserManager userManager, HttpServletRequestFacade req) {
        try {
            HttpSessionFacade session = req.getSessionKsso();
            if (session == null)
                return null;

            UserProfile user = (UserProfile)req.getSessionKsso().getAttribute(UserManagerUtils.LOGGED_IN_USER_SESSION_ATTRIBUTE);
            if (user != null)
                return user;

            UserProfile userFound = userManager.getRemoteUser();
            if (userFound == null)
                return null;

            session.setAttribute(UserManagerUtils.LOGGED_IN_USER_SESSION_ATTRIBUTE, userFound);
            return userFound;
        } catch (Exception e) {
            return null;
        }
    }
}
