/*
 * Reads the just-in-time user policies and default groups from one JSON object and applies them to
 * an OIDC or SAML identity-provider configuration builder. The constructor reads all five settings
 * once, and either apply method can then be called on a builder. Each apply method threads the
 * builder through one setter per setting: the four policies first, then the group rules. A policy
 * left empty keeps the builder's current value.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.control.Option;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.upgrade.configuration.IdpConfigurationUpgrade;
import org.obredor.atlaskerb.utils.JsonUtils;

public class ConfigJit {
    /**
     * An empty Option here makes both apply methods write the builder's own current value back for
     * this policy, so the builder is left as it was.
     */
    private final Option<IdpConfiguration.UserNotFoundPolicy> maybeUserNotFoundPolicy;
    private final Option<IdpConfiguration.UserUpdateNamePolicy> maybeUserUpdateNamePolicy;
    private final Option<IdpConfiguration.UserUpdateEmailPolicy> maybeUserUpdateEmailPolicy;
    private final Option<IdpConfiguration.UserActivatePolicy> maybeUserActivatePolicy;
    /**
     * Passed as it stands to the group-rule conversion on every apply call, so the same groups are
     * added each time a builder is configured.
     */
    private final Set<String> defaultGroups;

    /**
     * All settings are read here; the JSONObject itself is not kept, so later changes to it do not
     * reach this object.
     */
    public ConfigJit(
            JSONObject attributeObject) {
        this.maybeUserNotFoundPolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserNotFoundPolicy.class, "user_not_found_policy", attributeObject);
        this.maybeUserUpdateNamePolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserUpdateNamePolicy.class, "user_update_name_policy", attributeObject);
        this.maybeUserUpdateEmailPolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserUpdateEmailPolicy.class, "user_update_email_policy", attributeObject);
        this.maybeUserActivatePolicy = JsonUtils.getEnumFromJSONObject(IdpConfiguration.UserActivatePolicy.class, "user_activate_policy", attributeObject);
        // Both apply methods below turn these groups into assign-group rules on the builder.
        this.defaultGroups = JsonUtils.getStringSetFromJSONObject("default_groups", attributeObject);
    }


    /**
     * Overwrites only the policies present in the JSON and writes each other setting back with the
     * builder's current value. The default groups become assign-group rules, as the configuration
     * upgrade converts them, while the builder has no such rules yet. A null builder yields an
     * empty Option and nothing is set. Each step passes on whatever its setter returns.
     */
    public Option<IdpConfigurationBuilder.Oidc> applyToIdpConfigBuilder(IdpConfigurationBuilder.Oidc idpConfigBuilder) {
        // Each map step works on the value returned by the previous setter, so the chain only
        // compiles while every setter returns a builder with the next setter. The current rules
        // are copied into a new HashSet before the conversion, which therefore works on its own
        // set rather than on the collection the getter returned; the third argument is always an
        // empty map.
        return Option.of(idpConfigBuilder)
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserNotFoundPolicy(maybeUserNotFoundPolicy
                                .getOrElse(idpConfBuilder.getUserNotFoundPolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserUpdateNamePolicy(maybeUserUpdateNamePolicy
                                .getOrElse(idpConfBuilder.getUserUpdateNamePolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserUpdateEmailPolicy(maybeUserUpdateEmailPolicy
                                .getOrElse(idpConfBuilder.getUserUpdateEmailPolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserActivatePolicy(maybeUserActivatePolicy
                                .getOrElse(idpConfBuilder.getUserActivatePolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setAssignGroupRules(IdpConfigurationUpgrade.updateFromDefaultGroupsToAssignGroupRules(
                                new HashSet<>(idpConfBuilder.getAssignGroupRules()), defaultGroups, Collections.emptyMap())));
    }

    /**
     * Same steps in the same order as the OIDC overload, using the SAML builder type; keep the two
     * in step when changing either.
     */
    public Option<IdpConfigurationBuilder.Saml> applyToIdpConfigBuilder(IdpConfigurationBuilder.Saml idpConfigBuilder) {
        return Option.of(idpConfigBuilder)
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserNotFoundPolicy(maybeUserNotFoundPolicy
                                .getOrElse(idpConfBuilder.getUserNotFoundPolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserUpdateNamePolicy(maybeUserUpdateNamePolicy
                                .getOrElse(idpConfBuilder.getUserUpdateNamePolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserUpdateEmailPolicy(maybeUserUpdateEmailPolicy
                                .getOrElse(idpConfBuilder.getUserUpdateEmailPolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setUserActivatePolicy(maybeUserActivatePolicy
                                .getOrElse(idpConfBuilder.getUserActivatePolicy())))
                .map(idpConfBuilder ->
                        idpConfBuilder.setAssignGroupRules(IdpConfigurationUpgrade.updateFromDefaultGroupsToAssignGroupRules(
                                new HashSet<>(idpConfBuilder.getAssignGroupRules()), defaultGroups, Collections.emptyMap())));
    }
}
