/*
 * Turns an OIDC profile, a JSON object of token claims, into an evaluation result for single
 * sign-on. `evaluate` first converts the claims into attribute infos and builds a result from
 * them. It then derives a user recipe (username, name and email) from the configured claim names.
 * If no recipe can be made, the result only carries an error message. Otherwise the inherited
 * `evaluateResult` runs, and on success the profile's group claims are checked against the managed
 * groups. A failed step in that chain is logged as a warning and replaced by a result carrying a
 * generic error message.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import io.vavr.control.Either;
import io.vavr.control.Option;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.cache.IdpUserLookupFromFileCache;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserProperty;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Helps with parsing, analyzing and evaluating Oidc response messages.
 */
@Component
public class OidcResponseEvaluator extends ResponseEvaluator {
    private final Logger log = LoggerFactory.getLogger(OidcResponseEvaluator.class);

    /**
     * Standard Constructor
     */
    @Inject
    public OidcResponseEvaluator(final @ComponentImport UserManager userManager, final HostAppFactory hostAppFactory, final UserLookupService userLookupService, final IdpUserLookupFromFileCache idpUserLookupFromFileCache) {
        super(userManager, userLookupService, hostAppFactory, idpUserLookupFromFileCache);
    }

    /**
     * Re-formats the attributes in the profile from claims inside the ID Token into a list of attribute info.
     *
     * @param profileJson             The profile response as json.
     * @param usernameAttributePriority The list of attributes to be used to derive the username.
     *
     * @return List of attribute info.
     */
    public List<AttributeInfo> getAttributeInfos(final JSONObject profileJson, final List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
        List<AttributeInfo> attributeInfos = new ArrayList<>();

        // Keys are visited in the JSONObject's own iteration order. The raw `id_token` is skipped,
        // so only the decoded claims become attributes.
        for (String key: profileJson.keySet()) {
            try {
                if (key.equals("id_token")) {
                    continue;
                }

                Object value = profileJson.get(key);
                // Tags a claim whose key matches any `UsernameAttribute` constant name, ignoring
                // case. If `valueOf` on the upper-cased key throws, the catch below still records
                // the claim as a generic attribute.
                if (isUsernameAttribute(key)) {
                    attributeInfos.add(new AttributeInfo(key, value.toString(), UsernameAttribute.valueOf(key.toUpperCase())));
                } else if (isCustomUsernameAttribute(usernameAttributePriority, key)) {
                    // A one-element array is unwrapped, so `["jdoe"]` yields `jdoe`. Longer or
                    // empty arrays keep their JSON text, such as `["a","b"]`.
                    if (value instanceof JSONArray array && array.length() == 1) {
                        attributeInfos.add(new AttributeInfo(key, array.get(0).toString(), UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME));
                    } else {
                        attributeInfos.add(new AttributeInfo(key, value.toString(), UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME));
                    }
                } else {
                    attributeInfos.add(new AttributeInfo(key, profileJson.get(key).toString()));
                }
            } catch (Exception e) {
                // Any exception while classifying a claim falls back to an untagged attribute, so
                // a classification error does not drop the claim.
                log.error("Analysis of username attribute claim failed. Adding generic attribute", e);
                attributeInfos.add(new AttributeInfo(key, profileJson.get(key).toString()));
            }
        }

        return attributeInfos;
    }

    private static boolean isCustomUsernameAttribute(final List<Pair<UsernameAttribute, String>> usernameAttributePriority, final String key) {
        // Returns true only when the priority list has a `CUSTOM_SAML_ATTRIBUTE_NAME` entry whose
        // configured name equals the key exactly. This check is case-sensitive, unlike
        // `isUsernameAttribute`.
        for (Pair<UsernameAttribute, String> pair : usernameAttributePriority) {
            if (pair.getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME && StringUtils.equals(pair.getRight(), key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUsernameAttribute(final String key) {
        final UsernameAttribute[] usernameAttributes = UsernameAttribute.values();

        // Compares the key against every constant name, ignoring case, so `Email` and `EMAIL`
        // would match the same constant.
        for (UsernameAttribute u: usernameAttributes) {
            if (StringUtils.equalsIgnoreCase(u.name(), key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Private helper method to find all IDP Groups mentioned in a given profile.
     *
     * @param profileJson Profile.
     * @param idpConfiguration Idp Configuration.
     * @return Set of group names.
     */
    @NotNull
    private Set<String> findIdpGroups(final JSONObject profileJson, final IdpConfiguration idpConfiguration) {
        final Set<String> idpGroupParameters = idpConfiguration.getIdpGroupsAttributes();
        final Set<String> appGroupAssertions = new HashSet<>();

        // Each configured claim holding a JSON array contributes its elements as strings. A
        // missing claim or a non-array value throws `JSONException` and is skipped. The set
        // collapses names repeated across claims.
        for (String gp: idpGroupParameters) {
            try {
                appGroupAssertions.addAll(profileJson.getJSONArray(gp).toList().stream().map(Object::toString).collect(Collectors.toList()));
            } catch(JSONException e) {
                continue;
            }
        }

        return appGroupAssertions;
    }

    /**
     * Evaluates a user profile received from the Identity Provider
     *
     * @param idpConfiguration Configuration of the identity provider.
     * @param profile          Response from identity provider, already parsed as JSONObject.
     * @param addDefaultGroups True if the default groups should be added.
     *
     * @return Evaluation result
     */
    public OidcResponseEvaluationResult evaluate(final OidcIdpConfiguration idpConfiguration, final JSONObject profile, final boolean addDefaultGroups) {
        // The same username priority list is used here and in the result, so attribute tags and
        // username selection agree.
        List<AttributeInfo> attributeInfos = getAttributeInfos(profile, idpConfiguration.getUsernameAttributePriority());

        OidcResponseEvaluationResult result = new OidcResponseEvaluationResult(idpConfiguration, attributeInfos,
                idpConfiguration.getUsernameAttributePriority(), idpConfiguration.getNameAttributeMapping());

        // May be a comma-joined pair of claim names, or null when no name claim is configured.
        String nameAttribute = extractNameAttribute(idpConfiguration);

        Either<String, UserRecipe> maybeUserRecipe = findUserRecipe(profile, result, nameAttribute, idpConfiguration.getCustomEmailAttribute());
        // A recipe failure returns at once, before the base evaluation or group checks run.
        if (maybeUserRecipe.isLeft()) {
            return OidcResponseEvaluationResult.Builder.of(result)
                    .setErrorMessage(maybeUserRecipe.getLeft())
                    .build();
        }

        // Groups are evaluated only after the base evaluation succeeds. The cast restores the OIDC
        // result type. The fallback result passed to `getOrElse` is built on every call, even when
        // it is not used.
        return evaluateResult(idpConfiguration, result, maybeUserRecipe.get(), addDefaultGroups)
                .map(res -> evaluateOidcGroups(idpConfiguration, profile, res))
                .mapTry(OidcResponseEvaluationResult.class::cast)
                .onFailure(t -> log.warn(ErrorUtils.createErrorMessage("KSSO-YU1EL3NDA9", "Failed to complete response evaluation"), t))
                .getOrElse(OidcResponseEvaluationResult.Builder.of(result).setErrorMessage(ErrorUtils.createErrorMessage("KSSO-YU1EL3NDA9", "Failed to complete response evaluation")).build());

    }

    @Nullable
    private static String extractNameAttribute(final OidcIdpConfiguration idpConfiguration) {
        String nameAttributes = null;

        if (IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME.equals(idpConfiguration.getNameAttributeMapping())) {
            String surnameAttribute = idpConfiguration.getCustomSurnameAttribute();
            String givenNameAttribute = idpConfiguration.getCustomGivenNameAttribute();

            if(givenNameAttribute != null && surnameAttribute != null) {
                nameAttributes = givenNameAttribute + ", " + surnameAttribute;
            } else if(surnameAttribute != null) {
                nameAttributes = surnameAttribute;
            } else if(givenNameAttribute != null) {
                nameAttributes = givenNameAttribute;
            }

        } else {
            nameAttributes = idpConfiguration.getCustomNameAttribute();
        }

        return nameAttributes;
    }

    private FederatedIdentityResponseEvaluationResult evaluateOidcGroups(final OidcIdpConfiguration idpConfiguration, final JSONObject profile, final FederatedIdentityResponseEvaluationResult res) {
        // The return value of `evaluateGroups` is not kept. The same result object is returned, so
        // any group outcome travels through the group evaluation object passed in.
        evaluateGroups(res.getSearchedUsername(), idpConfiguration.getManagedGroups(), findIdpGroups(profile, idpConfiguration), res.getGroupEvaluation());

        return res;
    }

    private Either<String, UserRecipe> findUserRecipe(final JSONObject profileJson, final OidcResponseEvaluationResult result, final String nameAttribute, final String emailAttribute) {
        // Each missing input gets its own error code, so the message shows which precondition
        // failed.
        if (Option.of(result).isEmpty()) {
            return Either.left(ErrorUtils.createErrorMessage("KSSO-WO2FBW6GQS", "Could not find response evaluation result."));
        }

        if (Option.of(profileJson).isEmpty()) {
            return Either.left(ErrorUtils.createErrorMessage("KSSO-Y86V7LN2MP", "Invalid JSON while searching for user recipe."));
        }

        Option<AttributeInfo> maybeConfiguredAttributeInfo = Option.of(result.getConfiguredUsernameAttributeInfo());
        // The username property takes its key from the configured attribute info, but its value
        // from the username the result already selected.
        String searchedUsername = result.getSearchedUsername();

        if (maybeConfiguredAttributeInfo.isEmpty()) {
            return Either.left(ErrorUtils.createErrorMessage("KSSO-DI9HFISO0R", "Failed to find configured username attribute."));
        }

        UserProperty username = maybeConfiguredAttributeInfo
                .map(attributeInfo -> new UserProperty(attributeInfo.getId(), searchedUsername))
                .get();

        UserProperty name = null;
        // The property's key is the whole configured string, for example "given_name,
        // family_name", while its value is the merged claim values.
        if (nameAttribute != null) {
            String nameBuild = mergeNameAttributes(profileJson, nameAttribute);
            name = new UserProperty(nameAttribute, nameBuild);
        }

        UserProperty email = null;
        // Email is set only when an attribute is configured and the profile has a value for that
        // key; JSON null and an empty array count as none. Otherwise it stays null.
        if (StringUtils.isNotBlank(emailAttribute) && profileJson.has(emailAttribute) && !profileJson.isNull(emailAttribute)
                && !(profileJson.get(emailAttribute) instanceof JSONArray array && array.isEmpty())) {
            email = new UserProperty(emailAttribute, extractEmailAttribute(profileJson, emailAttribute));
        }

        return Either.right(new UserRecipe(username, name, email));
    }

    /**
     * Splits the configured names on commas and trims them. It keeps only claims present with
     * non-blank String values and joins them with single spaces. With "given_name, family_name"
     * and a profile of Ada/Lovelace, the result is "Ada Lovelace". If `family_name` is missing or
     * numeric, the result is "Ada". If nothing matches, it returns "".
     */
    static String mergeNameAttributes(final JSONObject profileJson, final String nameAttribute) {
        String[] nameAttributes = StringUtils.split(nameAttribute, ",");

        return io.vavr.collection.List.of(nameAttributes)
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::trim)
                .filter(attribute -> profileJson.has(attribute) && profileJson.get(attribute) != null)
                .filter(attribute -> profileJson.get(attribute) instanceof String)
                .map(attribute -> profileJson.get(attribute).toString())
                .filter(StringUtils::isNotBlank)
                .intersperse(" ")
                .foldLeft("", String::concat);
    }

    private static String extractEmailAttribute(final JSONObject profileJson, final String key) {
        // An array is reduced to its first element only when the key contains "email", ignoring
        // case. Under a key like `mail`, `["a@x"]` is returned as its JSON text.
        Object value = profileJson.get(key);

        if(StringUtils.containsIgnoreCase(key, "email")) {
            if (value instanceof JSONArray array) {
                value = array.optString(0);
            }
        }

        return value.toString();
    }

    /**
     * Finds all OIDC groups (groups in the token claims) mentioned in a given profile.
     *
     * @param profileJson Profile.
     * @param groupsParameters Names of the claims holding groups.
     * @return Set of Groups
     */
    public Set<String> findOidcGroups(final JSONObject profileJson, final Set<String> groupsParameters) {
        // Works like `findIdpGroups` but takes the claim names from the caller. Claims that are
        // missing or are not arrays are silently skipped.
        Set<String> result = new HashSet<>();

        for (String param : groupsParameters) {
            try {
                final List<Object> groups = profileJson.getJSONArray(param).toList();
                for (Object group : groups) {
                    result.add(group.toString());
                }
            } catch (JSONException e) { }
        }

        return result;
    }
}
