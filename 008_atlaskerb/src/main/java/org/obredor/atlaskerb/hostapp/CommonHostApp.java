/*
 * Declares the operations a host-application adapter supplies to the shared authentication and
 * user-cleanup logic. These cover recognising login, logout and REST request paths, ending
 * sessions, reading and changing users and groups, working with writable Crowd directories,
 * syncing users from remote or delegated LDAP directories, and product checks such as licensing
 * and read-only mode. The interface holds no state, so each answer depends on the implementing
 * product.
 */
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

import java.io.File;
import java.security.Principal;
import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CommonHostApp {
    boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest request);

    void invalidateSession(HttpServletResponse res, HttpServletRequest req);

    boolean removeNonIdpGroupsFromUser(Principal user, Set<String> idpGroups);

    Group getGroup(String groupName);

    boolean isPageWithLoginForm(HttpServletRequest req);

    boolean isMainLoginPage(HttpServletRequest request);

    boolean isAlwaysSyncGroups(Directory directory);

    /**
     * In the Bitbucket implementation this is true only for /login requests that carry neither a
     * next nor a nextUrl parameter.
     */
    boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res);

    /**
     * @return true for products this class is designed for
     */
    boolean isProductMatch(String s);

    CrowdDirectoryService getCrowdDirectoryService();

    CrowdService getCrowdService();

    DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader();

    DirectoryManager getDirectoryManager();

    boolean isPublicAccessEnabled();

    String getStandardAuthenticatorClassName();

    void publishUserAuthenticatedEvent(Principal user, HttpServletRequest req, HttpServletResponse res);

    boolean canLogin(Principal user, HttpServletRequest req);

    boolean isWritableDirectory(Directory directory);

    boolean isWritableAndActive(Directory directory);

    Set<Directory> getWritableUserDirectories();

    Set<Directory> getWritableAndActiveUserDirectories();

    /**
     * @param uri
     * @return true if the uri starts somehow with rest/api
     */
    boolean isRestApi(String uri);

    /**
     * The Bitbucket implementation adds the /rest/mirroring/ and /rest/ssh/ prefixes to the base
     * exclusions.
     */
    boolean isRestApiExcluded(String uri);

    boolean removeUserFromGroup(Principal kerbUser, String g);

    /**
     * @param userName
     * @param groupName
     * @return true if user is in given group according to group.containsUser and group.containsMembersDirectly (to filter out nested group which are treated as direct membership by default)
     */
    boolean isUserInGroup(String userName, String groupName);

    /**
     * The Bitbucket implementation returns "/login" here and "/logout" from getLogoutPage, and
     * isLogoutPage compares paths against the latter.
     */
    String getLoginPage();

    String getLogoutPage();

    boolean isServiceDeskLogout(HttpServletRequest req);

    /**
     * Declares the Crowd failures an implementation may pass up: a failed directory operation, a
     * user that is not found, or an inactive account.
     */
    void optionallyUpdateUserFromRemoteDirectory(String userName, Directory directory, boolean syncFromLdap) throws OperationFailedException, UserNotFoundException, InactiveAccountException;

    boolean createDelegatedUser(Directory ldapDirectory, String userName);

    void addOrUpdateLdapUser(String userName, DelegatedAuthenticationDirectory ldapDirectory) throws UserNotFoundException, OperationFailedException;

    void optionallyUpdateDelegatedUser(Directory ldapDirectory, User existingInternalUser);

    void optionallyAddCrowdGroups(User t);

    String optionallyDecryptLdapPassword(String password);

    RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory internalDirectory);

    boolean setDefaultGroups(Principal user, Directory directory);

    Collection<Group> getAllGroups();

    /**
     * The Bitbucket implementation returns a kerberos folder under the application home, falling
     * back to the shared home when the local one is absent.
     */
    File getHomeDirectory();

    boolean addUserToGroup(Principal kerbUser, String g);

    boolean isLogoutPage(HttpServletRequest req);

    void updateUser(Directory authoritativeDirectory, String userName, String firstName, String lastName, boolean isActive);

    /**
     * May return null; the Bitbucket implementation does so when no group with its default admin
     * name exists.
     */
    String getDefaultAdminGroupName();

    boolean isProductInReadOnlyMode();

    void verifyLicense();
}
