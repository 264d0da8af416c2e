/*
 * Holds the state of one federated login check and turns it into a ResponseEvaluationCode. The
 * constructor fixes the IdP configuration, the received attributes, the username attribute
 * priority and the name mapping. Login code then sets the principal, recipe, profile, domain flag
 * and directory details, and fills the shared GroupEvaluation. getCode reads all of these, so it
 * must run after them. The two username lookups match the received attributes against the priority
 * list, and getFoundUsername and getFullname pick a profile first, then a complete recipe.
 */
package org.obredor.atlaskerb.identityproviders;

import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS;
import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.UsernamePolicy.KNOWN_DOMAINS_ANONYMOUS_BROWSING;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.DOMAIN_NOT_ALLOWED;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.MISSING_REQUIRED_GROUPS;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.SUCCESS_ANONYMOUS_BROWSING;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.SUCCESS_CAN_CREATE_USER;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.SUCCESS_USER_EXISTS;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.UNKNOWN;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.USER_NOT_FOUND;
import static org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode.USER_RECIPE_NOT_COMPLETE;
import static org.obredor.atlaskerb.saml.IdpConfManager.hasRequiredGroupsForCreationOrActivation;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * A mutable record of one federated login evaluation. Callers fill it through setters, and getCode
 * derives the outcome from whatever has been set so far.
 */
public abstract class FederatedIdentityResponseEvaluationResult {

    private final IdpConfiguration idpConfiguration;
    private final List<AttributeInfo> attributeInfos;
    /**
     * May be null: isConfiguredUsernameAttributeFound then returns false, but
     * getConfiguredUsernameAttributeInfo iterates it directly.
     */
    private final List<Pair<UsernameAttribute, String>> usernameAttributePriority;
    /**
     * The only constructor value that is not final, since setNameAttributeMapping can replace it.
     */
    private IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;
    /**
     * Null means no existing principal was resolved, which getCode treats as USER_NOT_FOUND under
     * REJECT and otherwise moves on to the recipe checks.
     */
    private PrincipalEntry resolvedPrincipalEntry;
    private UserRecipe userRecipe;
    /**
     * Defaults to false, so any username policy other than ANY rejects the domain until
     * setDomainAllowed(true) is called.
     */
    private boolean domainAllowed;

    private UserProfile userProfile;
    private String userDomain;
    private String searchedUsername;
    private List<UsernameSearchResult> searchResult;
    private boolean readOnlyDirectory;
    private Directory resolvedUserDirectory;
    /**
     * Created once per result. Callers fill it in, and getCode checks it for required groups.
     */
    private final GroupEvaluation groupEvaluation = new GroupEvaluation();

    public FederatedIdentityResponseEvaluationResult(IdpConfiguration idpConfiguration,
                                                     List<AttributeInfo> attributeInfos,
                                                     List<Pair<UsernameAttribute, String>> usernameAttributePriority,
                                                     IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        this.idpConfiguration = idpConfiguration;
        this.attributeInfos = attributeInfos;
        this.usernameAttributePriority = usernameAttributePriority;
        this.nameAttributeMapping = nameAttributeMapping;
    }

    /**
     * The branch order sets precedence. A missing user under REJECT beats a domain rejection, and
     * an incomplete recipe under CREATE beats an existing user.
     */
    public ResponseEvaluationCode getCode() {
        // Tested before the domain, so under REJECT a missing principal returns USER_NOT_FOUND
        // even when the domain is also rejected.
        if (getIdpConfiguration().getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.REJECT && getResolvedPrincipalEntry() == null) {
            return USER_NOT_FOUND;
        } else if (isUserDomainRejected()) {
            // ANY never reaches here, because isUserDomainRejected is false for it; a rejected
            // domain under any other policy than the two below skips both returns and ends at
            // UNKNOWN.
            IdpConfiguration.UsernamePolicy usernamePolicy = getIdpConfiguration().getUsernamePolicy();
            if (usernamePolicy == KNOWN_DOMAINS) {
                return DOMAIN_NOT_ALLOWED;
            } else if (usernamePolicy == KNOWN_DOMAINS_ANONYMOUS_BROWSING) {
                return SUCCESS_ANONYMOUS_BROWSING;
            }
        } else {
            // Since the last clause already needs a recipe, the profile-or-recipe clause adds
            // nothing, and the test reduces to CREATE policy with a recipe present but incomplete.
            if (getIdpConfiguration().getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE
                    && (getUserProfile() != null || getUserRecipe() != null)
                    && getUserRecipe() != null && !getUserRecipe().isComplete()) {
                return USER_RECIPE_NOT_COMPLETE;
            } else if (getResolvedPrincipalEntry() != null) {
                // Any resolved principal succeeds here without the required-group check below,
                // which only covers new users.
                return SUCCESS_USER_EXISTS;
            } else if (getUserRecipe() != null && getUserRecipe().isComplete() && !hasRequiredGroupsForCreationOrActivation(getIdpConfiguration(), groupEvaluation)) {
                // The check reads groupEvaluation, so group results must be added before getCode;
                // if they are not, the outcome depends on what the empty evaluation reports.
                return MISSING_REQUIRED_GROUPS;
            } else if (getUserRecipe() != null && getUserRecipe().isComplete()) {
                return SUCCESS_CAN_CREATE_USER;
            }
        }
        // Reached when there is no principal and no complete recipe, among other cases.
        return UNKNOWN;
    }

    /**
     * Returns the live instance, so callers fill the same object that getCode checks.
     */
    public GroupEvaluation getGroupEvaluation() {
        return groupEvaluation;
    }

    public IdpConfiguration getIdpConfiguration() {
        return idpConfiguration;
    }

    public List<AttributeInfo> getAttributeInfos() {
        return attributeInfos;
    }

    /**
     * Returns true when any non-custom attribute's type appears in the priority list, or when a custom
     * attribute's name matches a custom priority entry. A null priority list or no attributes
     * gives false.
     */
    public boolean isConfiguredUsernameAttributeFound() {
        // Order does not matter here, as any match returns true; an empty attribute list skips the
        // loop and returns false.
        for (AttributeInfo attributeInfo : attributeInfos) {
            if (usernameAttributePriority != null) {
                for (Pair<UsernameAttribute, String> pair : usernameAttributePriority) {
                    // Custom entries are excluded here because a shared enum value is not enough
                    // for them; they must also match by name below.
                    if (pair.getLeft() == attributeInfo.getUsernameAttribute()
                            && pair.getLeft() != UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                        return true;
                    }
                }
            }

            if (attributeInfo.getUsernameAttribute() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                if (usernameAttributePriority != null) {
                    for (final Pair<UsernameAttribute, String> attr : usernameAttributePriority) {
                        if (attr.getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                            // StringUtils.equals is null-safe, so a custom attribute with a null
                            // name matches a custom priority entry whose right side is null.
                            if (StringUtils.equals(attributeInfo.getName(), attr.getRight())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Priority order wins over attribute order, because the outer loop runs over priorities. Blank
     * values are skipped. Custom entries match by attribute name against the pair's right side.
     * The priority list must be non-null here.
     */
    public AttributeInfo getConfiguredUsernameAttributeInfo() {
        // Example: priority [EMAIL, CUSTOM "uid"] and attributes [EMAIL with blank value, custom
        // "uid" with value "jdoe"] gives the uid attribute, because the blank EMAIL is skipped on
        // the first pass and the second pass matches the name.
        for (final Pair<UsernameAttribute, String> pair : usernameAttributePriority) {
            for (final AttributeInfo attributeInfo : attributeInfos) {
                // Null entries are skipped too, so an attribute only counts once it has a
                // non-blank value.
                if (attributeInfo != null && StringUtils.isNotBlank(attributeInfo.getValue())) {
                    if (pair.getLeft() != UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                        if (attributeInfo.getUsernameAttribute() == pair.getLeft()) {
                            return attributeInfo;
                        }
                    } else if (pair.getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                        if (StringUtils.equals(attributeInfo.getName(), pair.getRight())) {
                            return attributeInfo;
                        }
                    }
                }
            }
        }
        // Also reached for an empty priority list or when every matching attribute is blank.
        return null;
    }

    public void setResolvedPrincipalEntry(PrincipalEntry resolvedPrincipalEntry) {
        this.resolvedPrincipalEntry = resolvedPrincipalEntry;
    }

    public void setUserRecipe(UserRecipe userRecipe) {
        this.userRecipe = userRecipe;
    }

    public UserRecipe getUserRecipe() {
        return userRecipe;
    }

    public void setNameAttributeMapping(IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        this.nameAttributeMapping = nameAttributeMapping;
    }

    public IdpConfManager.NAME_ATTRIBUTE_MAPPING getNameAttributeMapping() {
        return nameAttributeMapping;
    }

    public PrincipalEntry getResolvedPrincipalEntry() {
        return resolvedPrincipalEntry;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public String getSearchedUsername() {
        return searchedUsername;
    }

    public void setSearchedUsername(String searchedUsername) {
        this.searchedUsername = searchedUsername;
    }

    public void setDomainAllowed(boolean domainAllowed) {
        this.domainAllowed = domainAllowed;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setSearchResult(List<UsernameSearchResult> searchResult) {
        this.searchResult = searchResult;
    }

    public List<UsernameSearchResult> getSearchResult() {
        return searchResult;
    }

    /**
     * ANY accepts every domain. Under any other policy, a domain is accepted only if
     * setDomainAllowed(true) was called.
     */
    public boolean isUserDomainRejected() {
        // Example: policy KNOWN_DOMAINS and setDomainAllowed never called gives true, so getCode
        // returns DOMAIN_NOT_ALLOWED unless USER_NOT_FOUND was returned first.
        return idpConfiguration.getUsernamePolicy() != IdpConfiguration.UsernamePolicy.ANY && !domainAllowed;
    }

    public void setReadOnlyDirectory(boolean readOnlyDirectory) {
        this.readOnlyDirectory = readOnlyDirectory;
    }

    public boolean isReadOnlyDirectory() {
        return readOnlyDirectory;
    }

    public void setResolvedUserDirectory(Directory resolvedUserDirectory) {
        this.resolvedUserDirectory = resolvedUserDirectory;
    }

    public Directory getResolvedUserDirectory() {
        return resolvedUserDirectory;
    }

    /**
     * An existing profile wins over the recipe. An incomplete recipe gives null.
     */
    public String getFoundUsername() {
        if (getUserProfile() != null) {
            // Returned as the profile gives it, with no check on the value.
            return getUserProfile().getUsername();
        } else if (getUserRecipe() != null && getUserRecipe().isComplete()) {
            // Only a complete recipe supplies a name, so a half-built recipe cannot leak a partial
            // username.
            return getUserRecipe().getUsername().getValue();
        } else {
            return null;
        }
    }

    /**
     * Same precedence as getFoundUsername.
     */
    public String getFullname() {
        if (getUserProfile() != null) {
            return getUserProfile().getFullName();
        } else if (getUserRecipe() != null && getUserRecipe().isComplete()) {
            // The recipe's name attribute value is returned, mirroring the username branch.
            return getUserRecipe().getName().getValue();
        } else {
            return null;
        }
    }
}
