/*
 * Shared evaluation steps for federated login responses. evaluateResult takes the username from
 * the response, derives its domain, applies the provider's lookup transform, searches for the
 * account and fills the result object. It also attaches the user recipe when a create or update
 * policy needs it. evaluateGroups sorts the provider's groups against the managed groups and the
 * groups that exist in the host app, and a static helper explains why a recipe cannot create an
 * account.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Try;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.cache.IdpUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResponseEvaluator
{
    protected final UserLookupService userLookupService;
    protected final HostApp hostApp;
    protected final UserManager userManager;

    /**
     * The logger is named after SAMLResponseEvaluator, so entries from every subclass appear under
     * that category.
     */
    private final Logger log = LoggerFactory.getLogger(SAMLResponseEvaluator.class);

    private final IdpUserLookupFromFileCache idpUserLookupFromFileCache;

    public ResponseEvaluator(UserManager userManager, UserLookupService userLookupService, HostAppFactory hostAppFactory, IdpUserLookupFromFileCache idpUserLookupFromFileCache)
    {
        this.userManager = userManager;
        this.userLookupService = userLookupService;
        this.hostApp = hostAppFactory.getInstance();
        this.idpUserLookupFromFileCache = idpUserLookupFromFileCache;
    }

    /**
     * With UsernamePolicy ANY, every domain passes, including no domain at all. Otherwise a null
     * domain fails, and a domain passes only if its lower-cased form is in the known-domains
     * collection.
     */
    private boolean isDomainAllowed(IdpConfiguration idpConfiguration, String userDomain)
    {
        if (idpConfiguration.getUsernamePolicy() == IdpConfiguration.UsernamePolicy.ANY) {
            return true;
        }

        // Else, we only allow if domain is registered
        return userDomain != null && idpConfiguration.getKnownDomains().contains(userDomain.toLowerCase());
    }

    public Try<? extends FederatedIdentityResponseEvaluationResult> evaluateResult(IdpConfiguration idpConfiguration, FederatedIdentityResponseEvaluationResult result, UserRecipe userRecipe, boolean addDefaultGroups)
    {
        // The body runs inside Try.of, so any exception thrown during lookup or transform becomes
        // a failed Try rather than propagating. If the configured username attribute is missing,
        // the result is returned untouched.
        return Try.of(() -> {
            if (result.isConfiguredUsernameAttributeFound())
            {
                // Username
                String idpUsername = result.getConfiguredUsernameAttributeInfo().getValue();

                // Domain
                String userDomain = idpUsername.contains("@") ? idpUsername.substring(idpUsername.indexOf("@")+1).toLowerCase() : null;
                result.setDomainAllowed(isDomainAllowed(idpConfiguration, userDomain));
                result.setUserDomain(userDomain);

                // Apply username transformation
                String searchedUsername;
                if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.NAME_PART) {
                    String namePart = idpUsername;
                    if (idpUsername.contains("@")) {
                        namePart = idpUsername.substring(0, idpUsername.indexOf("@"));
                    }
                    searchedUsername = namePart;
                }
                else if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.REGEX)
                {
                    searchedUsername = UserMappingUtils.transformUsername(idpUsername, idpConfiguration.getUserTransformationRegexes()).orElse(idpUsername);
                }
                else if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.LOOKUP_MAPPING)
                {
                    String usernameFromFile = idpUserLookupFromFileCache.lookupUsername(idpUsername);
                    searchedUsername = usernameFromFile != null ? usernameFromFile : idpUsername;
                }
                else
                {
                    searchedUsername = idpUsername;
                }
                result.setSearchedUsername(searchedUsername);

                // Username lookup
                List<UsernameSearchResult> searchResults = userLookupService.searchUserAccount(searchedUsername, idpConfiguration.getUserNotFoundPolicy(), idpConfiguration.getUserLookupAttribute(), addDefaultGroups);
                result.setSearchResult(searchResults);

                // Look through search results to set result values.
                Optional<UsernameSearchResult> first = searchResults.stream().filter(r -> r.getResolvedUserPrincipalEntry() != null).findFirst();
                if (first.isPresent()) {
                    UsernameSearchResult usernameSearchResult = first.get();

                    result.setResolvedPrincipalEntry(usernameSearchResult.getResolvedUserPrincipalEntry());
                    // If the search result has no profile, the profile is fetched by the
                    // transformed username, not the raw IdP one.
                    if (usernameSearchResult.getUserProfile() == null) {
                        result.setUserProfile(userManager.getUserProfile(searchedUsername));
                    } else {
                        result.setUserProfile(usernameSearchResult.getUserProfile());
                    }

                    Directory directory = usernameSearchResult.getDirectory();
                    // A directory counts as read-only when it does not allow UPDATE_GROUP. A null
                    // directory is treated as not read-only.
                    result.setReadOnlyDirectory(directory != null && !directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP));
                    result.setResolvedUserDirectory(usernameSearchResult.getDirectory());
                }

                // Build user recipe?
                if (idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                        idpConfiguration.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                        idpConfiguration.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL ||
                        idpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE) {
                    // The caller's recipe is changed in place, and its username becomes the
                    // transformed name. This happens when any one of the four policies is active,
                    // even if the user was found.
                    userRecipe.getUsername().setValue(searchedUsername);

                    result.setUserRecipe(userRecipe);
                }

            }

            return result;
        });
    }

    /**
     * Each managed group gets a GroupResult recording whether the IdP sent it, whether it exists
     * in the host app and whether the user is already in it. Then each IdP group that does not
     * exist is marked unknown, and each IdP group that exists but is not managed is marked
     * unmanaged. An IdP group that is both existing and managed goes in neither list.
     */
    public void evaluateGroups(String username, List<ManagedGroup> managedGroups, Set<String> idpGroups, GroupEvaluation groupEvaluation) {

        groupEvaluation.setAllIdpGroupNames(idpGroups);
        if (log.isDebugEnabled()) {
            log.debug("Evaluating Groups. Managed Groups [{}] SAML/OIDC[{}]",
                    managedGroups.stream().map(mg -> String.format("'%s'", mg.getName())).collect(Collectors.joining(",")),
                    idpGroups.stream().map(sg -> String.format("'%s'", sg)).collect(Collectors.joining(",")));
        }
        // Lookup managed groups
        for (ManagedGroup group : managedGroups)
        {
            GroupResult groupResult = new GroupResult(group.getName(),
                    idpGroups.contains(group.getName()),
                    this.hostApp.isExistingGroup(group.getName()),
                    this.hostApp.isUserInGroup(username, group.getName()));
            groupEvaluation.addManagedGroups(groupResult);
            log.debug("GroupResult: {}", groupResult);
        }

        // Find missing groups
        Set<String> managedGroupNames = new HashSet<>();
        // A name set is built so the membership test in the loop below is a hash lookup rather
        // than a scan of the list.
        for (ManagedGroup group : managedGroups) {
            managedGroupNames.add(group.getName());
        }
        for (String idpGroup : idpGroups) {
            if (!this.hostApp.isExistingGroup(idpGroup)) {
                groupEvaluation.addUnknownIdpGroup(idpGroup);
            } else if (!managedGroupNames.contains(idpGroup)) {
                groupEvaluation.addUnmanagedIdpGroup(idpGroup);
            }
        }
    }

    @NotNull
    public static String createUserRecipeErrorMessage(UserRecipe userRecipe)
    {
        // The checks run in order, and only the first missing piece is reported. A recipe lacking
        // both name and email gets the name message.
        if (userRecipe == null) {
            return "Account cannot be created because of missing user recipe";
        }
        else if (userRecipe.getName() == null)
        {
            return "Account cannot be created because no name attributes were included in the user info endpoint";
        }
        else if (userRecipe.getEmail() == null)
        {
            return "Account cannot be created because no email attribute was included in the user info endpoint";
        }
        else
        {
            return "Account cannot be created because of incomplete user recipe";
        }
    }

}
