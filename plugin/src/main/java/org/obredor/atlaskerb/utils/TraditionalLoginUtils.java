/*
 * Decides whether password ("traditional") login is allowed, using two switches from
 * KerbConfManager: one for licensed users and one for unlicensed users, which only counts when JSM
 * is installed. Login counts as blocked for a whole group only when its switch is on and no
 * exception is configured, meaning no allowed directories and empty allow and disallow group
 * lists. Any configured exception makes the answer depend on the user, settled by
 * UserLookupService's directory and group lookup. evaluateIfUserShouldBeAllowedToLogin runs the
 * blanket checks first and does the per-user lookup only when neither blanket answer applies.
 */
package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public class TraditionalLoginUtils {

    /**
     * The EVERYONE values come from configuration alone, while the USER values needed a lookup of
     * the given username.
     */
    public enum TraditionalLoginStatus {
        ALLOWED_FOR_EVERYONE,
        ALLOWED_FOR_USER,
        PREVENTED_FOR_EVERYONE,
        PREVENTED_FOR_USER
    }

    public static boolean shouldTraditionalLoginBePreventedForThisPage(KerbConfManager kerbConfManager,
                                                                       UserLookupService userLookupService,
                                                                       HostApp hostApp, HttpServletRequestFacade req) {
        // The JSM login page uses the all-users rule; a null request or any other page uses the
        // licensed-users rule alone.
        if (req != null && hostApp.isJsmLoginPage(req)) {
            return isTraditionalLoginPreventedForAllUsers(kerbConfManager, userLookupService);
        } else {
            return isTraditionalLoginPreventedForAllLicensedUsers(kerbConfManager, userLookupService);
        }
    }

    public static boolean isTraditionalLoginPreventedForAllUsers(KerbConfManager kerbConfManager,
                                                                 UserLookupService userLookupService) {
        // Without JSM the unlicensed switch is ignored, so only the licensed rule decides.
        if (kerbConfManager.isJsmInstalled()) {
            return isTraditionalLoginPreventedForAllUnlicensedUsers(kerbConfManager, userLookupService) && isTraditionalLoginPreventedForAllLicensedUsers(kerbConfManager, userLookupService);
        } else {
            return isTraditionalLoginPreventedForAllLicensedUsers(kerbConfManager, userLookupService);
        }
    }

    public static boolean isTraditionalLoginPreventedForAllLicensedUsers(KerbConfManager kerbConfManager, UserLookupService userLookupService) {
        // Example: switch on, no allowed directories, empty allow groups, disallow groups {"x"}
        // gives false, because a disallow list means each user must be checked.
        return kerbConfManager.isTraditionalLoginPrevented() &&
               userLookupService.getCachedDirectoriesAllowingTraditionalLogin().isEmpty() &&
               kerbConfManager.getAllowTraditionalLoginGroups().isEmpty() &&
               kerbConfManager.getDisallowTraditionalLoginGroups().isEmpty();
    }

    public static boolean isTraditionalLoginPreventedForAllUnlicensedUsers(KerbConfManager kerbConfManager, UserLookupService userLookupService) {
        return kerbConfManager.isTraditionalLoginJsmPrevented() &&
               userLookupService.getCachedDirectoriesAllowingTraditionalLogin().isEmpty() &&
               kerbConfManager.getAllowTraditionalLoginGroups().isEmpty() &&
               kerbConfManager.getDisallowTraditionalLoginGroups().isEmpty();
    }

    /**
     * Unlike the prevented checks, this ignores the exception lists: only the switches matter.
     */
    public static boolean isTraditionalLoginAllowedForAllUsers(KerbConfManager kerbConfManager) {
        if (kerbConfManager.isJsmInstalled()) {
            return !kerbConfManager.isTraditionalLoginJsmPrevented() && !kerbConfManager.isTraditionalLoginPrevented();
        } else {
            return !kerbConfManager.isTraditionalLoginPrevented();
        }
    }

    public static boolean isUserAllowedToUseTraditionalLogin(KerbConfManager kerbConfManager, UserLookupService userLookupService,
                                                             String username, HostApp hostApp) {
        // The license decides which switch governs this user.
        boolean isLicensedUser = hostApp.doesUserHaveApplicationLicense(username);
        if (isLicensedUser) {
            if (kerbConfManager.isTraditionalLoginPrevented()) {
                // Switch on with no exceptions rejects at once, with no directory or group lookup.
                if (isTraditionalLoginPreventedForAllLicensedUsers(kerbConfManager, userLookupService)) {
                    return false;
                }
                return userLookupService.isUserInAllowedDirectoryOrGroup(
                        userLookupService.getCachedDirectoriesAllowingTraditionalLogin(), hostApp,
                        kerbConfManager.getAllowTraditionalLoginGroups(), kerbConfManager.getDisallowTraditionalLoginGroups(),
                        username, AuthMethod.LOCAL_LOGIN);
            }
        } else {
            if (kerbConfManager.isTraditionalLoginJsmPrevented()) {
                if (isTraditionalLoginPreventedForAllUnlicensedUsers(kerbConfManager, userLookupService)) {
                    return false;
                }
                return userLookupService.isUserInAllowedDirectoryOrGroup(
                        userLookupService.getCachedDirectoriesAllowingTraditionalLogin(), hostApp,
                        kerbConfManager.getAllowTraditionalLoginGroups(), kerbConfManager.getDisallowTraditionalLoginGroups(),
                        username, AuthMethod.LOCAL_LOGIN);
            }
        }
        // Reached when the switch that governs this user is off.
        return true;
    }

    public static TraditionalLoginStatus evaluateIfUserShouldBeAllowedToLogin(KerbConfManager kerbConfManager,
                                                                              UserLookupService userLookupService,
                                                                              HostApp hostApp, String username) {
        // Example: JSM installed, licensed switch on, unlicensed switch off: not allowed for
        // everyone, not prevented for everyone, so an unlicensed user goes through the per-user
        // check and gets ALLOWED_FOR_USER.
        if (isTraditionalLoginAllowedForAllUsers(kerbConfManager)) {
            return TraditionalLoginStatus.ALLOWED_FOR_EVERYONE;
        } else if (isTraditionalLoginPreventedForAllUsers(kerbConfManager, userLookupService)) {
            return TraditionalLoginStatus.PREVENTED_FOR_EVERYONE;
        } else if (isUserAllowedToUseTraditionalLogin(kerbConfManager, userLookupService, username, hostApp)) {
            return TraditionalLoginStatus.ALLOWED_FOR_USER;
        } else {
            return TraditionalLoginStatus.PREVENTED_FOR_USER;
        }
    }
}
