/*
 * Decides whether a web item is shown on account-edit pages. It is shown only when the account in
 * question belongs to a user directory that is also configured as a SCIM directory or as a
 * connector directory. shouldDisplayInternal picks the user by page type from the live request,
 * then hands off to the static isUserInCloudDirectory, which turns any failure into false.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;

public class AvoidNameEmailChange extends ConditionWrapper {
    private final HttpContext httpContext;
    private final UserManager userManager;
    private final HostApp hostApp;
    private final ScimConfManager scimConfManager;
    private final ConnectorConfManager connectorConfManager;
    /**
     * Value of the "priority" init parameter, or null when the module declares none.
     */
    private String priority;

    /**
     * Takes most collaborators from the shared dependency bucket; only HttpContext is imported
     * directly.
     */
    @Inject
    public AvoidNameEmailChange(
            @ComponentImport HttpContext httpContext,
            RequireAdminServletDependencyBucket bucket
    ) {
        this.httpContext = httpContext;
        this.userManager = bucket.getUserManager();
        this.hostApp = bucket.getHostApp();
        this.scimConfManager = bucket.getScimConfManager();
        this.connectorConfManager = bucket.getConnectorConfManager();
    }

    @Override
    public void init(Map<String, String> params) {
        this.priority = params.get("priority");
    }

    @Override
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        // The decision reads the request currently being served rather than the parameters map.
        HttpServletRequestFacade req = HttpServletRequestFacade.of(httpContext.getRequest());


        // On a user's own edit-account page the subject is the logged-in user; on the admin
        // variant it is the account the request names.
        if (hostApp.isEditAccountGetRequest(req)) {
            return isUserInCloudDirectory(
                    UserManagerUtils.getLoggedInUser(userManager, req),
                    hostApp,
                    scimConfManager,
                    connectorConfManager
            );
        }
        if (hostApp.isAdminEditAccountGetRequest(req)) {
            return isUserInCloudDirectory(
                    hostApp.getEditAccountUser(userManager, req),
                    hostApp,
                    scimConfManager,
                    connectorConfManager
            );
        }
        // Any page not matched above hides the item.
        return false;
    }

    /**
     * SCIM entries are compared by directory id with ==, and connector entries by string, so a
     * user in directory 10 matches a connector entry with id "10" but not "010".
     */
    public static boolean isUserInCloudDirectory(
            UserProfile user,
            HostApp hostApp,
            ScimConfManager scimConfManager,
            ConnectorConfManager connectorConfManager
    ) {
        try {
            if (user == null) {
                return false;
            }
            Directory usersDir = hostApp.getDirectoryForUser(user.getUsername());

            for (ScimDirectory dir : scimConfManager.getScimDirectories()) {
                if (dir.getDirectoryId() == usersDir.getId()) {
                    return true;
                }
            }
            for (org.obredor.atlaskerb.connector.model.Directory dir : connectorConfManager.getDirectories()) {
                if (StringUtils.equals(dir.getId(), String.valueOf(usersDir.getId()))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }
}
