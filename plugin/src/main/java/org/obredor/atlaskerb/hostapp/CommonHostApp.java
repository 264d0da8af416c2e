package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.File;
import java.security.Principal;
import java.util.Collection;
import java.util.Set;

/**
 * Interface with abstraction methods for communication with different Host applications.
 */
public interface CommonHostApp {

    /**
     * Determines if the request is an additional request that would be handled by the ApiCommon class
     * in the normal execution flow, but it should be handled in a different way with our plugin
     * @param req HttpServletRequest
     * @return true if request is an additional request, false otherwise
     */
    boolean urlInAdditionalBuiltInApiRequest(HttpServletRequestFacade req);
    void invalidateSession(HttpServletResponseFacade httpServletResponseFacade, HttpServletRequestFacade httpServletRequestFacade);
    /**
     * Returns a boolean so callers can tell whether group removal succeeded.
     */
    boolean removeNonIdpGroupsFromUser(Principal user, Set<String> nonIdpGroups);
    Group getGroup(String group);
    boolean isPageWithLoginForm(HttpServletRequestFacade req);
    boolean isMainLoginPage(HttpServletRequestFacade request);
    /**
     * Whether group memberships are synced for this directory on every login, regardless of other
     * settings.
     */
    boolean isAlwaysSyncGroups(Directory directory);
    /**
     * True when the request must skip automatic sign-in, such as an explicit logout request.
     */
    boolean shouldLoginManually(HttpServletRequestFacade httpRequest, HttpServletResponseFacade httpResponse);
    /**
     * Compared against a product name; the Confluence implementation matches "confluence" ignoring
     * case.
     */
    boolean isProductMatch(String atlassianProduct);
    CrowdDirectoryService getCrowdDirectoryService();
    CrowdService getCrowdService();
    DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader();
    DirectoryManager getDirectoryManager();
    boolean isPublicAccessEnabled();
    String getStandardAuthenticatorClassName();
    void publishUserAuthenticatedEvent(Principal user, HttpServletRequestFacade httpServletRequest, HttpServletResponseFacade httpServletResponse);
    boolean canLogin(Principal user, HttpServletRequestFacade httpServletRequest);
    boolean isWritableDirectory(Directory d);
    boolean isWritableAndActive(Directory d);

    /**
     * @return Set of Directories which are user directories
     */
    Set<Directory> getWritableUserDirectories();
    /**
     * Narrower than getWritableUserDirectories: only writable directories that are also active.
     */
    Set<Directory> getWritableAndActiveUserDirectories();

    /**
     * Check if the url path is for a REST api
     * @param path url path for this request, i.e {@link HttpUrlUtils#getInternalPath(HttpServletRequestFacade)}
     * @return boolean
     */
    boolean isRestApi(String path);

    /**
     * Some paths should be excluded from REST api checks.
     * @param path url path for this request, i.e {@link HttpUrlUtils#getInternalPath(HttpServletRequestFacade)}
     * @return boolean
     */
    boolean isRestApiExcluded(String path);
    boolean removeUserFromGroup(Principal user, String group);
    boolean isUserInGroup(String username, String group);
    String getLoginPage();
    String getLogoutPage();
    boolean isServiceDeskLogout(HttpServletRequestFacade httpServletRequest);
    /**
     * Syncs the user from the remote directory; groups are synced only when syncGroups is true.
     */
    void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean syncGroups) throws OperationFailedException, UserNotFoundException, InactiveAccountException;
    boolean createDelegatedUser(Directory dir, String username);
    void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory dir) throws UserNotFoundException, OperationFailedException;
    void optionallyUpdateDelegatedUser(Directory dir, User crowdUser);
    void optionallyAddCrowdGroups(User crowdUser);
    String optionallyDecryptLdapPassword(String password);
    /**
     * Resolves the remote directory behind a caching wrapper, which is the one that holds the
     * authoritative data.
     */
    RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory remoteDirectory);
    boolean setDefaultGroups(Principal principal, Directory directory);
    Collection<Group> getAllGroups();
    File getHomeDirectory();
    boolean addUserToGroup(Principal newUser, String group);
    boolean isLogoutPage(HttpServletRequestFacade req);
    void updateUser(Directory dir, String username, String firstname, String surname, boolean active);
    /**
     * Implementations may return null; the Confluence one does when its administrators group does
     * not exist.
     */
    String getDefaultAdminGroupName();
    /**
     * Lets callers skip writes such as user or group changes while the product is read-only.
     */
    boolean isProductInReadOnlyMode();
    void verifyLicense();

}
