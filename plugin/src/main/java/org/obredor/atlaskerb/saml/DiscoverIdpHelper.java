/*
 * Decides which enabled identity provider configurations a login for a given username should go
 * to, and which are shown on the login page. Every check reads one set of redirect properties,
 * regular or JSM, chosen by the flag fixed at construction. Discovery walks the providers in the
 * order idpConfManager sorts them, keeps enabled ones, and dispatches on redirect policy to a
 * domain, user-directory or group test. The directory and group tests resolve the username through
 * UserLookupService, then ask the host app for the user's directory or nested group names.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.API;
import io.vavr.collection.Array;
import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoverIdpHelper {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final HostApp hostApp;
    private final UserLookupService userLookupService;
    private final IdpConfManager idpConfManager;
    /**
     * Picks getJsmRedirectProperties over getRedirectProperties for every policy lookup here and
     * for visibility in getVisibleProviders.
     */
    private final boolean isJsmLogin;

    public DiscoverIdpHelper(HostApp hostApp, UserLookupService userLookupService, IdpConfManager idpConfManager, boolean isJsmLogin) {
        this.hostApp = hostApp;
        this.userLookupService = userLookupService;
        this.idpConfManager = idpConfManager;
        this.isJsmLogin = isJsmLogin;
    }

    public RedirectProperties getRedirectProperties(IdpConfiguration idpConfiguration) {
        // Both boolean values have a case, so the vavr Match always yields a result.
        return API.Match(isJsmLogin).of(
                API.Case(API.$(true), idpConfiguration::getJsmRedirectProperties),
                API.Case(API.$(false), idpConfiguration::getRedirectProperties)
        );
    }

    public IdpConfiguration.RedirectPolicy getRedirectPolicy(IdpConfiguration idpConfiguration) {
        return getRedirectProperties(idpConfiguration).getRedirectPolicy();
    }

    /**
     * A null or blank username returns an empty list without reading any provider.
     */
    List<IdpConfiguration> discoverManualIdpProviders(String username) {
        if (StringUtils.isBlank(username)) {
            return Collections.emptyList();
        }

        // The sorted order is kept; each flatMap call builds its own one-entry map, so the
        // configuration passes through unchanged and duplicate ids across the list are not merged.
        return Array.ofAll(idpConfManager.getSortedIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .filter(configuration -> isMatchingConfiguredRedirect(username, configuration))
                .flatMap(configuration -> HashMap.of(configuration.getId(), configuration).values())
                .asJava();
    }

    boolean isMatchingConfiguredRedirect(String username, IdpConfiguration configuration) {
        // Any other policy, such as NONE, FALLBACK or ALL, gives false, so such providers never
        // appear among the manual matches.
        switch (getRedirectPolicy(configuration)) {
            case KNOWN_DOMAIN:
                return isMatchingKnownDomain(username, configuration);
            case USER_DIRECTORY:
                return isMatchingUserDirectory(username, configuration);
            case USER_GROUP:
                return isMatchingUserGroup(username, configuration);
            default:
                return false;
        }
    }

    boolean isMatchingKnownDomain(String maybeUsername, IdpConfiguration configuration) {
        return Option.of(maybeUsername)
                .filter(_username -> getRedirectPolicy(configuration) == IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN)
                .map(username -> username.contains("@") ? username.substring(
                        username.indexOf("@") + 1).toLowerCase() : null)
                .map(domain -> isMatchingDomain(domain, configuration))
                .getOrElse(false);
    }

    /**
     * A failed lookup, a policy other than USER_DIRECTORY, or a user with no directory all fall
     * back to the provider's redirect-when-not-found flag.
     */
    boolean isMatchingUserDirectory(String maybeUsername, IdpConfiguration configuration) {
        RedirectProperties redirectProperties = getRedirectProperties(configuration);
        Option<UsernameSearchResult> usernameSearchResults = getUsernameSearchResult(maybeUsername, configuration);

        if (usernameSearchResults.isDefined()) {
            // Prefers the resolved profile's username over the typed one, e.g. a lookup by email
            // that resolves to profile "ann" asks the host app for the directory of "ann".
            String usernameFromSearch = usernameSearchResults
                    .filter(result -> result.getResolvedUserPrincipalEntry() != null)
                    .map(UsernameSearchResult::getUserProfile)
                    .filter(Objects::nonNull)
                    .map(UserProfile::getUsername)
                    .getOrElse(maybeUsername);
            return Option.of(usernameFromSearch)
                    .filter(_username -> redirectProperties.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.USER_DIRECTORY)
                    .map(hostApp::getDirectoryForUser)
                    .filter(Objects::nonNull)
                    .map(directoryForUser -> isMatchingUserDirectoryRule(directoryForUser, redirectProperties))
                    .getOrElse(getRedirectProperties(configuration).isRedirectWhenUserIsNotFound());
        }

        return getRedirectProperties(configuration).isRedirectWhenUserIsNotFound();
    }

    /**
     * NOT_IN inverts the membership test; any other policy, null included, means "in". With ids
     * {10} and a user in directory 10, IN gives true and NOT_IN false.
     */
    private static boolean isMatchingUserDirectoryRule(Directory directoryForUser, RedirectProperties redirectProperties) {
        if (IdpConfiguration.MatchingPolicy.NOT_IN.equals(redirectProperties.getDirectoryMatchingPolicy())) {
            return !redirectProperties.getMatchedUserDirectoryIds().contains(directoryForUser.getId());
        }
        return redirectProperties.getMatchedUserDirectoryIds().contains(directoryForUser.getId());
    }

    boolean isMatchingUserGroup(String maybeUsername, IdpConfiguration configuration) {
        RedirectProperties redirectProperties = getRedirectProperties(configuration);

        // A null username, a policy other than USER_GROUP, no lookup hit, or a hit without a
        // directory all collapse to notFound(null).
        UsernameSearchResult usernameSearchResult =
                Option.of(maybeUsername)
                        .filter(_username -> redirectProperties.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.USER_GROUP)
                        .flatMap(username -> getUsernameSearchResult(username, configuration))
                        .filter(result -> Objects.nonNull(result.getDirectory()))
                        .getOrElse(UsernameSearchResult.notFound(null));
        if (usernameSearchResult.isResolved()) {
            return isUserHasRequiredGroupsForRedirect(usernameSearchResult, redirectProperties);
        }
        // Unresolved results that report not-found-without-directory-check follow the not-found
        // flag; every other state gives false.
        if (usernameSearchResult.isNotFoundWithoutDirectoryCheck()) {
            return getRedirectProperties(configuration).isRedirectWhenUserIsNotFound();
        }
        return false;
    }

    /**
     * Lists the user's group names, nested memberships included, in the resolved user's directory;
     * any exception is logged under its error code and counts as no match, so a failed lookup
     * never redirects.
     */
    private boolean isUserHasRequiredGroupsForRedirect(UsernameSearchResult usernameSearchResult, RedirectProperties redirectProperties) {
        try {
            final List<String> userCurrentGroups = hostApp.getDirectoryManager()
                    .searchNestedGroupRelationships(usernameSearchResult.getDirectory().getId(),
                            getMembershipQuery(usernameSearchResult.getUserProfile().getUsername()));

            return isUserMemberOfAtLeastOneGroup(userCurrentGroups, redirectProperties.getRedirectGroups(), redirectProperties.getGroupMatchingPolicy());
        } catch (Exception e) {
            log.error(ErrorUtils.createErrorMessage(
                    "KSSO-9J6JGVLKLD",
                    "Unable to resolve user group memberships while redirecting user to IDP during login."),
                    e);
            return false;
        }
    }

    /**
     * Null names and repeats are dropped first. With user groups {dev, ops} and configured {ops},
     * IN gives true and NOT_IN false; a user with no groups gives false for IN and true for
     * NOT_IN.
     */
    private boolean isUserMemberOfAtLeastOneGroup(List<String> userCurrentGroups, Set<String> groups, IdpConfiguration.MatchingPolicy groupMatchingPolicy) {
        Array<String> currentGroups = Array.ofAll(userCurrentGroups).distinct().filter(Objects::nonNull);
        if (IdpConfiguration.MatchingPolicy.NOT_IN.equals(groupMatchingPolicy)) {
            return currentGroups.filter(groups::contains).isEmpty();
        } else {
            return currentGroups.filter(groups::contains).nonEmpty();
        }
    }

    /**
     * Even a listed domain gives false when the configuration is disabled or its policy is NONE.
     */
    private boolean isMatchingDomain(String domain, IdpConfiguration configuration) {

        return Option.of(domain)
                .filter(_domain -> configuration.isEnabled())
                .filter(_domain -> getRedirectPolicy(configuration) != IdpConfiguration.RedirectPolicy.NONE)
                .filter(Objects::nonNull)
                .map(_domain -> configuration.getKnownDomains().contains(_domain))
                .getOrElse(false);

    }

    @NotNull
    private Option<UsernameSearchResult> getUsernameSearchResult(String username, IdpConfiguration configuration) {
        Option<UsernameSearchResult> usernameSearchResults = Option.ofOptional(userLookupService.searchUserAccount(username,
                        configuration.getUserNotFoundPolicy(),
                        configuration.getUserLookupAttribute(),
                        false)
                .stream().filter(r -> r.getResolvedUserPrincipalEntry() != null)
                .findFirst());
        if (usernameSearchResults.isEmpty()) {
            if (configuration.getUserLookupAttribute() != IdpConfiguration.UserLookupAttribute.USERNAME) {
                usernameSearchResults = Option.ofOptional(userLookupService.searchUserAccount(username,
                                configuration.getUserNotFoundPolicy(),
                                IdpConfiguration.UserLookupAttribute.USERNAME,
                                false)
                        .stream().filter(r -> r.getResolvedUserPrincipalEntry() != null)
                        .findFirst());
            }

        }
        return usernameSearchResults;
    }

    private MembershipQuery<String> getMembershipQuery(String username) {
        // Asks for the names of groups that have the user as member, starting at the first result
        // with no upper limit.
        return QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user())
                .withName(username)
                .startingAt(0)
                .returningAtMost(EntityQuery.ALL_RESULTS);
    }

    /**
     * Does not depend on any username: keeps enabled providers whose chosen properties are marked
     * visible, in the sorted order.
     */
    public List<IdpConfiguration> getVisibleProviders() {
        List<IdpConfiguration> matches = new ArrayList<>();

        for (IdpConfiguration configuration : idpConfManager.getSortedIdentityProviders()) {
            boolean idpVisible = isJsmLogin ? configuration.getJsmRedirectProperties().isVisible() : configuration.getRedirectProperties().isVisible();
            if (configuration.isEnabled() && idpVisible) {
                matches.add(configuration);
            }
        }

        return matches;
    }
}
