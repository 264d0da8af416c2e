package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserProfile;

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
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.MatchingPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupAttribute;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.Predicates.is;

/**
 * Decides which identity providers apply to a login name. isJsmLogin picks whether the JSM or the
 * regular redirect properties are read, and every policy check below goes through
 * getRedirectProperties.
 */
public class LegacyDiscoverIdpHelper {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final HostApp hostApp;
    private final UserLookupService userLookupService;
    private final IdpConfManager idpConfManager;

    private final boolean isJsmLogin;

    public LegacyDiscoverIdpHelper(HostApp hostApp,
                                   UserLookupService userLookupService,
                                   IdpConfManager idpConfManager,
                                   boolean isJsmLogin) {
        this.hostApp = hostApp;
        this.userLookupService = userLookupService;
        this.idpConfManager = idpConfManager;
        this.isJsmLogin = isJsmLogin;
    }

    /**
     * JSM login reads getJsmRedirectProperties, any other login reads getRedirectProperties, so
     * both login pages keep separate rules.
     */
    RedirectProperties getRedirectProperties(final IdpConfiguration idpConfiguration) {
        return Match(isJsmLogin).of(
                Case($(is(true)), idpConfiguration::getJsmRedirectProperties),
                Case($(is(false)), idpConfiguration::getRedirectProperties)
        );
    }

    RedirectPolicy getRedirectPolicy(IdpConfiguration idpConfiguration) {
        return getRedirectProperties(idpConfiguration).getRedirectPolicy();
    }

    /**
     * A blank name returns an empty list without reading any configuration. Results keep the order
     * of getSortedIdentityProviders.
     */
    List<IdpConfiguration> discoverManualIdpProviders(String username) {
        if (StringUtils.isBlank(username)) {
            return Collections.emptyList();
        }
        return Array.ofAll(idpConfManager.getSortedIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .filter(configuration -> isMatchingConfiguredRedirect(username, configuration))
                .flatMap(configuration -> HashMap.of(configuration.getId(), configuration).values())
                .asJava();
    }

    /**
     * Only the three name-based policies can match here. NONE, FALLBACK, ALL and any other policy
     * always return false.
     */
    boolean isMatchingConfiguredRedirect(String username, IdpConfiguration configuration) {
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

    boolean isMatchingKnownDomain(String maybeUsername, final IdpConfiguration configuration) {
        return Option.of(maybeUsername)
                .filter(_username -> getRedirectPolicy(configuration) == RedirectPolicy.KNOWN_DOMAIN)
                .map(username -> username.contains("@")
                        ? username.substring(username.indexOf("@") + 1).toLowerCase()
                        : null
                )
                .map(domain -> isMatchingDomain(domain, configuration))
                .getOrElse(false); // does not match if we are to match on Domain but there is no domain
    }

    /**
     * With no lookup result, or no directory for the user, the answer is
     * redirectWhenUserIsNotFound. Only a user with a directory is checked against the directory
     * rule.
     */
    boolean isMatchingUserDirectory(String maybeUsername, final IdpConfiguration configuration) {
        final RedirectProperties redirectProperties = getRedirectProperties(configuration);
        final Option<UsernameSearchResult> usernameSearchResults = getUsernameSearchResult(maybeUsername, configuration);
        if (usernameSearchResults.isDefined()) {
            /*
             * maybeUsername may be a email if user lookup attribute is email
             * If so, we want the username rather than email
             */
            final String usernameFromSearch = usernameSearchResults
                    .filter(result -> result.getResolvedUserPrincipalEntry() != null)
                    .map(UsernameSearchResult::getUserProfile)
                    .filter(Objects::nonNull)
                    .map(UserProfile::getUsername)
                    .getOrElse(maybeUsername);
            // If the policy is not USER_DIRECTORY, or the host app returns no directory, this
            // falls through to the not-found flag.
            return Option.of(usernameFromSearch)
                    .filter(_username -> redirectProperties.getRedirectPolicy() == RedirectPolicy.USER_DIRECTORY)
                    .map(hostApp::getDirectoryForUser)
                    .filter(Objects::nonNull)
                    // here user exists and have directory
                    .map(directoryForUser -> isMatchingUserDirectoryRule(directoryForUser, redirectProperties))
                    .getOrElse(getRedirectProperties(configuration).isRedirectWhenUserIsNotFound());
        } else {
            return getRedirectProperties(configuration).isRedirectWhenUserIsNotFound();
        }
    }

    /**
     * NOT_IN inverts the test. Any other policy, null included, behaves as IN.
     */
    private static boolean isMatchingUserDirectoryRule(final Directory directoryForUser, final RedirectProperties redirectProperties) {
        if (MatchingPolicy.NOT_IN.equals(redirectProperties.getDirectoryMatchingPolicy())) {
            return !redirectProperties.getMatchedUserDirectoryIds().contains(directoryForUser.getId());
        } else {
            return redirectProperties.getMatchedUserDirectoryIds().contains(directoryForUser.getId());
        }
    }

    /**
     * A null name, another policy, a failed lookup or a result without a directory all become
     * notFound(null). Three outcomes follow: a resolved user is checked by group, a plain
     * not-found uses the configured flag, and anything else is false.
     */
    boolean isMatchingUserGroup(String maybeUsername, final IdpConfiguration configuration) {
        RedirectProperties redirectProperties = getRedirectProperties(configuration);
        UsernameSearchResult usernameSearchResult = Option.of(maybeUsername)
                .filter(_username -> redirectProperties.getRedirectPolicy() == RedirectPolicy.USER_GROUP)
                .flatMap(username -> getUsernameSearchResult(username, configuration))
                .filter(result -> Objects.nonNull(result.getDirectory()))
                .getOrElse(UsernameSearchResult.notFound(null));
        if (usernameSearchResult.isResolved()) {//user exists in resolved directory where we want to redirect
            return isUserHasRequiredGroupsForRedirect(usernameSearchResult, redirectProperties);
        } else if (usernameSearchResult.isNotFoundWithoutDirectoryCheck()) {
            return getRedirectProperties(configuration).isRedirectWhenUserIsNotFound();
        } else {// user exists in different directory
            return false;
        }
    }

    /**
     * Iterate user's groups and compare them to the list defined in this configuration.
     * checks if user is member of at least one group
     *
     * @return true if user is member of matching or not matching group, depending on MatchingPolicy.
     */
    private boolean isUserHasRequiredGroupsForRedirect(UsernameSearchResult usernameSearchResult,
                                                       RedirectProperties redirectProperties) {
        // Any failure, including a result without a user profile, is logged and counts as no
        // match. The login then goes on without a group redirect.
        try {
            // get all groups that user belongs to
            final List<String> userCurrentGroups = hostApp.getDirectoryManager()
                    .searchNestedGroupRelationships(
                            usernameSearchResult.getDirectory().getId(),
                            getMembershipQuery(usernameSearchResult.getUserProfile().getUsername()));
            return isUserMemberOfAtLeastOneGroup(
                    userCurrentGroups,
                    redirectProperties.getRedirectGroups(),
                    redirectProperties.getGroupMatchingPolicy());
        } catch (Exception e) {
            log.error(ErrorUtils.createErrorMessage("KSSO-9J6JGVLKLD", "Unable to resolve user group memberships while redirecting user to IDP during login."), e);
        }
        return false;
    }

    /**
     * Tests the user's group memberships against the listed groups.
     * On MatchingPolicy.IN: Tests if user is member of at least one group listed in {@code groups}
     * On MatchingPolicy.NOT_IN: Tests if user is member of none of the groups listed in {@code groups}
     *
     * @param userCurrentGroups list of groups user is a member of
     * @param groups            list of groups to test user memberships for
     * @param groupMatchingPolicy IN or NOT_IN
     * @return true if one of above described conditions are satisfied
     */
    private boolean isUserMemberOfAtLeastOneGroup(List<String> userCurrentGroups,
                                                  Set<String> groups,
                                                  MatchingPolicy groupMatchingPolicy) {
        // Nulls and duplicate group names are dropped before comparing. A user with no groups
        // gives true under NOT_IN and false under IN. A null policy behaves as IN.
        Array<String> currentGroups = Array.ofAll(userCurrentGroups).distinct().filter(Objects::nonNull);
        if (MatchingPolicy.NOT_IN.equals(groupMatchingPolicy)) {
            return currentGroups
                    .filter(groups::contains) // check if user is a member of a listed group
                    .isEmpty(); // true if none, false if present
        } else {
            return currentGroups
                    .filter(groups::contains) // check if user is a member of a listed group
                    .nonEmpty(); // true if present, false if none
        }
    }

    /**
     * Disabled configurations, the NONE policy and a null domain never match.
     */
    private boolean isMatchingDomain(String domain, final IdpConfiguration configuration) {
        return Option.of(domain)
                .filter(_domain -> configuration.isEnabled())
                .filter(_domain -> getRedirectPolicy(configuration) != RedirectPolicy.NONE)
                .filter(Objects::nonNull)
                .map(_domain -> configuration.getKnownDomains().contains(_domain))
                .getOrElse(false);
    }

    /**
     * Search for the user by using the user lookup attribute specified in the configuration.
     * If the user is not found and configuration.getUserLookupAttribute is not set to USERNAME, search using USERNAME
     */
    @NotNull
    private Option<UsernameSearchResult> getUsernameSearchResult(String username, final IdpConfiguration configuration) {
        // Only results with a resolved principal entry count, and the first one wins.
        Option<UsernameSearchResult> usernameSearchResults = Option.ofOptional(userLookupService.searchUserAccount(
                                username,
                        configuration.getUserNotFoundPolicy(),
                        configuration.getUserLookupAttribute(),
                        false
                )
                .stream()
                .filter(r -> r.getResolvedUserPrincipalEntry() != null)
                .findFirst());

        // A second search by username covers users who type their username while the configuration
        // looks users up by another attribute, such as email.
        if (usernameSearchResults.isEmpty() &&
                configuration.getUserLookupAttribute() != UserLookupAttribute.USERNAME) {
            usernameSearchResults =
                    Option.ofOptional(
                            userLookupService.searchUserAccount(
                                    username,
                                    configuration.getUserNotFoundPolicy(),
                                    UserLookupAttribute.USERNAME,
                                    false
                            )
                            .stream()
                            .filter(r -> r.getResolvedUserPrincipalEntry() != null)
                            .findFirst());
        }
        return usernameSearchResults;
    }

    /**
     * This asks for the groups the user is a direct member of. A limit of -1 asks Crowd for all
     * results instead of one page.
     */
    private MembershipQuery<String> getMembershipQuery(String username) {
        return QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .parentsOf(EntityDescriptor.user()).withName(username).startingAt(0).returningAtMost(EntityQuery.ALL_RESULTS);
    }

    /*
     * Enabled IDPs that are visible for login or JSM login
     */
    List<IdpConfiguration> getVisibleProviders() {
        // Visibility comes from the JSM properties on JSM login and from the regular ones
        // otherwise. The order follows getSortedIdentityProviders.
        List<IdpConfiguration> matches = new ArrayList<>();
        for (IdpConfiguration configuration : idpConfManager.getSortedIdentityProviders()) {
            final boolean idpVisible = isJsmLogin ?
                    configuration.getJsmRedirectProperties().isVisible() : configuration.getRedirectProperties().isVisible();
            if (configuration.isEnabled() && idpVisible) {
                matches.add(configuration);
            }
        }
        return matches;
    }

}
