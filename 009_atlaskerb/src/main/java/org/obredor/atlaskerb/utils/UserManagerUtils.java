package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;

public class UserManagerUtils {
    /**
     * Provided we get a {@link Principal}, and it's name isn't null, we get a
     * string. If either one is null, we get "anonymous" instead.
     *
     * @param principal A {@link Principal}, which may be null.
     * @return The user name, or "anonymous" if we have no user.
     */
    public static String nullsafeUsernameOrAnonymous(Principal principal) {
        // flatMap turns a null name into None, so a principal without a name also falls back to
        // "anonymous".
        return Option.of(principal)
                .map(Principal::getName)
                .flatMap(Option::of)
                .getOrElse("anonymous");
    }

    /**
     * A blank username counts as no username.
     */
    public static Option<String> extractUsername(UserProfile userProfile) {
        return Option.of(userProfile)
                .map(UserProfile::getUsername)
                .filter(StringUtils::isNotBlank);
    }

    public static boolean isSystemAdmin(UserProfile userProfile, UserManager userManager) {
        if (userManager == null)
            return false;

        // A profile with a null user key gives false without asking the user manager.
        return Option.of(userProfile)
                .map(UserProfile::getUserKey)
                .flatMap(Option::of)
                .map(userManager::isSystemAdmin)
                .getOrElse(false);
    }

    public static boolean isSystemAdmin(String username, UserManager userManager) {
        if (userManager == null)
            return false;

        // If getUserProfile returns null, the overload below receives null and returns false.
        return Option.of(username)
                .map(userManager::getUserProfile)
                .map(userProfile -> UserManagerUtils.isSystemAdmin(userProfile, userManager))
                .getOrElse(false);
    }
}
