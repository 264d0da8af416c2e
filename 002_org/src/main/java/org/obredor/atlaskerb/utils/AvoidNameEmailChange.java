/*
 * Decides whether a web item shows on account-edit pages. It returns true only when the edited
 * user's directory is configured as a SCIM directory or a connector directory. shouldDisplay picks
 * the user by request type: the logged-in user for their own edit page, the target user for an
 * admin's edit page. isUserInCloudDirectory then checks that user's directory id against both
 * configured lists. Both static helpers turn any exception into null or false.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.web.context.HttpContext;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;

public class AvoidNameEmailChange implements Condition {
    private final HttpContext httpContext;
    private final UserManager userManager;
    private final HostApp hostApp;
    private final ScimConfManager scimConfManager;
    private final ConnectorConfManager connectorConfManager;
    private String priority;

    @Inject
    public AvoidNameEmailChange(@ComponentImport HttpContext httpContext, RequireAdminServletDependencyBucket bucket) {
        this.httpContext = httpContext;
        this.userManager = bucket.getUserManager();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.scimConfManager = bucket.getScimConfManager();
        this.connectorConfManager = bucket.getConnectorConfManager();
    }


    @Override
    public void init(Map<String, String> params) {
        this.priority = params.get("priority");
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        HttpServletRequest req = httpContext.getRequest();
        // The own-account check runs first, so a request matching both kinds is judged on the
        // logged-in user.
        if (hostApp.isEditAccountGetRequest(req)) {
            return isUserInCloudDirectory(getLoggedInUser(userManager, req), hostApp, scimConfManager, connectorConfManager);
        } else if (hostApp.isAdminEditAccountGetRequest(req)) {
            return isUserInCloudDirectory(hostApp.getEditAccountUser(userManager, req), hostApp, scimConfManager, connectorConfManager);
        }

        return false;
    }

    public static UserProfile getLoggedInUser(UserManager userManager, HttpServletRequest req) {
        try {
            // The remote user is cached in the session after the first lookup
            final String LOGGED_IN_USER = "KSSO_loggedInUser";
            // Once stored, this profile is returned for the rest of the session without asking
            // UserManager again.
            UserProfile user = (UserProfile) req.getSession().getAttribute(LOGGED_IN_USER);
            if (user != null) {
                return user;
            }
            UserProfile userFound = userManager.getRemoteUser();
            // A missing remote user is not cached, so the lookup repeats on later calls until a
            // user is found.
            if (userFound == null) {
                return null;
            }
            req.getSession().setAttribute(LOGGED_IN_USER, userFound);
            return userFound;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isUserInCloudDirectory(UserProfile user, HostApp hostApp, ScimConfManager scimConfManager, ConnectorConfManager connectorConfManager) {
        try {
            if (user == null) {
                return false;
            }
            // If no directory comes back, reading its id throws and the catch below returns false.
            Directory usersDir = hostApp.getDirectoryForUser(user.getUsername());
            for (ScimDirectory dir : scimConfManager.getScimDirectories()) {
                if (dir.getDirectoryId() == usersDir.getId()) {
                    return true;
                }
            }
            for (org.obredor.atlaskerb.connector.model.Directory connectorDir : connectorConfManager.getDirectories()) {
                // Connector directory ids are text, so the numeric id is compared in decimal form;
                // for example, 10000 becomes "10000".
                if (StringUtils.equals(connectorDir.getId(), String.valueOf(usersDir.getId()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
