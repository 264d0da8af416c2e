/*
 * Resolves an incoming identity (a Kerberos principal, an SSO username, an email address or a SCIM
 * external id) to a host-application user across the active Crowd directories, and decides whether
 * a found user may log in by Kerberos, traditional login or basic auth. Kerberos lookups build a
 * map of candidate names keyed by UsernameTransformAction, order them by how often each variant
 * succeeded among the last 100 successes (regex first), try them per directory, then fall back to
 * resolving principal-derived variants through CrowdService. Shared state is the rolling success
 * log with its weight map, a per-directory Active Directory probe cache, and a one-minute cache of
 * allowed-directory lists that invalidateDirectoriesCache clears. The constructor registers the
 * service with DebugInfoWriter, and asJson supplies a JSON dump of the active directories.
 */
package org.obredor.atlaskerb.userlookup;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserResolutionException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.prometheus.client.Summary;
import io.vavr.CheckedFunction1;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.cache.KerberosUserLookupFromFileCache;
import org.obredor.atlaskerb.debuginfo.DebugInfo;
import org.obredor.atlaskerb.debuginfo.DebugInfoWriter;
import org.obredor.atlaskerb.diagnostics.metrics.KSSOPluginMetrics;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.kerberos.AtlDirectoryManager;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CrowdClassLoaderUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.wrapper.crowd.CrowdDirectoryWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserLookupService implements DebugInfo {

    /**
     * Directory attribute keys. A directory counts as allowing a login method only when its
     * attribute value is exactly the string "true"; a missing value or any other value excludes
     * it.
     */
    public static final String KSSO_TRADITIONAL_LOGIN_ALLOWED = "ksso.traditional.login.allowed";
    public static final String KSSO_BASIC_AUTH_ALLOWED = "ksso.basic.auth.allowed";
    public static final String KSSO_KERBEROS_LOGIN_ALLOWED = "ksso.kerberos.login.allowed";
    private static final Logger log = LoggerFactory.getLogger(UserLookupService.class);
    private final UserManager userManager;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final AtlDirectoryManager directoryManager;
    /**
     * Success count per transform action within the rolling window kept in utaIndexLog.
     * sortAndFilterUTAs adds zero entries for actions it has not seen, so the map can hold keys
     * with a count of zero.
     */
    private final Map<UsernameTransformAction, Integer> utaWeights = new ConcurrentHashMap<>();
    /**
     * FIFO log of the actions that produced a successful lookup. registerUta trims it to 100
     * entries and decrements the evicted action's weight, so the weights follow the log contents
     * rather than all-time totals.
     */
    private final Queue<UsernameTransformAction> utaIndexLog = new ConcurrentLinkedDeque<>();
    final private KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache;
    private final HostApp hostApp;
    /**
     * Result of asking an LDAP server whether a GenericLDAP directory is really Active Directory.
     * The key combines the directory id and its update time, so editing a directory produces a new
     * key and a fresh probe.
     */
    private final Map<String, Boolean> activeDirectoryCache = new ConcurrentHashMap<>();
    /**
     * Holds the two allowed-directory lists under method-name keys. Entries expire one minute
     * after they are written.
     */
    private final Cache<String, Object> oneMinuteCache;
    private final ScimConfManager scimConfManager;

    @Inject
    public UserLookupService(@ComponentImport UserManager userManager, KerbConfManager kerbConfManager, HostAppFactory hostAppFactory, AtlDirectoryManager directoryManager, IdpConfManager idpConfManager, KerberosUserLookupFromFileCache kerberosUserLookupFromFileCache, ScimConfManager scimConfManager, DebugInfoWriter debugInfoWriter) {
        // Dependencies are stored as given. Only the host app is taken from its factory, and that
        // happens once here, so later factory changes are not seen.
        this.userManager = userManager;
        this.kerbConfManager = kerbConfManager;
        this.directoryManager = directoryManager;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        // Because of this expiry, a change to directory attributes shows up in the cached lists
        // within a minute, or at once if invalidateDirectoriesCache is called.
        this.oneMinuteCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
        this.kerberosUserLookupFromFileCache = kerberosUserLookupFromFileCache;
        this.scimConfManager = scimConfManager;
        // Hands this instance to the debug writer, which can then call asJson on it.
        debugInfoWriter.setUserLookupService(this);
    }

    /**
     * Records one success for an action. It increments the action's count, appends the action to
     * the log and, once the log holds more than 100 entries, removes the oldest entry and
     * decrements that entry's count. Example: the 101st success is SAM_ACCOUNT_NAME and the oldest
     * entry is USERNAME, so SAM_ACCOUNT_NAME goes up by one and USERNAME goes down by one.
     */
    private void registerUta(UsernameTransformAction action) {
        final int MAX_LOG_SIZE = 100;
        Integer count = getUtaWeights().get(action);
        if (count == null) {
            getUtaWeights().put(action, 1);
        } else {
            getUtaWeights().put(action, count + 1);
        }
        utaIndexLog.add(action);

        // While the log has at most 100 entries, nothing is evicted.
        if (utaIndexLog.size() <= MAX_LOG_SIZE) {
            return;
        }

        // The evicted action was counted when it was added, so its map entry exists and the
        // unboxing below has a value to work with.
        UsernameTransformAction removedAction = utaIndexLog.remove();

        getUtaWeights().put(removedAction, getUtaWeights().get(removedAction) - 1);
    }

    /**
     * Chooses the order in which name variants are tried. Only-regex mode returns just REGEX, or
     * nothing if REGEX is absent. When the mapping file is enabled, or no weights exist yet, the
     * input comes back in its own iteration order. Otherwise the variants are sorted by descending
     * weight and REGEX is moved to the front.
     */
    private Collection<UsernameTransformAction> sortAndFilterUTAs(Collection<UsernameTransformAction> unsortedUTAs, boolean onlyRegexTransformationLookup) {
        // Only-regex mode needs all three conditions: the caller's flag, regex lookup enabled, and
        // a non-blank regex configuration. If the regex setting is blank, the normal ordering is
        // used even when the flag is set.
        final boolean onlyRegexEnabled = onlyRegexTransformationLookup && kerbConfManager.isRegexLookupEnabled() && !StringUtils.isBlank(kerbConfManager.getKerberosMultiRegex());

        if (onlyRegexEnabled) {
            if (unsortedUTAs.contains(UsernameTransformAction.REGEX)) {
                return Collections.singletonList(UsernameTransformAction.REGEX);
            }
            // An empty result means the caller tries no name in that directory for this principal.
            return Collections.emptyList();
        } else if (kerbConfManager.isLookupUsernameFromMappingFile() || getUtaWeights().isEmpty()) {
            // Returns the input collection itself. For a LinkedHashMap key set from
            // findLookupNamesInDir that means insertion order, so USERNAME_FROM_MAPPING_FILE comes
            // first; for a HashMap key set the order is unspecified.
            return unsortedUTAs;
        }

        List<UsernameTransformAction> utaList = new ArrayList<>(unsortedUTAs);

        // Gives unseen actions a zero weight so the comparator below never unboxes a null count.
        utaList.forEach(transformAction -> {
            if (!getUtaWeights().containsKey(transformAction)) {
                getUtaWeights().put(transformAction, 0);
            }
        });

        // Sorts in descending weight order. List.sort is stable, so ties keep the input order.
        // Example: USERNAME=3 and SAM_ACCOUNT_NAME=5 gives SAM_ACCOUNT_NAME first, then USERNAME.
        utaList.sort((uta1, uta2) -> getUtaWeights().get(uta2).compareTo(getUtaWeights().get(uta1)));
        // REGEX always goes first when present, whatever its weight. remove returns false when
        // REGEX is absent, so nothing is added in that case.
        if (utaList.remove(UsernameTransformAction.REGEX)) {
            utaList.add(0, UsernameTransformAction.REGEX);
        }
        return utaList;
    }

    /**
     * Package-private access to the shared weight map. Every read and update in this class goes
     * through this method.
     */
    Map<UsernameTransformAction, Integer> getUtaWeights() {
        return utaWeights;
    }

    /**
     * Copies the result into a new ArrayList. Callers therefore get a mutable List that is not
     * backed by the map's key set, and lookupUserForKerberos relies on that when it casts the
     * result to List.
     */
    public Collection<UsernameTransformAction> sortAndFilterUTAs(Map<UsernameTransformAction, String> lookupNames, boolean onlyRegexTransformationLookup) {
        return new ArrayList<>(sortAndFilterUTAs(lookupNames.keySet(), onlyRegexTransformationLookup));
    }

    /**
     * Tries each active directory in turn. For each one it builds that directory's candidate
     * names, orders them, and resolves each name in the directory. The first entry that is neither
     * NOT_FOUND nor INACTIVE is returned, and its action is recorded as a success. If no directory
     * yields such an entry, principal-derived variants are resolved through CrowdService, and that
     * fallback can return INACTIVE.
     */
    public PrincipalEntry lookupUserForKerberos(String userPrincipalName, boolean addDefaultGroups) {

        for (Directory directory : getActiveUserDirectories()) {
            Map<UsernameTransformAction, String> lookupNames = findLookupNamesInDir(userPrincipalName, directory);
            List<UsernameTransformAction> sortedUTAs = (List<UsernameTransformAction>) sortAndFilterUTAs(lookupNames, kerbConfManager.isOnlyRegexTransformationLookup());

            if (!lookupNames.isEmpty()) {
                for (UsernameTransformAction action : sortedUTAs) {
                    PrincipalEntry principalEntry = resolveUserInDirectory(directory, lookupNames.get(action), addDefaultGroups);
                    // Group additions run before the state is checked, so they apply to every
                    // attempt whose entry carries a principal, and INACTIVE entries carry one.
                    addToGroupIfHasRequiredGroup(principalEntry);

                    // An INACTIVE match does not end the search. Later names and directories are
                    // still tried in the hope of finding an active account.
                    if (principalEntry.getUserState() != PrincipalEntry.UserState.NOT_FOUND && principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE) {
                        registerUta(action);
                        return principalEntry;
                    }
                }
            }
        }

        // The fallback uses the configured additional suffix and ignores per-directory AD rules
        // and the mapping-file-first order.
        Map<UsernameTransformAction, String> fallbackNames = getAccountNamesForLookup(userPrincipalName);

        return resolveUser(fallbackNames);
    }

    /**
     * Each mapping entry is a JSONObject with requiredGroup and addedGroup. A blank requiredGroup
     * adds the group unconditionally; otherwise the user must already be a member of
     * requiredGroup. getString throws JSONException if a key is missing.
     */
    private void addToGroupIfHasRequiredGroup(PrincipalEntry principalEntry) {
        if (principalEntry.getPrincipal().isPresent() && kerbConfManager.getGroupAddMapping() != null && !kerbConfManager.getGroupAddMapping().isEmpty()) {
            kerbConfManager.getGroupAddMapping().forEach(item -> {
                JSONObject groupMapping = (JSONObject) item;
                if (StringUtils.isBlank(groupMapping.getString("requiredGroup")) || hostApp.getCrowdService().isUserMemberOfGroup(principalEntry.getPrincipal().get().getName(), groupMapping.getString("requiredGroup"))) {
                    log.debug("Adding user to group {} because they are a member of group {}", groupMapping.get("addedGroup"), groupMapping.get("requiredGroup"));
                    hostApp.addToGroupOnLogin(principalEntry.getPrincipal().get(), (String) groupMapping.get("addedGroup"));
                }
            });
        }
    }

    /**
     * A null username gives an empty Option. If getUser returns null or the mapping step throws,
     * the Try fails. Every one of these cases ends in the NOT_FOUND entry; only
     * UserResolutionException is logged together with the username. A user that is found gives
     * FOUND or INACTIVE depending on isActive.
     */
    @NotNull
    public PrincipalEntry resolveUser(String username) {
        return Option.of(username)
                .map(hostApp.getCrowdService()::getUser)
                .toTry()
                .mapTry((CheckedFunction1<User, PrincipalEntry>) input -> new PrincipalEntry(userManager.resolve(username), input.isActive() ? PrincipalEntry.UserState.FOUND : PrincipalEntry.UserState.INACTIVE))
                .onFailure(UserResolutionException.class, e -> log.debug("User not found: {}", username))
                .toOption()
                .onEmpty(() -> log.debug("No users resolved for username " + username))
                .getOrElse(new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND));

    }

    /**
     * Tries the ordered variants through CrowdService. The first variant that resolves to a user
     * wins, whether that user is active or not, and its action is recorded. Unlike the
     * per-directory loop, an inactive user stops the search here and comes back as INACTIVE.
     */
    @NotNull
    private PrincipalEntry resolveUser(Map<UsernameTransformAction, String> lookupNames) {
        CrowdService crowdService = hostApp.getCrowdService();
        List<UsernameTransformAction> sortedUTAs = new ArrayList<>(sortAndFilterUTAs(lookupNames.keySet(), kerbConfManager.isOnlyRegexTransformationLookup()));

        for (UsernameTransformAction action : sortedUTAs) {
            String username = lookupNames.get(action);
            User user = null;

            // Null values are skipped. A variant's key can be present in the map with a null
            // value, and getUser is never called with null.
            if (username != null) {
                user = crowdService.getUser(username);
            }

            if (user != null) {
                log.debug("Resolved user {}", username);
                registerUta(action);
                PrincipalEntry.UserState state = user.isActive() ? PrincipalEntry.UserState.FOUND : PrincipalEntry.UserState.INACTIVE;
                return new PrincipalEntry(userManager.resolve(username), state);
            }
        }

        log.debug("No users resolved");

        return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
    }

    /**
     * Looks the user up by name, which is the lookup every Kerberos and directory-wide caller
     * uses.
     */
    public PrincipalEntry resolveUserInDirectory(Directory directory, String username, boolean addDefaultGroups) {
        return resolveUserInDirectory(directory, username, addDefaultGroups, IdpConfiguration.UserLookupAttribute.USERNAME);
    }

    /**
     * Picks the lookup by attribute. CONNECTOR and DELEGATING directories always look up by name
     * whatever attribute is passed, which is why searchUserAccount translates LDAP attributes to a
     * username first. MAIL needs exactly one active user with that email, and SCIM_IdP_externalId
     * asks the SCIM tenant bound to the directory. A found user is synced from its source before
     * the active state decides FOUND or INACTIVE. The timer closes in finally, so latency is
     * recorded on every path.
     */
    public PrincipalEntry resolveUserInDirectory(Directory directory, String incomingUsername, boolean addDefaultGroups, IdpConfiguration.UserLookupAttribute userLookupAttribute) {
        Summary.Timer timer = KSSOPluginMetrics.resolveUserInDirectoryLatency.startTimer();
        try {
            com.atlassian.crowd.model.user.User user = null;
            if (userLookupAttribute == IdpConfiguration.UserLookupAttribute.USERNAME || directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING) {
                // The Crowd directory manager call runs inside a class-loader scope that
                // try-with-resources closes when the block exits, including when the call throws.
                try (CrowdClassLoaderUtil.Scope ignored = CrowdClassLoaderUtil.withCrowdClassLoader()) {
                    user = hostApp.getDirectoryManager().findUserByName(directory.getId(), incomingUsername);
                }
            } else if (userLookupAttribute == IdpConfiguration.UserLookupAttribute.MAIL) {
                user = getFromMail(directory, incomingUsername, user);
            } else if (userLookupAttribute == IdpConfiguration.UserLookupAttribute.SCIM_IdP_externalId) {
                user = getUserFromScimExternalId(directory, incomingUsername, user);
            }
            // user also stays null when the attribute is not USERNAME, MAIL or the SCIM id on a
            // directory that is neither CONNECTOR nor DELEGATING.
            if (user == null) {
                log.debug("User not found in directory {} looking up using {}", directory.getName(), userLookupAttribute);
                return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
            }

            log.debug(String.format("Found user.name '%s', user.firstname: '%s', user.lastname: '%s' in directory '%s' from username searched '%s'", user.getName(), user.getFirstName(), user.getLastName(), directory.getName(), incomingUsername));
            // The sync runs before the active check and can itself throw the exceptions caught
            // below; for example InactiveAccountException turns the result into INACTIVE.
            doUserRelatedChanges(directory, user);
            if (user.isActive()) {
                log.debug("Calling userManager.resolve for user {}", user.getName());
                PrincipalEntry principalEntry = new PrincipalEntry(userManager.resolve(user.getName()), PrincipalEntry.UserState.FOUND);
                // Default groups are applied only to active users. Inactive users get an entry but
                // no group changes.
                setDefaultGroups(directory, addDefaultGroups, principalEntry, user);
                return principalEntry;
            } else {
                log.debug("Creating PrincipalEntry using userManager.resolve for user {}", user.getName());
                return new PrincipalEntry(userManager.resolve(user.getName()), PrincipalEntry.UserState.INACTIVE);
            }
        } catch (UserNotFoundException unf) {
            // handleUserNotFound may auto-create the user in a delegating directory. When it
            // returns null, control drops to the NOT_FOUND return after the try.
            PrincipalEntry principalEntry = handleUserNotFound(directory, incomingUsername, unf);
            if (principalEntry != null) {
                return principalEntry;
            }
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            log.error("Unable to find user", e);
            return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
        } catch (InactiveAccountException e) {
            // Builds the principal from the incoming name, not from a looked-up user name, because
            // no user object was obtained on this path.
            return new PrincipalEntry(userManager.resolve(incomingUsername), PrincipalEntry.UserState.INACTIVE);
        } finally {
            timer.close();
        }
        return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
    }

    @Nullable
    private PrincipalEntry handleUserNotFound(Directory directory, String incomingUsername, UserNotFoundException unf) {
        log.debug("User not found in this directory: {}", unf.getMessage());
        if (directory.getType() == DirectoryType.DELEGATING && !isJITDirectory(directory.getId())) {
            boolean createUser = Boolean.parseBoolean(directory.getAttributes().get("crowd.delegated.directory.auto.create.user"));
            if (createUser && hostApp.createDelegatedUser(directory, incomingUsername)) {
                try {
                    return new PrincipalEntry(userManager.resolve(incomingUsername), PrincipalEntry.UserState.FOUND);
                } catch (IllegalStateException e) {
                    log.debug("Could not find user: {} in delegated directory: {}.", incomingUsername, directory.getName());
                }
            } else {
                log.debug("Could not find user: {} in directory: {}.", incomingUsername, directory.getName());
            }
        } else {
            log.debug("Could not find user: {} in user directory: {}.", incomingUsername, directory.getName());
        }
        return null;
    }

    private void setDefaultGroups(Directory directory, boolean addDefaultGroups, PrincipalEntry principalEntry, com.atlassian.crowd.model.user.User user) {
        // All three conditions must hold: the caller asked for default groups, the entry has a
        // principal, and the directory attribute is exactly "true".
        if (addDefaultGroups && principalEntry.getPrincipal().isPresent() && "true".equals(directory.getAttributes().get("ksso.default.groups.enabled"))) {
            log.debug("Calling setDefaultGroups for user {}", user.getName());
            hostApp.setDefaultGroups(principalEntry.getPrincipal().get(), directory);
        }
    }

    /**
     * Syncs the found user from its source. CROWD and CONNECTOR directories get a remote update,
     * passing whether the user was created within the last minute, and CROWD directories also get
     * group additions. Non-JIT DELEGATING directories get a delegated-user update. Other directory
     * types are left unchanged.
     */
    private void doUserRelatedChanges(Directory directory, com.atlassian.crowd.model.user.User user) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        if (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR) {
            log.debug("Calling optionallyUpdateUserFromRemoteDirectory for user {}", user.getName());
            hostApp.optionallyUpdateUserFromRemoteDirectory(user.getName(), directory, isNewlyCreatedUser(user));

            if (directory.getType() == DirectoryType.CROWD) {
                log.debug("Calling optionallyAddCrowdGroups for user {}", user.getName());
                hostApp.optionallyAddCrowdGroups(user);
            }
        } else if (directory.getType() == DirectoryType.DELEGATING && !isJITDirectory(directory.getId())) {
            log.debug("Calling optionallyUpdateDelegatedUser for user {}", user.getName());
            hostApp.optionallyUpdateDelegatedUser(directory, user);
        }
    }

    /**
     * Returns the single active user with that email. With zero or several matches it returns the
     * user argument unchanged, which the caller passes as null. The search is capped at two
     * results, so the count logged for duplicates is at most 2.
     */
    private com.atlassian.crowd.model.user.User getFromMail(Directory directory, String incomingUsername, com.atlassian.crowd.model.user.User user) throws DirectoryNotFoundException, OperationFailedException {
        List<com.atlassian.crowd.model.user.User> usersSearched = findActiveUsersByEmailInDirectory(directory, incomingUsername);
        if (usersSearched.size() == 1) {
            user = usersSearched.get(0);
        } else if (usersSearched.isEmpty()) {
            log.debug("User lookup using email {} not found in directory {}", incomingUsername, directory.getName());
        } else {
            log.error("User lookup using email {} found {} users in directory {}. Will not log in the user since this email is not unique.", incomingUsername, usersSearched.size(), directory.getName());
        }
        return user;
    }

    /**
     * Looks only at SCIM tenants whose directory id equals this directory's id, and asks each
     * tenant's SPI for the user by external id. Exceptions, including an empty SPI Option, are
     * logged and swallowed. If several tenants match, a later non-null result replaces an earlier
     * one.
     */
    private com.atlassian.crowd.model.user.User getUserFromScimExternalId(Directory directory, String username, com.atlassian.crowd.model.user.User user) {
        io.vavr.collection.Map<String, Directory> directories = scimConfManager.findScimDirectories();
        for (String tenantId : directories.keySet()) {
            // Keys come from the map's own key set, so get on each key returns a present Option.
            if (directory.getId().equals(directories.get(tenantId).get().getId())) {
                try {
                    User foundUser = scimConfManager.getScimServerSpi(tenantId).get().lookupExistingUserFromIdpExternalId(username, directory.getId());
                    if (foundUser != null) {
                        user = (com.atlassian.crowd.model.user.User) foundUser;
                        log.debug("Found user {} in directory tenantId {} directoryId {} using SCIM IdP externalId {}", user.getName(),
                                tenantId, directory.getId(), username);
                    }
                } catch (Exception e) {
                    log.error("Error looking up user by SCIM IdP externalId {} in directory {}", username, tenantId, e);
                }
            }
        }
        return user;
    }

    private List<com.atlassian.crowd.model.user.User> findActiveUsersByEmailInDirectory(Directory directory, String username) throws DirectoryNotFoundException, OperationFailedException {
        // Combines an exact email match and active=true with AND, so inactive users sharing the
        // address are never counted as duplicates.
        SearchRestriction restriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, username),
                new TermRestriction<>(UserTermKeys.ACTIVE, MatchMode.EXACTLY_MATCHES, true));
        try (CrowdClassLoaderUtil.Scope ignored = CrowdClassLoaderUtil.withCrowdClassLoader()) {
            // Asks for results starting at 0 with a maximum of 2, which is enough to tell one
            // match from many without fetching every duplicate.
            return hostApp.getDirectoryManager().searchUsers(directory.getId(), new UserQuery<>(com.atlassian.crowd.model.user.User.class, restriction, 0, 2));
        }
    }

    /**
     * Tries the name exactly as given in each active directory and returns the first result that
     * is not NOT_FOUND, so an INACTIVE match ends the loop. If no directory matches, it falls back
     * to principal-derived variants through CrowdService.
     */
    public PrincipalEntry resolveUserInDirectories(String username, boolean addDefaultGroups) {
        for (Directory directory : getActiveUserDirectories()) {
            PrincipalEntry principalEntry = resolveUserInDirectory(directory, username, addDefaultGroups);
            if (principalEntry.getUserState() != PrincipalEntry.UserState.NOT_FOUND) {
                return principalEntry;
            }
        }

        Map<UsernameTransformAction, String> fallbackNames = getAccountNamesForLookup(username);
        log.debug("Looking up fallback users: {}", fallbackNames);

        return resolveUser(fallbackNames);
    }

    /**
     * Counts a user as new when its creation time lies within the last 60 seconds. Example:
     * created 30 seconds ago gives true, created two minutes ago gives false. Users without a
     * timestamp are treated as new.
     */
    private boolean isNewlyCreatedUser(com.atlassian.crowd.model.user.User user) {
        boolean newlyCreatedUser = true;
        if (user instanceof TimestampedUser) {
            TimestampedUser tUser = (TimestampedUser) user;
            Instant creationInstant = tUser.getCreatedDate().toInstant();
            if (creationInstant.isBefore(Instant.now().minusSeconds(60))) {
                newlyCreatedUser = false;
            }
        } else {
            log.debug("User {} not instance of TimestampedUser ({}); cannot determine if newly created", user.getName(), user.getClass());
        }
        return newlyCreatedUser;
    }

    //based on kerbConfManager.getKerberosMultiRegex() and kerbConfManager.getAdditionalUserSuffix()
    public Map<UsernameTransformAction, String> findLookupNamesInDir(String userPrincipalName, Directory directory) {
        // Reads the regex and the additional suffix from the current configuration on each call.
        return findLookupNamesInDir(userPrincipalName, directory, kerbConfManager.getKerberosMultiRegex(), kerbConfManager.getAdditionalUserSuffix());
    }

    public Map<UsernameTransformAction, String> findLookupNamesInDir(String userPrincipalName, Directory directory, String kerberosMultiRegex, String additionalUserSuffix) {
        Map<UsernameTransformAction, String> lookupNames = new LinkedHashMap<>();
        String transformedPrincipalName = null;

        if (kerbConfManager.isRegexLookupEnabled() && StringUtils.isNotBlank(kerberosMultiRegex)) {
            // When no pattern matches, orElse keeps the original principal, so the REGEX entry
            // then equals the principal. Building the JSONArray throws if the regex setting is not
            // valid JSON.
            transformedPrincipalName = UserMappingUtils.transformUsername(userPrincipalName, CheckTransformationHelper.getRegexTuplesFromJsonArray(new JSONArray(kerberosMultiRegex))).orElse(userPrincipalName);
        }
        String usernameFromFile = lookupKerberosUsernameFromFile(userPrincipalName);

        if (StringUtils.isNotBlank(usernameFromFile)) {
            lookupNames.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE, usernameFromFile);
        } else {
            lookupNames.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE, userPrincipalName);
        }

        if (StringUtils.isNotBlank(transformedPrincipalName)) {
            lookupNames.put(UsernameTransformAction.REGEX, transformedPrincipalName);
        }

        // An AD directory whose realm does not match the principal's realm returns only the
        // mapping-file and regex entries. In that case no AD names and no generic variants are
        // added.
        if (isMicrosoftActiveDirectory(directory)) {
            if (isUpnRealmMatchesDirectory(userPrincipalName, directory)) {
                Map<UsernameTransformAction, String> msUsernames = getActiveDirectoryAccountNamesForLookup(userPrincipalName, directory);
                lookupNames.putAll(msUsernames);
                log.debug("Adding search accounts names for microsoft active directory {}", directory.getName());
            }
            return lookupNames;
        } else {
            return fallBackAccountNamesForLookup(userPrincipalName, directory, additionalUserSuffix, lookupNames);
        }
    }

    /**
     * Returns null when mapping-file lookup is disabled. Otherwise it returns the cache's answer,
     * which callers treat as missing if it is null or blank.
     */
    private String lookupKerberosUsernameFromFile(String userPrincipalName) {
        if (kerbConfManager.isLookupUsernameFromMappingFile()) {
            return kerberosUserLookupFromFileCache.lookupUsername(userPrincipalName);
        } else {
            return null;
        }
    }

    @NotNull
    private Map<UsernameTransformAction, String> fallBackAccountNamesForLookup(String userPrincipalName, Directory directory, String additionalUserSuffix, Map<UsernameTransformAction, String> lookupNames) {
        Map<UsernameTransformAction, String> usernames = getAccountNamesForLookup(userPrincipalName, additionalUserSuffix);
        lookupNames.putAll(usernames);
        log.debug("getAccountNamesForLookup was called for directory {}", directory.getName());
        return lookupNames;
    }

    /**
     * Derives AD names from a principal. userPart is everything before the last '@'. A blank
     * principal gives an empty map.
     */
    private Map<UsernameTransformAction, String> getActiveDirectoryAccountNamesForLookup(String userPrincipalName, Directory directory) {
        Map<UsernameTransformAction, String> msLookupNames = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(userPrincipalName)) {
            String userPart = userPrincipalName.substring(0, userPrincipalName.lastIndexOf("@"));
            if (userPart.contains("@")) {
                String username = new UserNameLookup(directory.getAttributes(), hostApp, kerbConfManager).lookupUserNameFromUserPrincipalName(userPart);
                if (StringUtils.isNotBlank(username)) {
                    msLookupNames.put(UsernameTransformAction.USER_PRINCIPAL_NAME, username);
                }
            } else if (isNonStandardUsernameDirectory(directory)) {
                String nonSamAccountName =
                        new UserNameLookup(directory.getAttributes(), hostApp, kerbConfManager)
                                .lookupUserNameFromSamAccountNameAtRealm(userPrincipalName);
                log.debug(String.format("Looked up username '%s' from AD user directory '%s' using sAMAccountName '%s'",
                        nonSamAccountName, directory.getName(), userPart));
                if (StringUtils.isNotBlank(nonSamAccountName)) {
                    msLookupNames.put(UsernameTransformAction.NON_STANDARD_NAME_ATTRIBUTE, nonSamAccountName);
                }

            }
            // Standard AD directory: the part before the realm is the sAMAccountName
            else {
                msLookupNames.put(UsernameTransformAction.SAM_ACCOUNT_NAME, userPrincipalName.substring(0, userPrincipalName.indexOf("@")));
            }
        }
        return msLookupNames;
    }

    /**
     * Compares the principal's realm with the directory's LDAP location. A blank base DN gives
     * false. The search base is "userDn,baseDn" when a user DN is set, and the base DN alone
     * otherwise.
     */
    static boolean isUpnRealmMatchesDirectory(String userPrincipalName, Directory directory) {
        Map<String, String> attributes = directory.getAttributes();
        String baseDn = attributes.get("ldap.basedn");
        String userDn = attributes.get("ldap.user.dn");

        if (StringUtils.isBlank(baseDn)) {
            return false;
        }

        String searchBase = StringUtils.isNotBlank(userDn) ? userDn + "," + baseDn : baseDn;
        String logDetails = String.format("Performing isUpnRealmMatchesDirectory basedn: '%s', userDn '%s', searchBase: '%s' and userPrincipalName: '%s'", baseDn, userDn, searchBase, userPrincipalName);
        SanitizedLogStatement.of(logDetails).andThenLog(log::debug);

        // The realm is the text after the last '@'. With no '@', lastIndexOf is -1 and the whole
        // principal becomes the realm.
        String realm = userPrincipalName.substring(userPrincipalName.lastIndexOf("@") + 1);
        return isRealmMatchesLdapName(realm, baseDn, searchBase);
    }

    /**
     * Matches when the search base's domain ends with the realm, or when the realm ends with the
     * base DN's domain, ignoring case. Example: base "dc=corp,dc=example,dc=com" gives
     * "CORP.EXAMPLE.COM", and realm "EU.CORP.EXAMPLE.COM" ends with it, so the result is true. A
     * DN that cannot be parsed gives false.
     */
    static boolean isRealmMatchesLdapName(String realm, String baseDn, String searchBase) {
        try {
            String normalizedBaseDn = toNormalizedDomainName(new LdapName(baseDn));
            String normalizedSearchBase = toNormalizedDomainName(new LdapName(searchBase));
            // A base DN with no dc components normalizes to an empty string, and every realm ends
            // with an empty suffix, so the second test then matches any realm.
            return StringUtils.endsWithIgnoreCase(normalizedSearchBase, realm) || StringUtils.endsWithIgnoreCase(realm, normalizedBaseDn);
        } catch (InvalidNameException e) {
            log.debug("Invalid searchBase {} and baseDn {}. Will be unable to determine match for realm {}", searchBase, baseDn, realm);
            return false;
        }
    }

    /**
     * LdapName lists its RDNs with the rightmost first. For "ou=Users,dc=corp,dc=example,dc=com"
     * the dc values arrive as COM, EXAMPLE, CORP, and the reduce prepends each one: "COM", then
     * "EXAMPLE.COM", then "CORP.EXAMPLE.COM". Non-dc RDNs are dropped.
     */
    private static String toNormalizedDomainName(LdapName ldapName) {
        return ldapName.getRdns().stream()
                .filter(rdn -> StringUtils.equalsIgnoreCase("dc", rdn.getType()))
                .map(rdn -> (String) rdn.getValue())
                .map(StringUtils::upperCase)
                .reduce("", (a, b) -> StringUtils.isBlank(a) ? b : b + "." + a);
    }

    /**
     * A null or blank input gives an empty map. Otherwise the map holds the part before the first
     * '@' (the whole string if there is none) and its case variants, the mapping-file name or that
     * part, the full principal in three cases, and, when a suffix is set, part@suffix in three
     * cases. The HashMap gives these entries no defined order.
     */
    Map<UsernameTransformAction, String> getAccountNamesForLookup(String maybeUserPrincipalName, String additionalUserSuffix) {
        Map<UsernameTransformAction, String> usernames = new HashMap<>();

        Option.of(maybeUserPrincipalName)
                .filter(StringUtils::isNotBlank)
                .peek(userPrincipalName -> {
                    String username = StringUtils.substringBefore(userPrincipalName, "@");
                    usernames.put(UsernameTransformAction.USERNAME, username);
                    String usernameFromFile = lookupKerberosUsernameFromFile(userPrincipalName);
                    usernames.put(UsernameTransformAction.USERNAME_FROM_MAPPING_FILE, usernameFromFile != null ? usernameFromFile : username);
                    usernames.put(UsernameTransformAction.USERNAME_LOWERCASE, username.toLowerCase());
                    usernames.put(UsernameTransformAction.USERNAME_UPPERCASE, username.toUpperCase());
                    usernames.put(UsernameTransformAction.USER_PRINCIPAL_NAME, userPrincipalName);
                    usernames.put(UsernameTransformAction.USER_PRINCIPAL_NAME_LOWERCASE, userPrincipalName.toLowerCase());
                    usernames.put(UsernameTransformAction.USER_PRINCIPAL_NAME_UPPERCASE, userPrincipalName.toUpperCase());

                    // With a null suffix, the three ADDITIONAL_SUFFIX keys are absent rather than
                    // present with null values.
                    if (additionalUserSuffix != null) {
                        String additional = username + "@" + additionalUserSuffix;
                        usernames.put(UsernameTransformAction.ADDITIONAL_SUFFIX, additional);
                        usernames.put(UsernameTransformAction.ADDITIONAL_SUFFIX_LOWERCASE, additional.toLowerCase());
                        usernames.put(UsernameTransformAction.ADDITIONAL_SUFFIX_UPPERCASE, additional.toUpperCase());
                    }
                });

        return usernames;
    }

    public Map<UsernameTransformAction, String> getAccountNamesForLookup(String userPrincipalName) {
        // Uses the configured additional suffix, which may be null.
        return getAccountNamesForLookup(userPrincipalName, kerbConfManager.getAdditionalUserSuffix());
    }

    /**
     * Returns active directories
     */
    public List<Directory> getActiveUserDirectories() {
        // Rebuilds the list on every call, with no caching, in the order the directory service
        // returns the directories. That order decides which directory each lookup loop tries
        // first.
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            if (directory.isActive()) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    /**
     * Returns active directories that have Kerberos login allowed
     */
    public List<Directory> getDirectoriesAllowingKerberosLogin() {
        // Rechecks the active directories on each call, without the one-minute cache that the
        // basic-auth and traditional lists use.
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : getActiveUserDirectories()) {
            if ("true".equals(directory.getAttributes().get(KSSO_KERBEROS_LOGIN_ALLOWED))) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    private List<Directory> getDirectoriesAllowingTraditionalLogin() {
        // Computes the list on each call. It is normally reached through
        // getCachedDirectoriesAllowingTraditionalLogin.
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : getActiveUserDirectories()) {
            if ("true".equals(directory.getAttributes().get(KSSO_TRADITIONAL_LOGIN_ALLOWED))) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    private List<Directory> getDirectoriesAllowingBasicAuth() {
        // Computes the list on each call. It is the loader behind
        // getCachedDirectoriesAllowingBasicAuth.
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : getActiveUserDirectories()) {
            if ("true".equals(directory.getAttributes().get(KSSO_BASIC_AUTH_ALLOWED))) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    /**
     * Wrapper for a one minute memoized call to getDirectoriesAllowingBasicAuth.
     *
     * @return List of crowd directories having ksso.basic.auth.allowed
     */
    public List<Directory> getCachedDirectoriesAllowingBasicAuth() {
        // A checked ExecutionException gives an empty list. Any other exception, such as Guava's
        // UncheckedExecutionException when the loader throws a runtime error, gives null, so
        // callers must handle null as well as an empty list.
        try {
            return (List<Directory>) oneMinuteCache.get("getDirectoriesAllowingBasicAuth", this::getDirectoriesAllowingBasicAuth);
        } catch (ExecutionException e) {
            return new ArrayList<>();
        } catch (Exception e) {
            log.debug("getCachedDirectoriesAllowingBasicAuth - failed to extract cache.");
            return null;
        }
    }

    /**
     * Same purpose as getCachedDirectoriesAllowingBasicAuth but for traditional login.
     *
     * @return List of crowd directories having ksso.traditional.login.allowed
     */
    public List<Directory> getCachedDirectoriesAllowingTraditionalLogin() {
        try {
            // Same error handling as the basic-auth variant: an empty list for ExecutionException
            // and null for any other failure.
            return (List<Directory>) oneMinuteCache.get("getDirectoriesAllowingTraditionalLogin", this::getDirectoriesAllowingTraditionalLogin);
        } catch (ExecutionException e) {
            return new ArrayList<>();
        } catch (Exception e) {
            log.debug("getCachedDirectoriesAllowingTraditionalLogin - failed to extract cache.");
            return null;
        }
    }

    public void invalidateDirectoriesCache() {
        // Drops both cached lists, so the next call recomputes them from the current directory
        // attributes instead of waiting up to a minute.
        oneMinuteCache.invalidateAll();
    }

    private boolean isNonStandardUsernameDirectory(Directory directory) {
        //Microsoft Active Directory uses sAMAccountName as a default, any other attribute would mean it uses a non standard attribute for username
        String usernameAttribute = directory.getAttributes().get("ldap.user.username");
        // A missing username attribute counts as standard. Only a non-null value other than
        // sAMAccountName, compared ignoring case, marks the directory as non-standard.
        return isMicrosoftActiveDirectory(directory) && usernameAttribute != null && !"sAMAccountName".equalsIgnoreCase(usernameAttribute);
    }

    private boolean isMicrosoftActiveDirectory(Directory directory) {
        // Only LDAP-style directories (DELEGATING or CONNECTOR) can count as AD.
        if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR) {
            return false;
        }
        // True when the implementation class is the AD class, or when the delegated-type attribute
        // names AD; see isDirectoryType.
        if (isDirectoryType(directory, "com.atlassian.crowd.directory.MicrosoftActiveDirectory")) {
            return true;
        }
        if (!isDirectoryType(directory, "com.atlassian.crowd.directory.GenericLDAP")) {
            return false;
        }
        // A GenericLDAP directory may still be an AD; ask the server once per directory version
        String key = getAdCacheKey(directory);
        // Only GenericLDAP directories reach this point. A cached answer of either value is reused
        // until the directory's update time changes its key.
        Boolean cached = activeDirectoryCache.get(key);
        if (Boolean.TRUE.equals(cached)) {
            return true;
        }
        if (Boolean.FALSE.equals(cached)) {
            return false;
        }

        try {
            // Probes the server and caches the answer. A NamingException gives false and caches
            // nothing, so the next call probes again.
            boolean isAD = directoryManager.getDomainDirectory(directory).isActiveDirectory();
            activeDirectoryCache.put(key, isAD);
            return isAD;
        } catch (NamingException e) {
            return false;
        }
    }

    public List<CrowdDirectoryWrapper> getVelocityCompatibleActiveUserDirectories() {
        // Wraps each active directory in CrowdDirectoryWrapper for use in Velocity templates,
        // keeping the directory order.
        return getActiveUserDirectories().stream().map(CrowdDirectoryWrapper::new).collect(Collectors.toList());
    }

    private boolean isDirectoryType(Directory directory, String type) {
        // Needs a non-null implementation class. It is true on an exact class match, and also
        // whenever the delegated-type attribute names MicrosoftActiveDirectory, whatever type was
        // asked for.
        return directory.getImplementationClass() != null && ((type.equals(directory.getImplementationClass())) || (directory.getAttributes() != null && "com.atlassian.crowd.directory.MicrosoftActiveDirectory".equals(directory.getAttributes().get("crowd.delegated.directory.type"))));
    }

    private static String getAdCacheKey(Directory directory) {
        // Example: directory id 5 with an update time of 1234 ms gives the key "5-1234".
        return directory.getId().toString() + "-" + directory.getUpdatedDate().getTime();
    }

    public boolean isLdapDirectory(Directory directory) {
        // In this class, LDAP means CONNECTOR or DELEGATING. The same rule decides where
        // searchUserAccount translates attributes and where resolveUserInDirectory looks up by
        // name.
        return directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING;
    }

    public boolean hasWritableCrowdDirectory() {
        for (Directory directory : getActiveUserDirectories()) {
            // Counts a directory only if it is of CROWD type and allows UPDATE_GROUP.
            if (directory.getType() == DirectoryType.CROWD && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveLDAPDirectories() {
        for (Directory directory : getActiveUserDirectories()) {
            if (isLdapDirectory(directory)) {
                return true;
            }
        }
        return false;
    }

    private boolean isJITDirectory(Long directoryId) {
        // A directory is JIT when some IdP names it as its JIT directory and at least one of the
        // create, update-name, update-email or activate policies is on. Sync and auto-create paths
        // skip JIT directories.
        for (IdpConfiguration idpConfig : idpConfManager.getIdentityProviders()) {
            boolean isJITActive = idpConfig.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                    idpConfig.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                    idpConfig.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL ||
                    idpConfig.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE;

            if (idpConfig.getJitDirectory().isPresent() && idpConfig.getJitDirectory().map(d -> d.equals(directoryId)).orElse(Boolean.FALSE) && isJITActive) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUserAccess(String username) {
        // When the host app does not require an access check, every name passes, including null.
        if (!hostApp.shouldCheckUserAccess()) {
            return true;
        }

        if (username != null) {
            // With the check active, the user needs at least one role or global admin permission.
            JiraHostApp.CanUseStatus canUseStatus = new JiraHostApp.CanUseStatus(username).invoke();
            return canUseStatus.hasAnyRole() || canUseStatus.hasGlobalAdminPermission();
        }
        return false;
    }

    public List<UsernameSearchResult> searchUserAccount(String searchUsername, IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy, IdpConfiguration.UserLookupAttribute userLookupAttribute, boolean addDefaultGroups) {
        // Visits the active directories in order and adds one result for each directory visited. A
        // FOUND user with a principal ends the search at once, so the resolved entry is last and
        // follows any earlier not-found or inactive entries. Inactive matches are recorded and the
        // search goes on.
        List<UsernameSearchResult> results = new ArrayList<>();
        for (Directory directory : getActiveUserDirectories()) {
            String userLookupName = searchUsername;
            // With the REJECT policy and a non-username attribute, an LDAP directory first
            // translates the attribute value into a username. If there is no match, that directory
            // is marked not found and skipped.
            if (isLdapDirectory(directory) && userNotFoundPolicy == IdpConfiguration.UserNotFoundPolicy.REJECT && userLookupAttribute != IdpConfiguration.UserLookupAttribute.USERNAME) {
                String ldapUsername = new UserNameLookup(directory.getAttributes(), hostApp, kerbConfManager).lookupUserNameFromAttribute(userLookupAttribute.getAttributeName(), userLookupName);
                if (ldapUsername == null) {
                    results.add(UsernameSearchResult.notFound(directory));
                    continue;
                } else {
                    userLookupName = ldapUsername;
                }
            }
            // For LDAP directories, resolveUserInDirectory looks up by name whatever the
            // attribute, so the translated username is what it searches for.
            PrincipalEntry pe = resolveUserInDirectory(directory, userLookupName, addDefaultGroups, userLookupAttribute);
            if (pe.getUserState() != PrincipalEntry.UserState.NOT_FOUND) {
                if (pe.getUserState() == PrincipalEntry.UserState.FOUND && pe.getPrincipal().isPresent()) {
                    String userAccountName = pe.getPrincipal().get().getName();
                    UserProfile userProfile = userManager.getUserProfile(userAccountName);
                    results.add(UsernameSearchResult.resolved(directory, pe, userProfile));
                    return results;
                } else {
                    results.add(UsernameSearchResult.inactive(directory, pe));
                }
            } else {
                results.add(UsernameSearchResult.notFound(directory));
            }
        }
        return results;
    }

    public boolean isUserInAllowedDirectoryOrGroup(List<Directory> dirsAllowing, HostApp hostApp, Set<String> allowingLoginGroups, Set<String> disallowingLoginGroups, String username, AuthMethod authMethod) {
        // Searches by username with REJECT, the USERNAME attribute and no default groups. It keeps
        // the last result with a non-null user profile, which identifies the user's directory, and
        // then applies the rule for the requested auth method. A null username, no profiled
        // result, an unknown method or any RuntimeException gives false.
        try {
            List<UsernameSearchResult> usernameSearchResult = null;
            if (username != null) {
                usernameSearchResult = searchUserAccount(username, IdpConfiguration.UserNotFoundPolicy.REJECT, IdpConfiguration.UserLookupAttribute.USERNAME, false);
            }

            if (usernameSearchResult == null) {
                return false;
            }
            // resolve username in directories
            UsernameSearchResult userFound = null;
            // The loop does not break, so if several results carry a profile the last one decides
            // the directory.
            for (UsernameSearchResult userResult : usernameSearchResult) {
                if (userResult == null || userResult.getUserProfile() == null) {
                    continue;
                }
                userFound = userResult;

            }
            if (userFound == null) {
                return false;
            }

            switch (authMethod) {
                case KERBEROS:
                    return isUserAllowedToLoginWithKerberos(dirsAllowing, hostApp, allowingLoginGroups, disallowingLoginGroups, username, userFound);
                case LOCAL_LOGIN:
                    return isUserAllowedToLoginWithTraditionalLogin(dirsAllowing, hostApp, allowingLoginGroups, disallowingLoginGroups, username, userFound);
                case BASIC_AUTH:
                    return isUserAllowedToLoginWithBasicAuth(dirsAllowing, hostApp, allowingLoginGroups, disallowingLoginGroups, username, userFound);
                default:
                    return false;
            }

        } catch (RuntimeException r) {
            log.error(ErrorUtils.createErrorMessage("KSSO-KILKDR1VEI", "Problem when searching for user in directory: " + r));
        }
        return false;
    }


    private boolean isUserAllowedToLoginWithTraditionalLogin(List<Directory> dirsAllowing, HostApp hostApp, Set<String> allowingLoginGroups, Set<String> disallowingLoginGroups, String username, UsernameSearchResult userFound) {
        // Decides traditional login in order: membership in an allowed directory, then membership
        // in any allowed group, then the block list. With a non-empty block list the user passes
        // unless they belong to a blocked group; with an empty block list the result is false.
        // Example: user not in any allowed directory or group, block list {"contractors"}, user
        // not a member, gives true.
        Directory usernameDirectory = userFound.getDirectory();
        for (Directory dir : dirsAllowing) {
            if (dir.getId().equals(usernameDirectory.getId())) {
                log.debug("[ALLOW DIR] User {} allowed exception to blocked traditional login since they are in the configured user directory {}({})", username, dir.getName(), dir.getId());
                return true;
            }
        }
        // Test allowed login groups (any match allows)
        for (String group : allowingLoginGroups) {
            if (hostApp.isUserInGroup(username, group)) {
                log.debug("[ALLOW GROUP] User {} allowed exception to blocked traditional login since they are member of the configured group {}", username, group);
                return true;
            }
        }

        //Test blocking login group
        if (!disallowingLoginGroups.isEmpty()) {
            boolean allowUsernamePassword = true;
            for (String group : disallowingLoginGroups) {
                if (hostApp.isUserInGroup(username, group)) {
                    allowUsernamePassword = false;
                    log.debug("[DENY GROUP] User {} denied access to traditional login since they are member of the configured group {}", username, group);
                    break;
                }
            }
            return allowUsernamePassword;
        }
        return false;
    }

    private boolean isUserAllowedToLoginWithBasicAuth(List<Directory> dirsAllowing, HostApp hostApp, Set<String> allowingLoginGroups, Set<String> disallowingLoginGroups, String username, UsernameSearchResult userFound) {
        // The configured mode decides how the directory and group checks combine. With
        // DIRECTORY_OR_GROUP, the directory check runs only if the group check fails; with
        // DIRECTORY_AND_GROUP, it runs only if the group check passes. Any other mode leaves the
        // result false.
        boolean userAllowedToLogin = false;
        switch (kerbConfManager.getBasicAuthPermissionSomeUsersConfig()) {
            case DIRECTORY:
                userAllowedToLogin = isUserInAllowedDirectory(dirsAllowing, username, userFound);
                log.debug("User {} allowed exception to blocked Basic Auth login since they are in the configured user directory.", username);
                break;
            case GROUP:
                userAllowedToLogin = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups, username, kerbConfManager.getBasicAuthPermissionGroup());
                log.debug("User {} allowed exception to blocked Basic Auth login login since they are in the configured user group.", username);
                break;
            case DIRECTORY_OR_GROUP:
                userAllowedToLogin = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups, username, kerbConfManager.getBasicAuthPermissionGroup()) ||
                        isUserInAllowedDirectory(dirsAllowing, username, userFound);
                log.debug("User {} allowed exception to blocked Basic Auth login login since they are in the configured user directory or group.", username);
                break;
            case DIRECTORY_AND_GROUP:
                userAllowedToLogin = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups, username, kerbConfManager.getBasicAuthPermissionGroup()) && isUserInAllowedDirectory(dirsAllowing, username, userFound);
                log.debug("User {} allowed exception to blocked Basic Auth login login since they are in the configured user directory and group.", username);
                break;
            default:
                break;
        }
        return userAllowedToLogin;
    }

    private boolean isUserAllowedToLoginWithKerberos(List<Directory> dirsAllowing, HostApp hostApp, Set<String> allowingLoginGroups, Set<String> disallowingLoginGroups, String username, UsernameSearchResult userFound) {
        // Applies the Kerberos mode the same way as basic auth, using the Kerberos permission
        // group setting. Only the outcome is logged, together with the mode that applied.
        boolean isUserAllowedToAuthenticateWithKerberos = false;
        KerbConfManager.UserPermissionGroupDirectoryType permissionGroupType = kerbConfManager.getKerberosUserPermissionSome();
        switch (permissionGroupType) {
            case DIRECTORY:
                isUserAllowedToAuthenticateWithKerberos = isUserInAllowedDirectory(dirsAllowing, username, userFound);
                break;
            case GROUP:
                isUserAllowedToAuthenticateWithKerberos = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups, username, kerbConfManager.getKerberosUserPermissionGroup());
                break;
            case DIRECTORY_OR_GROUP:
                isUserAllowedToAuthenticateWithKerberos = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups, username, kerbConfManager.getKerberosUserPermissionGroup()) ||
                        isUserInAllowedDirectory(dirsAllowing, username, userFound);
                break;
            case DIRECTORY_AND_GROUP:
                isUserAllowedToAuthenticateWithKerberos = isGroupRequirementFulfilledForUser(hostApp, allowingLoginGroups, disallowingLoginGroups, username, kerbConfManager.getKerberosUserPermissionGroup()) && isUserInAllowedDirectory(dirsAllowing, username, userFound);
                break;
            default:
                break;
        }
        if (isUserAllowedToAuthenticateWithKerberos) {
            log.debug("Using Kerberos authentication for user {} since they are in {}.", username, permissionGroupType);
            return true;
        } else {
            log.debug("Blocked Kerberos authentication for user {} since they do not fulfill requirement {}.", username, permissionGroupType);
            return false;
        }
    }

    /**
     * @param allowListGroups  A list of groups that should allow a user if they are part of them
     * @param blockListGroups  A list of groups that should block a user if they are part of them
     * @param username         The username to check
     * @param userPermissionGroupType Used to determine whether to use the allowlist or blocklist
     * @return Whether the specified user should be allowed
     */
    private static boolean isGroupRequirementFulfilledForUser(HostApp hostApp, Set<String> allowListGroups, Set<String> blockListGroups, String username, KerbConfManager.UserPermissionGroupType userPermissionGroupType) {
        // ENABLE_USERS_IN_GROUP requires membership in any allow-list group, so an empty allow
        // list gives false. Any other type only requires that the user is in no block-list group,
        // so an empty block list gives true.
        boolean userShouldBeInGroup = userPermissionGroupType == KerbConfManager.UserPermissionGroupType.ENABLE_USERS_IN_GROUP;

        if (userShouldBeInGroup) {
            // If user needs to be in a group, any matching;
            for (String group : allowListGroups) {
                if (hostApp.isUserInGroup(username, group)) {
                    log.debug("Using Kerberos authentication for user {} since they are in allowlist group {}", username, group);
                    return true;
                }
            }
            return false;
        } else {
            // The user must not be in any blocklist group
            for (String group : blockListGroups) {
                if (hostApp.isUserInGroup(username, group)) {
                    log.debug("Blocking Kerberos authentication for user {} since they are in blocklist group {}", username, group);
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean isUserInAllowedDirectory(List<Directory> dirsAllowing, String username, UsernameSearchResult userFound) {
        // Compares directory ids, so equal ids match even when the Directory objects differ.
        Directory usernameDirectory = userFound.getDirectory();
        for (Directory dir : dirsAllowing) {
            if (dir.getId().equals(usernameDirectory.getId())) {
                log.debug("[ALLOW DIR] User {} allowed exception to blocked Kerberos login since they are in the configured user directory {}({})", username, dir.getName(), dir.getId());
                return true;
            }
        }
        return false;
    }

    /**
     * Produces one JSON object per active directory, including its attributes with the value of
     * any key containing "password" (ignoring case) replaced by asterisks. Dates are formatted as
     * ISO-8601 with milliseconds and an offset in the JVM's default time zone. databaseUrl is
     * added only when the host app returns one.
     */
    @Override
    public JSONObject asJson() {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        List<JSONObject> directories = io.vavr.collection.List.ofAll(getActiveUserDirectories())
                .map(directory -> {
                    JSONObject directoryJson = new JSONObject();
                    directoryJson.put("isActive", directory.isActive());
                    directoryJson.put("isEmpty", directory.isEmpty());
                    directoryJson.put("name", directory.getName());
                    // All directory attributes are included, with password values masked.
                    Map<String, String> attributes = new HashMap<>(directory.getAttributes());
                    attributes.replaceAll((k, v) -> StringUtils.containsIgnoreCase(k, "password") ? "********" : v);
                    directoryJson.put("attributes", new JSONObject(attributes));
                    directoryJson.put("directoryType", directory.getType().name());
                    directoryJson.put("description", directory.getDescription());
                    directoryJson.put("encryptionType", directory.getEncryptionType());
                    directoryJson.put("id", directory.getId());
                    // getTime gives epoch milliseconds; DateFormat.format accepts a Number and
                    // treats it as a millisecond timestamp.
                    directoryJson.put("updatedDate", dateFormat.format(directory.getUpdatedDate().getTime()));
                    directoryJson.put("createdDate", dateFormat.format(directory.getCreatedDate().getTime()));
                    directoryJson.put("isAlwaysSyncGroups", hostApp.isAlwaysSyncGroups(directory));
                    directoryJson.put("isSyncGroupsOnFirstCreated", hostApp.isSyncGroupsOnFirstCreated(directory));
                    return directoryJson;
                }).toJavaList();
        JSONObject json = new JSONObject();
        json.put("directories", directories);

        final String databaseUrl = hostApp.getDatabaseUrl();
        if (databaseUrl != null) {
            json.put("databaseUrl", databaseUrl);
        }

        return json;
    }

}
