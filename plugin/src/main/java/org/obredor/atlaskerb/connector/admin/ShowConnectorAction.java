/*
 * Admin servlet page for a single connector that shows its settings and, on POST, manages the
 * host's Crowd directory linked to it. GET looks up the connector by the last path segment and
 * renders it. POST does one of four actions and then redirects back: create the linked directory,
 * synchronise it, enable it, or start the API server. The helpers share the linked directory,
 * which they re-fetch from the host through CrowdDirectoryFinder rather than caching it. Changes
 * to that directory run inside TransactionTemplate callbacks. renderPage fills the shared model,
 * and CrowdHelper then adds live user, group and sync data.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfigState;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.ValidationUtils;
import org.obredor.atlaskerb.wrapper.crowd.CrowdGroupWrapper;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;
import org.obredor.atlaskerb.wrapper.crowd.DirSyncInformationWrapper;

/**
 * Extends RequireAdminServlet, so requests reach doGetKsso and doPostKsso through that base class.
 */
public class ShowConnectorAction extends RequireAdminServlet {

    private final TransactionTemplate transactionTemplate;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    /**
     * Built here from hostApp rather than injected; it maps a connector id to the Crowd directory
     * linked to it, or null when none exists.
     */
    private final CrowdDirectoryFinder directoryFinder;
    private final ApiServerConfManager apiServerConfManager;
    private final HostApp hostApp;
    private final ApiServer apiServer;
    private final IdpConfManager idpConfManager;

    @Inject
    public ShowConnectorAction(RequireAdminServletDependencyBucket bucket, @ComponentImport TransactionTemplate transactionTemplate, ApiServerConfManager apiServerConfManager, ApiServer apiServer) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        hostApp = bucket.getHostApp();
        idpConfManager = bucket.getIdpConfManager();
        this.transactionTemplate = transactionTemplate;
        this.directoryFinder = new CrowdDirectoryFinder(hostApp);
        this.apiServer = apiServer;
        this.apiServerConfManager = apiServerConfManager;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // A missing connector gives a 404 before any model is built, so renderPage never receives
        // a null dir.
        Directory dir = connectorConfManager.getDirectory(getId(req));
        if (dir == null) {
            resp.sendError(404);
        } else {
            Map<String, Object> model = newModel(req);
            model.put("isSyncDirCompatible", hostApp.isSyncDirCompatible());
            // The link fields are optional; a connector that has not yet been added to Crowd
            // renders without dirId and dirName.
            com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
            if (cd != null) {
                model.put("dirId", cd.getId());
                model.put("dirName", cd.getName());
            }
            renderPage(resp, dir, model);
        }
    }

    @Override
    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        Directory dir = connectorConfManager.getDirectory(getId(req));
        if (dir == null) {
            resp.sendError(404);
        } else {
            // autoAdd only takes effect when no linked directory exists yet. If one already
            // exists, the request falls through to the syncNow, enableCrowdDir and startServer
            // checks instead of creating a duplicate.
            if (req.getParameter("autoAdd") != null &&
                    directoryFinder.findDirectory(dir.getId()) == null) {
                int avatarSyncFrequency = ConnectorType.DEFAULT_AVATAR_FETCH_FREQUENCY;
                String txtSyncFrequency = req.getParameter("txt-sync-frequency");
                // The default fetch frequency stays unless ValidationUtils.isStrIntInRange accepts
                // the submitted text with bound 1.
                if (ValidationUtils.isStrIntInRange(txtSyncFrequency, 1)) {
                    avatarSyncFrequency = Integer.parseInt(txtSyncFrequency);
                }
                // The cast is guarded by the kind string, so only connectors of kind AZURE_AD
                // receive the avatar settings.
                if (dir.getKind().equals("AZURE_AD")) {
                    ((AzureDirectory) dir).setAvatarFetchFrequency(avatarSyncFrequency);
                    ((AzureDirectory) dir).setAvatarFetchActive(req.getParameter("chkFetchAvatars") != null);
                }
                addCrowdDirectory(dir, req.getParameter("permission_mode"), req.getParameter("synchronizeUsersNow") != null, req.getParameter("defaultGroups"), req.getParameter("useNestedGroups") != null);
            } else if (req.getParameter("syncNow") != null) {
                // The directory is activated before synchronising. synchronizeDirectory therefore
                // sees it as active and leaves it enabled afterwards.
                setEnabledState(dir, true);
                synchronizeDirectory(dir);
            } else if (req.getParameter("enableCrowdDir") != null) {
                setEnabledState(dir, true);
            } else if (req.getParameter("startServer") != null) {
                String address = req.getParameter("crowdApiAddress");
                String port = req.getParameter("crowdApiPort");
                try {
                    // Integer.parseInt throws on a null or non-numeric port such as "abc". Any
                    // exception here, parse or config, is shown on the re-rendered page as
                    // startException.
                    apiServer.configChanged(apiServerConfManager.setApiServerConfig(true, address, Integer.parseInt(port)));
                } catch (Exception e) {
                    Map<String, Object> model = newModel(req);
                    model.put("isSyncDirCompatible", hostApp.isSyncDirCompatible());
                    com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
                    if (cd != null) {
                        model.put("dirId", cd.getId());
                        model.put("dirName", cd.getName());
                    }
                    model.put("startException", e);
                    renderPage(resp, dir, model);
                    // The page has already been written, so returning here skips the redirect
                    // below, which would otherwise act on a committed response.
                    return;
                }
            }
            // Every successful path ends in this relative redirect to the connector id, so a
            // browser refresh does not resubmit the POST.
            resp.sendRedirect(dir.getId());
        }
    }

    /**
     * Creates the Crowd directory that links the host to this connector. It starts inactive, and
     * is enabled and synchronised only when synchronizeUsersNow is set, after the add transaction
     * has completed.
     */
    private void addCrowdDirectory(Directory dir, String permissionMode, boolean synchronizeUsersNow,
                                   String defaultGroups, boolean useNestedGroups) {
        final CrowdDirectoryService directoryService = hostApp.getCrowdDirectoryService();

        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
        Date now = new Date();
        builder.setCreatedDate(now);
        builder.setUpdatedDate(now);

        final Map<String, String> attributes = new HashMap<>();

        // READ_ONLY_LOCAL_GROUPS also lets the host create, delete and update groups, with
        // ldap.local.groups set. Any other mode, including null, allows only group and user
        // attribute updates.
        if ("READ_ONLY_LOCAL_GROUPS".equals(permissionMode)) {
            builder.setAllowedOperations(
                    EnumSet.of(
                            OperationType.CREATE_GROUP,
                            OperationType.DELETE_GROUP,
                            OperationType.UPDATE_GROUP,
                            OperationType.UPDATE_GROUP_ATTRIBUTE,
                            OperationType.UPDATE_USER_ATTRIBUTE
                    )
            );
            attributes.put("ldap.local.groups", "true");
        } else {
            // 'Read Only' is the default behaviour
            builder.setAllowedOperations(new HashSet<>(Arrays.asList(OperationType.UPDATE_GROUP_ATTRIBUTE, OperationType.UPDATE_USER_ATTRIBUTE)));
        }

        // The directory is created inactive. Only setEnabledState turns it on later.
        builder.setActive(false);
        builder.setId(0L);
        builder.setImplementationClass(RemoteCrowdDirectory.class.getName());
        builder.setName(getDirectorySafeName(dir));
        builder.setType(DirectoryType.CROWD);
        // The remote Crowd directory authenticates to the configured Crowd server URL, using the
        // connector id as application name and the connector's password.
        attributes.put("application.name", dir.getId());
        attributes.put("application.password", dir.getPassword());
        attributes.put("crowd.server.url", apiServerConfManager.getCrowdServerUrl());
        // Incremental sync and membership sync after login are both off, so only full rounds on
        // the 3600-second cache interval, or a manual sync, update the data.
        attributes.put("crowd.sync.incremental.enabled", "false");
        attributes.put("crowd.sync.group.membership.after.successful.user.auth.enabled", "false");
        attributes.put("useNestedGroups", String.valueOf(useNestedGroups));
        attributes.put("directory.cache.synchronise.interval", "3600");

        builder.setAttributes(attributes);

        // The returned directory is not used; later steps look the new directory up again by
        // connector id.
        transactionTemplate.execute(new TransactionCallback<com.atlassian.crowd.embedded.api.Directory>() {
            @Override
            public com.atlassian.crowd.embedded.api.Directory doInTransaction() {
                return directoryService.addDirectory(builder.toDirectory());
            }
        });

        if (synchronizeUsersNow) {
            setEnabledState(dir, true);
            synchronizeDirectory(dir);
        }
    }

    /**
     * Builds "type display name: connector display name" and appends the first free counter. For
     * example, if "T: Sales" and "T: Sales (1)" already exist, the loop tries (1), then (2), and
     * returns "T: Sales (2)".
     */
    private String getDirectorySafeName(Directory dir) {
        Set<String> existingNames = new HashSet<>();
        for (com.atlassian.crowd.embedded.api.Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            existingNames.add(directory.getName());
        }
        // Assumes the connector's kind is registered in getConnectorTypes, since the lookup result
        // is dereferenced directly.
        String baseName = connectorConfManager.getConnectorTypes().get(dir.getKind()).getDisplayName() + ": " + dir.getDisplayName();
        String name = baseName;
        int i = 1;
        while (existingNames.contains(name)) {
            name = baseName + " (" + i + ")";
            i++;
        }
        return name;
    }

    /**
     * Returns whether a sync was seen starting within the polling window. An inactive directory is
     * enabled only for the duration of the call and disabled again in finally, even when the
     * trigger throws.
     */
    private boolean synchronizeDirectory(Directory dir) {
        com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
        // The original state is captured before any change, so finally restores exactly what it
        // found.
        boolean active = cd.isActive();
        try {
            if (!active) {
                setEnabledState(dir, true);
            }
            // This snapshot must be taken before the trigger; detectJobStarted compares later
            // readings against it.
            DirectorySynchronisationInformation origSyncInfo = hostApp.getCrowdDirectoryService().getDirectorySynchronisationInformation(cd.getId());
            hostApp.getCrowdDirectoryService().synchroniseDirectory(cd.getId());
            return detectJobStarted(cd, origSyncInfo);
        } catch (InterruptedException e) {
            // An interrupted wait counts as not started. finally still restores the enabled state.
            return false;
        } catch (DirectoryInstantiationException e) {
            throw new RuntimeException(e);
        } catch (DirectoryNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if (!active) {
                setEnabledState(dir, false);
            }
        }
    }

    /**
     * Polls 60 times at 100 ms, roughly 6 seconds, reading through DirectoryManager. It returns
     * true on the first reading that differs from the snapshot and false if none does.
     */
    private boolean detectJobStarted(com.atlassian.crowd.embedded.api.Directory cd, DirectorySynchronisationInformation origSyncInfo) throws InterruptedException, DirectoryInstantiationException, DirectoryNotFoundException {
        DirectorySynchronisationInformation syncInfo = null;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            syncInfo = hostApp.getDirectoryManager().getDirectorySynchronisationInformation(cd.getId());
            if (hasChanged(origSyncInfo, syncInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats the job as started if the synchronising flag flipped, if the last round's start time
     * differs, or if only one of the two readings has a last round at all.
     */
    private boolean hasChanged(DirectorySynchronisationInformation origSyncInfo, DirectorySynchronisationInformation syncInfo) {
        // need to check for synchronizing status and start time of the last round.
        if (origSyncInfo.isSynchronising() != syncInfo.isSynchronising()) {
            return true;
        }
        if (origSyncInfo.getLastRound() != null && syncInfo.getLastRound() != null) {
            return origSyncInfo.getLastRound().getStartTime() != syncInfo.getLastRound().getStartTime();
        } else {
            return (origSyncInfo.getLastRound() != null) || (syncInfo.getLastRound() != null);
        }
    }

    /**
     * Copies the current Crowd directory through ImmutableDirectory.newBuilder and changes only
     * the active flag, so other settings and attributes are kept. The directory is re-fetched
     * inside the transaction so the copy is current.
     */
    private void setEnabledState(Directory dir, final boolean active) {
        this.transactionTemplate.execute(new TransactionCallback<com.atlassian.crowd.embedded.api.Directory>() {
            @Override
            public com.atlassian.crowd.embedded.api.Directory doInTransaction() {
                com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
                final ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(cd);
                builder.setActive(active);
                com.atlassian.crowd.embedded.api.Directory updatedDirectory = builder.toDirectory();
                return hostApp.getCrowdDirectoryService().updateDirectory(updatedDirectory);
            }
        });
    }

    /**
     * Takes the text after the last slash, so "/show/abc" gives "abc". A path with no slash is
     * returned whole, because lastIndexOf gives -1.
     */
    private String getId(HttpServletRequestFacade req) {
        String p = req.getPathInfo();
        return p.substring(p.lastIndexOf("/") + 1);
    }

    /**
     * Adds the connector, API server state and menu keys to the caller's model. CrowdHelper then
     * adds directory contents, and the page is rendered as UTF-8 HTML. Callers may add keys such
     * as startException beforehand.
     */
    private void renderPage(HttpServletResponseFacade resp, Directory dir, Map<String, Object> model) throws IOException {
        model.put("dateTool", new DateTool());
        model.put("dir", dir);
        model.put("serverURL", apiServerConfManager.getCrowdServerUrl());
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("crowdApiServerRunning", apiServer.isRunning());
        ApiServerConfigState apiServerConfig = apiServerConfManager.getConfig();
        model.put("crowdApiServerEnabled", apiServerConfig.isEnabled());
        model.put("crowdApiAddress", apiServerConfig.getAddress());
        model.put("crowdApiPort", apiServerConfig.getPort());

        ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(dir.getKind());
        model.put("connectorType", connectorType);
        model.put("kind", dir.getKind());
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());
        model.put("topMenu", "connectors");
        model.put("menuItem", "showConnector");
        model.put("currentConnector", dir);
        model.put("currentConnectorId", dir.getId());
        model.put("platformSupportsAvatars", this.hostApp.supportsAvatars(this.applicationProperties));

        // Lists the identity providers whose kind matches the one the connector type declares, for
        // the template to offer.
        List<IdpConfiguration> providersOfKind = idpConfManager.getProvidersByKind(connectorType.getIdentityProviderKind());
        model.put("providersOfKind", providersOfKind);

        new CrowdHelper().renderPage(dir, model, directoryFinder, hostApp);

        resp.setContentType("text/html");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        renderer.render("templates/atlaskerb/connector/show-connector.vm", model, resp.getWriter());
    }

    /**
     * Adds the linked directory's data to the model only when that directory exists. The template
     * can therefore rely on crowdDirectoryExists to decide whether those keys are present.
     */
    static class CrowdHelper {
        public void renderPage(Directory dir, Map<String, Object> model, CrowdDirectoryFinder directoryFinder, HostApp hostApp) {
            com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
            DirectoryManager directoryManager = hostApp.getDirectoryManager();

            if (cd != null) {
                model.put("crowdDirectoryExists", true);
                model.put("crowdDirectoryIsActive", cd.isActive());
                model.put("crowdDirectoryId", cd.getId());

                try {
                    // Samples at most 4 users and 4 groups. The flags maxUsers and maxGroups are
                    // true when exactly 4 came back; for example, 4 results mean there may be
                    // more, while 3 means the list is complete.
                    int maxResults = 4;

                    List<CrowdUserWrapper> users = directoryManager.searchUsers(cd.getId(), new UserQuery<>(User.class, NullRestrictionImpl.INSTANCE, 0, maxResults))
                            .stream().map(CrowdUserWrapper::new).collect(Collectors.toList());

                    model.put("directoryUsers", users);
                    model.put("maxUsers", maxResults == users.size());
                    model.put("lastUserIndex", users.size());
                    // get an avatar uri map for all users
                    try {
                        // Hosts that throw NotImplementedException simply leave
                        // usernameAvatarUriMap out of the model.
                        model.put("usernameAvatarUriMap", hostApp.getUsersProfilePictureForVelocity(users));
                    } catch (NotImplementedException ignored) {
                    }

                    EntityQuery<InternalDirectoryGroup> groupQuery = QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
                            .returningAtMost(maxResults);

                    List<CrowdGroupWrapper> groups = directoryManager.searchGroups(cd.getId(), groupQuery)
                            .stream().map(CrowdGroupWrapper::new).collect(Collectors.toList());

                    model.put("directoryGroups", groups);
                    model.put("maxGroups", maxResults == groups.size());
                    model.put("lastGroupIndex", groups.size());

                    DirectorySynchronisationInformation directorySynchronisationInformation = directoryManager.getDirectorySynchronisationInformation(cd.getId());
                    // dirsync is set only after at least one round has run, but
                    // dirsync_isSynchronising is set whenever sync information exists.
                    if (directorySynchronisationInformation != null) {
                        DirectorySynchronisationRoundInformation lastRound = directoryManager.getDirectorySynchronisationInformation(cd.getId()).getLastRound();
                        if (lastRound != null) {
                            model.put("dirsync", new DirSyncInformationWrapper(directorySynchronisationInformation));
                        }
                        model.put("dirsync_isSynchronising", directoryManager.getDirectorySynchronisationInformation(cd.getId()).isSynchronising());
                    }
                } catch (DirectoryNotFoundException e) {
                    // Checked Crowd exceptions are rethrown unchecked, which aborts rendering of
                    // the page.
                    throw new RuntimeException(e);
                } catch (OperationFailedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
