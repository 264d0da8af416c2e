/*
 * Serves a Crowd-style REST API from which a remote connector pulls users, groups and memberships.
 * Callers authenticate with HTTP Basic credentials whose username is a connector directory ID.
 * handleKsso is the entry point: it prunes per-connector state, then handleRequest checks
 * credentials, the license and the client address, and dispatches by the entity-type parameter or
 * the URI suffix to handlers that write through a CrowdResponseDocumentHandler. A user listing
 * runs a full fetch through the connector's ConnectorAPI, filters and transforms the data, and
 * lets SyncAnomalyGuard keep the previous state instead. The result is stored in SyncStateRegistry
 * for later group and membership requests, and the run is recorded in the run log.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.entity.ErrorEntity;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.Sets;
import com.obtetro.servlet.PlatformServletHandler;
import com.obtetro.servlet.PlatformServletHandlers;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.Tuple2;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.azure.AzureAdConnectorType;
import org.obredor.atlaskerb.connector.azure.AzureConnectorPropUtil;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserCollection;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.connector.runlog.ConnectorRunLogService;
import org.obredor.atlaskerb.connector.runlog.ConnectorRunStatus;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.userlookup.UserLookupTransform;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowdApiHandler {

    /**
     * Parameter name read from this plugin's plugin information to build the
     * X-Embedded-Crowd-Version response header.
     */
    private static final String CROWD_VERSION_PLUGIN_INFO_KEY = "crowd-version";

    private final ConnectorConfManager connectorConfManager;
    private final HostApp hostApp;
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;
    private static final Logger log = LoggerFactory.getLogger(CrowdApiHandler.class);
    private final CrowdDirectoryFinder crowdDirectoryFinder;
    /**
     * Created in the constructor rather than injected, so the cached sync data lives as long as
     * this handler and is shared by every request it serves.
     */
    private final SyncStateRegistry syncStateRegistry;
    /**
     * Compares each fresh fetch's counts against the previous stored state and decides whether to
     * keep that state. It is pruned together with the registry on every request.
     */
    private final SyncAnomalyGuard syncAnomalyGuard;
    private final ConnectorRunLogService connectorRunLogService;
    /**
     * Not final and set after construction. Each request for an Azure AD connector type hands the
     * current value to that type before its ConnectorAPI is obtained.
     */
    private AzureConnectorPropUtil azureConnectorPropUtil;

    public CrowdApiHandler(
            ConnectorConfManager connectorConfManager,
            HostApp hostApp,
            PluginLicenseManager pluginLicenseManager,
            PluginAccessor pluginAccessor,
            ConnectorRunLogService connectorRunLogService) {
        this.connectorConfManager = connectorConfManager;
        this.hostApp = hostApp;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
        this.connectorRunLogService = connectorRunLogService;
        this.crowdDirectoryFinder = new CrowdDirectoryFinder(hostApp);
        this.syncStateRegistry = new SyncStateRegistry(hostApp);
        this.syncAnomalyGuard = new SyncAnomalyGuard();
    }

    public void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
        this.azureConnectorPropUtil = azureConnectorPropUtil;
    }

    public PlatformServletHandler toPlatformHandler(CrowdServlet crowdServlet) {
        PlatformServletHandler handler = PlatformServletHandlers.create(this::handleKsso);
        handler.addServletWithMapping(crowdServlet, "/*");
        return handler;
    }

    /**
     * Runs for every request. It drops registry and guard state for connector IDs that are no
     * longer configured, then delegates to handleRequest. It returns true even when the request
     * was rejected; exceptions from handleRequest propagate after the finally block.
     */
    public boolean handleKsso(String path, HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        long start = System.nanoTime();
        try{
            // Drop sync state kept for connectors that no longer exist
            List<String> activeConnectors = connectorConfManager.getDirectories().stream()
                    .map(conn -> conn.getId()).collect(Collectors.toList());
            syncStateRegistry.pruneStates(activeConnectors);
            syncAnomalyGuard.pruneStates(activeConnectors);

            handleRequest(req, resp);
        } finally {
            // Sits in finally, so failing requests are timed too. The elapsed nanoseconds are
            // converted to milliseconds only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                String entityType = req.getParameter("entity-type");
                log.debug("Request for '{}' with entity-type={} processed in {} ms", req.getRequestURI(), entityType, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
        }
        return true;
    }



    protected void handleRequest(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {

        // Read again on every request; any lookup problem falls back to a fixed default version.
        String crowdVersion = fetchBundledCrowdVersion();
        log.debug("handleRequest '{}' with parameters: {} ", req.getRequestURI(), req.getParameterMap());

        resp.setHeader("X-Embedded-Crowd-Version", String.format("Crowd/%s)", crowdVersion));

        // Parsed before the branch because both the authentication endpoint and the API path need
        // it. It is null when the header is missing or malformed.
        UsernamePassword usernamePassword = parseUsernamePassword(req.getHeader("Authorization"));
        // Authentication requests are answered before the license and client-address checks below.
        // The user's password is never verified here; the branch only reports which of two errors
        // applies.
        if (req.getRequestURI().endsWith("/authentication")) {

            // Status 400 is set up front and kept for every outcome of this branch, including both
            // error documents. A blank username produces no body at all.
            resp.setStatus(400);
            String username = req.getParameter("username");
            if (usernamePassword == null) {
                sendUserNotFound(resp, username);
                return;
            }

            String id = usernamePassword.getUsername();
            Directory directory = connectorConfManager.getDirectory(id);
            // The connector's own credentials must match a configured directory; otherwise the
            // response is 401 with a Basic challenge.
            if (!isConnectorPasswordValid(directory, usernamePassword.getPassword())) {
                log.warn("Authentication request for connector '{}' with unknown connector or invalid password.", id);
                unauthorized(resp);
                return;
            }
            try {
                com.atlassian.crowd.embedded.api.Directory cd = crowdDirectoryFinder.findDirectory(directory.getId());
                DirectoryManager directoryManager = hostApp.getDirectoryManager();
                if (StringUtils.isNotBlank(username)) {
                    // Used only as an existence check and the result is discarded. A
                    // UserNotFoundException becomes the USER_NOT_FOUND document below.
                    directoryManager.findUserByName(cd.getId(), username);
                    // The user exists, so the password is reported as invalid
                    sendIncorrectPassword(resp);
                }
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                // Directory lookup failures are only logged, so the response stays 400 with no
                // body.
                log.warn("Could not verify user password in synchronized cloud directory");
            } catch (UserNotFoundException e) {
                sendUserNotFound(resp, username);
            }
            return;
        }



        // Checked before the credentials are examined, so an unlicensed app answers 500 with plain
        // text even to requests without an Authorization header.
        if (!isLicenseValid(resp)) return;


        if (usernamePassword == null) {
            unauthorized(resp);
            return;
        }

        String connectorId = usernamePassword.getUsername();
        String password = usernamePassword.getPassword();

        // The username part of the Basic credentials is the connector ID.
        Directory directory = connectorConfManager.getDirectory(connectorId);
        if (directory == null) {
            unauthorized(resp);
            log.warn("No connector directory with id '{}'", connectorId);
            return;
        }

        String remoteAddress = req.getRemoteAddr();
        // The request's remote address must appear, as an exact string, in the directory's allowed
        // address collection; otherwise the response is 403 with a plain-text message.
        if (!directory.getRemoteAddresses().contains(remoteAddress)) {
            resp.setStatus(403);
            String msg = String.format("Client with address '%s' is forbidden to make requests to the connector '%s'", remoteAddress, directory.getId());
            resp.getWriter().write(msg);
            log.warn(msg);
            return;
        }

        // The incoming password goes through optionallyDecryptLdapPassword before it is compared
        // with the directory's stored password.
        String decryptedPassword = hostApp.optionallyDecryptLdapPassword(password);
        if (password != null && decryptedPassword.equals(directory.getPassword())) {
            try {
                // The connector type is looked up by the directory's kind and supplies the
                // ConnectorAPI for this directory.
                ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(directory.getKind());
                com.atlassian.crowd.embedded.api.Directory crowdDirectory = crowdDirectoryFinder.findDirectory(connectorId);
                // The correlation ID is only logged here.
                long correlationId = syncStateRegistry.getCorrelationId(crowdDirectory);
                log.debug("handleRequest() connectorId: {} correlationId: {}", connectorId, correlationId);
                if(connectorType instanceof AzureAdConnectorType) {
                    ((AzureAdConnectorType)connectorType).setAzureConnectorPropUtil(azureConnectorPropUtil);
                }
                ConnectorAPI api = connectorType.getConnectorApi(directory);
                // The document is started before dispatch and ended after it, so every handler
                // writes inside one document. When an exception occurs, endDocument is skipped and
                // the status becomes 500.
                DefaultCrowdResponseDocumentHandler responseDocumentHandler = startDocument(resp);

                handleApiCall(req, resp, directory, responseDocumentHandler, api);

                responseDocumentHandler.endDocument();
            } catch (Exception e) {
                log.error("Exception occurred handling API call " + req.getMethod() + " " + req.getRequestURI() + " for connector '" + directory.getDisplayName() + "'", e);
                resp.setStatus(500);
            }

        } else {
            log.warn("Connector request with invalid password. Check that Crowd directory configuration matches Connector.");
            unauthorized(resp);
        }

    }

    /**
     * Null-safe form of the password check used by the main path: a null directory or null
     * password gives false, as does a null decryption result.
     */
    private boolean isConnectorPasswordValid(Directory directory, String password) {
        if (directory == null || password == null) {
            return false;
        }
        String decryptedPassword = hostApp.optionallyDecryptLdapPassword(password);
        return decryptedPassword != null && decryptedPassword.equals(directory.getPassword());
    }

    /**
     * Resolves this plugin by its license key, reads the crowd-version parameter and normalises it
     * through Version. A lookup that throws, a null plugin (caught by mapTry), null plugin
     * information or a blank parameter all give 3.0.0.
     */
    private String fetchBundledCrowdVersion() {
        return Try.of(() -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()))
                .mapTry(Plugin::getPluginInformation)
                .toOption()
                .flatMap(Option::of)
                .map(pluginInformation -> pluginInformation.getParameters().get(CROWD_VERSION_PLUGIN_INFO_KEY))
                .filter(StringUtils::isNotBlank)
                .map(Version::of)
                .map(Version::stringValue)
                .getOrElse("3.0.0");
    }

    private DefaultCrowdResponseDocumentHandler startDocument(HttpServletResponseFacade resp) {
        return DefaultCrowdResponseDocumentHandler.startDocument(resp);
    }

    /**
     * Writes a complete standalone error document; the authentication branch uses it because no
     * document has been started there.
     */
    private void sendIncorrectPassword(HttpServletResponseFacade resp) {
        DefaultCrowdResponseDocumentHandler handler = startDocument(resp);
        handler.outputError(
            "Failed to authenticate principal, password was invalid", "INVALID_USER_AUTHENTICATION");
        handler.endDocument();
    }

    private void sendUserNotFound(HttpServletResponseFacade resp, String username) {
        DefaultCrowdResponseDocumentHandler handler = startDocument(resp);
        // A null username is rendered as the text null by string concatenation.
        handler.outputError("User &lt;" + username + "&gt; does not exist", "USER_NOT_FOUND");
        handler.endDocument();
    }


    /**
     * Both failure cases write plain text rather than a Crowd document, with status 500.
     */
    private boolean isLicenseValid(HttpServletResponseFacade resp) throws IOException {
        com.atlassian.upm.api.util.Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (!license.isDefined()) {
            resp.setStatus(500);
            final String msg = "License error: Obredor SSO does not have a license.";
            resp.getWriter().print(msg);
            log.warn(msg);
            return false;
        }
        if (!license.get().isValid()) {
            resp.setStatus(500);
            final String msg = "License error: App license for Obredor SSO is not valid. Consult UPM for details.";
            resp.getWriter().print(msg);
            log.warn(msg);
            return false;
        }
        return true;
    }

    /**
     * The entity-type parameter is checked first, so entity-type=user on any URI is treated as a
     * user listing. URI suffixes are only consulted when that parameter is neither user nor group.
     * An unmatched request gets 400 inside the already started document.
     */
    private void handleApiCall(HttpServletRequestFacade req, HttpServletResponseFacade resp, Directory directory, CrowdResponseDocumentHandler responseHandler, ConnectorAPI connectorAPI) throws InterruptedException, DirectoryNotFoundException, OperationFailedException {

        if ("user".equals(req.getParameter("entity-type"))) {
            handleUsersRequest(directory, responseHandler, connectorAPI, getMaxResults(req));
        } else if ("group".equals(req.getParameter("entity-type"))) {
            handleGroupsRequest(directory, responseHandler);
        } else if (req.getRequestURI().endsWith("/1/group")) {
            handleSingleGroupRequest(req, resp, directory, responseHandler);
        } else if (req.getRequestURI().endsWith("/1/user")) {
            handleSingleUserRequest(req, resp, directory, responseHandler);
        } else if (req.getRequestURI().endsWith("/membership")) {
            handleMembershipsRequest(directory, responseHandler);
        } else {
            resp.setStatus(400);
        }

    }

    /**
     * Integer.parseInt(null) throws NumberFormatException, so a missing parameter also logs a
     * warning and gives -1. For example "25" gives 25 and "abc" gives -1. Both -1 and 0 disable
     * the cache shortcut.
     */
    private static int getMaxResults(HttpServletRequestFacade req) {
        int maxResults = -1;
        try {
            maxResults = Integer.parseInt(req.getParameter("max-results"));
        } catch (NumberFormatException e) {
            log.warn("Error parsing max-results from connector sync call: {}", e.getMessage());
        }
        return maxResults;
    }

    private void handleMembershipsRequest(Directory directory, CrowdResponseDocumentHandler handler) {
        // The start and end markers are always written, so directories in other filter modes
        // return an empty memberships element.
        handler.startMemberships();
        // This will only return non-empty if users first have been requested
        if(directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            SyncState syncState = syncStateRegistry.getSyncState(directory);
            syncState.getMemberships().forEach(handler::outputMembership);
        }
        handler.endMemberships();
    }

    /**
     * Only GET produces output; other methods leave the document empty with the current status.
     * DirectoryNotFoundException and OperationFailedException propagate to handleRequest, which
     * answers 500.
     */
    private void handleSingleUserRequest(HttpServletRequestFacade req, HttpServletResponseFacade resp, Directory directory, CrowdResponseDocumentHandler responseHandler) throws DirectoryNotFoundException, OperationFailedException {
        if ("GET".equals(req.getMethod())) {
            String username = req.getParameter("username");

            com.atlassian.crowd.embedded.api.Directory cd = crowdDirectoryFinder.findDirectory(directory.getId());
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            try {
                User crowdUser = directoryManager.findUserByName(cd.getId(), username);
                // Converts the Crowd user into the response item using the data stored in the
                // synchronized directory.
                UserItem user = UserItem.cloneFromCrowdUser(crowdUser);
                responseHandler.outputUser(user);
            } catch (UserNotFoundException e) {
                resp.setStatus(404);
                responseHandler.outputError(username + " does not exist", ErrorEntity.ErrorReason.USER_NOT_FOUND.name());
            }
        }
    }

    /**
     * A group is looked up only when the directory syncs groups and memberships; in other modes
     * every name answers 404. Local groups also answer 404, so only groups in the synchronized
     * directory that are not local are reported.
     */
    private void handleSingleGroupRequest(HttpServletRequestFacade req, HttpServletResponseFacade resp, Directory directory, CrowdResponseDocumentHandler handler) {
        if("GET".equals(req.getMethod())) {
            String groupName = req.getParameter("groupname");
            InternalDirectoryGroup group = null;
            if(directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
                try {
                    com.atlassian.crowd.embedded.api.Directory crowdDirectory = crowdDirectoryFinder.findDirectory(directory.getId());
                    group = findGroupByName(groupName, crowdDirectory).orElse(null);
                } catch (DirectoryNotFoundException | OperationFailedException e) {
                    // Wraps the checked exceptions so they reach handleRequest's catch, which
                    // answers 500.
                    throw new RuntimeException("Failed to retrieve '" + groupName + "'", e);
                }
            }

            if(group!= null && !group.isLocal()) {
                GroupItem gi = new GroupItem();
                gi.setName(groupName);
                gi.setActive(group.isActive());
                gi.setDescription(group.getDescription());

                handler.outputGroup(gi);
            } else {
                resp.setStatus(404);
                handler.outputError("Group not found: " + groupName, ErrorEntity.ErrorReason.GROUP_NOT_FOUND.name());
            }

        }
    }

    /**
     * Queries the host directory for an exact name match, limited to one result. An empty result
     * list gives an empty Optional.
     */
    private Optional<InternalDirectoryGroup> findGroupByName(String groupName, com.atlassian.crowd.embedded.api.Directory directory) throws DirectoryNotFoundException, OperationFailedException {
        DirectoryManager dm = hostApp.getDirectoryManager();
        EntityQuery<InternalDirectoryGroup> groupQuery = QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
                .with(new TermRestriction(GroupTermKeys.NAME, MatchMode.EXACTLY_MATCHES, groupName)).returningAtMost(1);
        List<InternalDirectoryGroup> results = dm.searchGroups(directory.getId(), groupQuery);
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    /**
     * Reads from the stored sync state as handleMembershipsRequest does; other filter modes return
     * an empty groups element.
     */
    private void handleGroupsRequest(Directory directory, CrowdResponseDocumentHandler handler) {
        handler.startGroups();
        // This will only return non-empty if users first have been requested
        if(directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            SyncState syncState = syncStateRegistry.getSyncState(directory);
            syncState.getGroups().forEach(handler::outputGroup);
        }
        handler.endGroups();
    }

    /**
     * Either answers from the cache when a positive max-results is given, or runs a full sync.
     * When the sync throws, a FAILED run with zero counts and the elapsed time is recorded and the
     * exception is rethrown, and handleRequest turns it into 500.
     */
    private void handleUsersRequest(Directory directory, CrowdResponseDocumentHandler handler, ConnectorAPI api, int maxResults) throws InterruptedException {

        if (returnCachedUsersIfRequested(directory, handler, maxResults)) return;

        final long runStartNanos = System.nanoTime();
        // Started before the fetch so the keepalive calls made during it fall inside the users
        // element.
        handler.startUsers();

        // Capture the previously stored sync state up front (regardless of round) so the
        // anomaly guard has a baseline to compare the fresh fetch against and can fall back
        // to it if the fetch goes wrong.
        final Optional<SyncState> previousState = syncStateRegistry.peekLatestRegardlessOfRound(directory.getId());

        final GuardedSyncResult result;
        try {
            result = validateAgainstAnomalyGuard(directory, handler, api, previousState);
        } catch (RuntimeException | InterruptedException e) {
            connectorRunLogService.recordRun(
                    directory.getId(),
                    directory.getDisplayName(),
                    0, 0, 0,
                    System.nanoTime() - runStartNanos,
                    ConnectorRunStatus.FAILED,
                    hostApp.getClusterNodeId());
            // Rethrown after recording, so failed runs still get a run-log entry.
            throw e;
        }

        finaliseSync(directory, handler, result, runStartNanos);
    }

    /**
     * State is stored first so later group and membership requests see this round's data. The run
     * is recorded with a membership count that sums the users across membership items. Only then
     * are the users streamed and the element closed.
     */
    private void finaliseSync(Directory directory,
                              CrowdResponseDocumentHandler handler,
                              GuardedSyncResult result,
                              long runStartNanos) {
        syncStateRegistry.createSyncState(directory, result.users, result.groups, result.memberships);

        final int finalMembershipCount = countUserGroupMemberships(result.memberships);
        final long durationNanos = System.nanoTime() - runStartNanos;
        connectorRunLogService.recordRun(
                directory.getId(),
                directory.getDisplayName(),
                result.users.size(),
                result.groups.size(),
                finalMembershipCount,
                durationNanos,
                result.status,
                hostApp.getClusterNodeId());

        result.users.forEach(handler::outputUser);
        handler.endUsers();
    }

    /**
     * Three outcomes are possible. Either the fetched data is used with the guard's success
     * status, or the previous state is used when the guard returns KEPT_CACHE_ANOMALY, or the
     * previous state is used when the fetch throws a RuntimeException and the guard returns
     * KEPT_CACHE_ERROR. Any other failure status rethrows. InterruptedException is not caught
     * here.
     */
    private GuardedSyncResult validateAgainstAnomalyGuard(Directory directory,
                                                          CrowdResponseDocumentHandler handler,
                                                          ConnectorAPI api,
                                                          Optional<SyncState> previousState) throws InterruptedException {
        ConnectorRunStatus status;
        Set<UserItem> finalUsers;
        Set<GroupItem> finalGroups;
        Set<MembershipItem> finalMemberships;
        try {
            FetchedSyncData fetched = fetchAndFilterUsersGroupsMemberships(directory, handler, api);

            final int newMembershipCount = countUserGroupMemberships(fetched.memberships);
            // The guard receives only the counts, not the fetched content.
            status = syncAnomalyGuard.evaluateSuccess(directory, previousState,
                    fetched.users.size(), fetched.groups.size(), newMembershipCount);

            if (status == ConnectorRunStatus.KEPT_CACHE_ANOMALY) {
                // Keep the last good cache for this round rather than overwriting it with a
                // suspiciously small fetch. The kept data is stored again for this round in
                // finaliseSync, so the next round is compared against it.
                final SyncState kept = previousState.orElseThrow(
                        () -> new IllegalStateException("Guard signalled a keep with no previous state"));
                // An IllegalStateException from the orElseThrow above is itself a
                // RuntimeException, so it would be handled by the catch below like a failed fetch.
                log.warn("Connector {}: sync result looked abnormally small (users {}->{}, groups {}->{}, memberships {}->{}); keeping previous cached sync data for this round.",
                        directory.getId(),
                        kept.getUsers().size(), fetched.users.size(),
                        kept.getGroups().size(), fetched.groups.size(),
                        kept.getMemberships().size(), newMembershipCount);
                finalUsers = kept.getUsers();
                finalGroups = kept.getGroups();
                finalMemberships = kept.getMemberships();
            } else {
                finalUsers = fetched.users;
                finalGroups = fetched.groups;
                finalMemberships = fetched.memberships;
            }
        } catch (RuntimeException e) {
            // The guard alone decides whether a failed fetch falls back to the previous state or
            // propagates.
            status = syncAnomalyGuard.evaluateFailure(directory, previousState);
            if (status != ConnectorRunStatus.KEPT_CACHE_ERROR) {
                throw e;
            }
            // Fetch failed; keep the previous data for this round.
            final SyncState kept = previousState.orElseThrow(
                    () -> new IllegalStateException("Guard signalled a keep with no previous state"));
            log.warn("Connector {}: sync fetch failed; keeping previous cached sync data for this round.",
                    directory.getId(), e);
            finalUsers = kept.getUsers();
            finalGroups = kept.getGroups();
            finalMemberships = kept.getMemberships();
        }
        return new GuardedSyncResult(finalUsers, finalGroups, finalMemberships, status);
    }

    /**
     * Carries the chosen sets and the guard's status from validateAgainstAnomalyGuard to
     * finaliseSync.
     */
    private static class GuardedSyncResult {
        final Set<UserItem> users;
        final Set<GroupItem> groups;
        final Set<MembershipItem> memberships;
        final ConnectorRunStatus status;

        GuardedSyncResult(Set<UserItem> users,
                          Set<GroupItem> groups,
                          Set<MembershipItem> memberships,
                          ConnectorRunStatus status) {
            this.users = users;
            this.groups = groups;
            this.memberships = memberships;
            this.status = status;
        }
    }

    /**
     * Fetches users, then groups, then memberships, because the membership fetch needs the final
     * user set and the kept groups. handler.keepalive runs after every callback item so the
     * response keeps receiving data during long fetches.
     */
    private FetchedSyncData fetchAndFilterUsersGroupsMemberships(Directory directory, CrowdResponseDocumentHandler handler, ConnectorAPI api) throws InterruptedException {
        final UserLookupTransform usernameTransformation = directory.getUsernameTransformation();
        final List<Pair<String, String>> userTransformationRegexes = directory.getUserTransformationRegexes();
        final UserTypeSelectionFilter userTypeSelectionFilter = directory.getUserTypeSelectionFilter();
        log.debug("Starting user fetch from API: {}, selectionMode: {}, transformation: {}, userTransformationRegexes {}",
                api.getClass().getName(),
                userTypeSelectionFilter.getMode(),
                usernameTransformation,
                userTransformationRegexes);
        // Keyed by the untransformed name, or by the fallback name for duplicates; the values are
        // transformed clones.
        Map<String, UserItem> usersOfType = new HashMap<>();
        // Remembers every name seen more than once, so later users with that name also switch to
        // their fallback names.
        Set<String> usernameDuplicates = new HashSet<>();
        api.findAllUsers(userItem -> {
            if(FilterUtils.isUserTypeAccepted(userItem, userTypeSelectionFilter)) {
                String username = userItem.getName();
                // Example trace: user A named ann is stored under ann. When user B also named ann
                // arrives, A is renamed to its fallback name and re-keyed, and B takes its own
                // fallback name. A third user C named ann then hits the next branch and takes its
                // fallback name. No entry stays under ann. If two fallback names are equal, put
                // replaces the earlier entry.
                if(usersOfType.containsKey(username)) {
                    usernameDuplicates.add(username);
                    final UserItem previousUser = usersOfType.get(username);
                    final String usernamePreviousUser = previousUser.getFallbackName();
                    // previousUser is the transformed clone stored earlier, so renaming it and
                    // transforming again applies the transformation to its fallback name.
                    previousUser.setName(usernamePreviousUser);
                    usersOfType.remove(username);
                    final UserItem formattedPreviousUser = transformUser(previousUser, usernameTransformation, userTransformationRegexes);
                    usersOfType.put(usernamePreviousUser, formattedPreviousUser);
                    username = userItem.getFallbackName();
                    userItem.setName(username);
                } else if(usernameDuplicates.contains(username)) {
                    username = userItem.getFallbackName();
                    userItem.setName(username);
                }
                final UserItem formattedUser = transformUser(userItem, usernameTransformation, userTransformationRegexes);
                usersOfType.put(username, formattedUser);
            }
            // Called for every user, including those rejected by the type filter.
            handler.keepalive();
        });

        GroupFilter groupFilter = directory.getGroupFilter();
        UserMembershipFilter userMembershipFilter = directory.getUserMembershipFilter();

        Set<GroupItem> groups = new HashSet<>();
        // Groups are fetched only in this filter mode; otherwise the set stays empty and so do the
        // memberships.
        if(directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            log.debug("Starting group fetch from API: {}", api.getClass().getName());
            api.findAllGroups(groupItem -> {
                // Keeps a group when FilterUtils says its memberships must be retrieved. The group
                // filter for the output is applied separately after the fetch.
                if(FilterUtils.isMembershipRetrievalRequired(groupItem, groupFilter, userMembershipFilter)) {
                    groups.add(groupItem);
                }
                handler.keepalive();
            });
        }
        Set<MembershipItem> memberships = Sets.newHashSetWithExpectedSize(groups.size());
        com.atlassian.crowd.embedded.api.Directory crowdDirectory = crowdDirectoryFinder.findDirectory(directory.getId());
        // Nested groups are used only when the Crowd directory attribute is exactly "true";
        // StringUtils.equals treats a missing attribute as a mismatch.
        boolean useNestedGroups = StringUtils.equals("true", crowdDirectory.getAttributes().get("useNestedGroups"));
        if(directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            log.debug("Starting membership fetch from API: {}. useNestedGroups: {}", api.getClass().getName(), useNestedGroups);
            // Receives the transformed users. Member names inside each membership item are
            // transformed the same way, so they match the user names sent back.
            api.findAllMemberships(new HashSet<>(usersOfType.values()), groups , membershipItem -> {
                memberships.add(transformMembershipItem(membershipItem, usernameTransformation, userTransformationRegexes));
                handler.keepalive();
            }, useNestedGroups);
        }

        // Groups are filtered on their own, while users and memberships are filtered together, so
        // a user's inclusion can depend on its memberships.
        Set<GroupItem> filteredGroups = FilterUtils.filterGroupsByGroup(groups, groupFilter);
        Tuple2<Set<UserItem>, Set<MembershipItem>> filteredUsersAndMemberships = FilterUtils.filterUsersByMemberships(new HashSet<>(usersOfType.values()), memberships, groupFilter, userMembershipFilter);
        handler.keepalive();
        return new FetchedSyncData(filteredUsersAndMemberships._1, filteredGroups, filteredUsersAndMemberships._2);
    }

    private static class FetchedSyncData {
        final Set<UserItem> users;
        final Set<GroupItem> groups;
        final Set<MembershipItem> memberships;

        FetchedSyncData(Set<UserItem> users, Set<GroupItem> groups, Set<MembershipItem> memberships) {
            this.users = users;
            this.groups = groups;
            this.memberships = memberships;
        }
    }

    /**
     * Counts user-to-group links, not groups. For example, two membership items with 3 and 5 users
     * give 8, and an empty group adds 0. Both the guard and the run log use this figure.
     */
    private static int countUserGroupMemberships(Set<MembershipItem> memberships) {
        return memberships.stream()
                .mapToInt(membership -> membership.getUserCollection().getUsers().size())
                .sum();
    }

    /**
     * Shortcut for a positive max-results when stored state exists. It writes at most that many
     * cached users; for example, max-results=10 with 250 cached users writes 10. It skips the
     * fetch, the guard and the run log. It returns false otherwise, and the caller then runs a
     * full sync.
     */
    private boolean returnCachedUsersIfRequested(Directory directory, CrowdResponseDocumentHandler handler, int maxResults) {
        if(maxResults > 0 && syncStateRegistry.peekSyncState(directory).isPresent()) {
            handler.startUsers();
            syncStateRegistry.getSyncState(directory)
                    .getUsers()
                    .stream().limit(maxResults)
                    .forEach(handler::outputUser);
            handler.endUsers();
            log.debug("Returning {} cached users for directory {}", maxResults, directory.getId());

            return true;
        } else {
            if(maxResults > 0) {
                log.debug("Cache for {} users was requested. No cached users found for directory {}", maxResults, directory.getId());
            }
            return false;
        }
    }



    /**
     * NAME_PART keeps the text before the first "@", so abc@def becomes abc and a name without "@"
     * is unchanged. REGEX uses UserMappingUtils and keeps the original name when that returns
     * empty. Every other mode, including NONE, returns the name unchanged.
     */
    private String transformUsername(String username, UserLookupTransform userLookupTransform, List<Pair<String, String>> userTransformationRegexes) {
        if(UserLookupTransform.NAME_PART == userLookupTransform) {
            return StringUtils.substringBefore(username, "@");
        } else if (UserLookupTransform.REGEX == userLookupTransform) {
            return UserMappingUtils.transformUsername(username, userTransformationRegexes).orElse(username);
        } else {
            return username;
        }
    }

    /**
     * Works on a clone so the caller's item keeps its name; the new name is computed from the
     * input's name at the time of the call.
     */
    private UserItem transformUser(UserItem user, UserLookupTransform userLookupTransform, List<Pair<String, String>> userTransformationRegexes) {
        final UserItem out = UserItem.clone(user);
        out.setName(transformUsername(user.getName(), userLookupTransform, userTransformationRegexes));
        return out;
    }

    /**
     * With NONE the same instance is returned. In every other mode a new item is built with the
     * same group name and transformed member names.
     */
    private MembershipItem transformMembershipItem(MembershipItem membershipItem, UserLookupTransform usernameTransformation, List<Pair<String, String>> userTransformationRegexes) {
        if (usernameTransformation == UserLookupTransform.NONE) {
            return membershipItem;
        } else {
            final List<UserMember> userMembers = membershipItem.getUserCollection().getUsers().stream().map(u -> new UserMember(transformUsername(u.getName(), usernameTransformation, userTransformationRegexes))).collect(Collectors.toList());
            return new MembershipItem(membershipItem.getName(), new UserCollection(userMembers));
        }
    }

    /**
     * Adds a Basic challenge header so clients know to send credentials, along with status 401.
     */
    private void unauthorized(HttpServletResponseFacade resp) {
        resp.addHeader("WWW-Authenticate", "Basic realm=\"Obredor SSO Connector API\"");
        resp.setStatus(401);
    }

    /**
     * The "Basic " prefix is case-sensitive. The decoded bytes become a String in the platform
     * default charset and must split on ":" into exactly two parts. For example, conn1:secret
     * gives (conn1, secret) and conn1:a:b gives null. conn1: also gives null, because split drops
     * the trailing empty part. A missing header gives null.
     */
    private UsernamePassword parseUsernamePassword(String authorization) {
        return Option.of(authorization)
                .filter(auth -> auth.startsWith("Basic "))
                .map(auth -> auth.substring("Basic ".length()))
                .map(Base64::decodeBase64)
                .map(String::new)
                .map(up -> up.split(":"))
                .filter(up -> up.length == 2)
                .map(up -> new UsernamePassword(up[0], up[1]))
                .getOrNull();
    }

    /**
     * Pairs the connector ID with the password exactly as sent in the Authorization header, before
     * any decryption.
     */
    private static class UsernamePassword {
        final String username;
        final String password;

        public UsernamePassword(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

}
