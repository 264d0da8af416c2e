/*
 * Carries the settings for one OAuth resource server between JSON and Java, with no logic of its
 * own. Jackson builds an instance through the annotated constructor. It writes an instance back
 * out through the annotated getters, which use the same JSON names as the constructor, so a value
 * survives a round trip. Other code reads the values through those getters only, since the class
 * has no setters.
 */
package org.obredor.atlaskerb.resourceserver.config.model.dto;

import com.obtetro.oidc.TokenValidationMethod;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

public class OAuthResourceServerConfigDTO {

    private String id;
    private boolean enabled;
    private String name;
    private IdpConfiguration.UserLookupAttribute userLookupAttribute;
    private UsernameAttribute usernameAttribute;
    private IdpConfiguration.UserLookupTransform userLookupTransform;
    private String customUsernameAttributeName;
    /**
     * The empty-array default holds only for instances made through the no-arg constructor,
     * because the JSON constructor overwrites this field with whatever argument it is given.
     */
    private String[] userLookupTransformationRegexes = new String[]{};
    private IdpConfiguration.Kind kind;
    private String clientId;
    private String clientSecret;
    private String discoveryUrl;
    private String[] issuerAllowList = new String[]{};
    private String[] clientAllowList = new String[]{};
    private TokenValidationMethod tokenValidationMethod;
    /**
     * Three fields have JSON names that differ from the field names. This one is read and written
     * as "customApiScope", the next as "customApiClaim", and the one after as
     * "customClientIdClaim". A rename must keep the constructor and getter annotations in step.
     */
    private String customApiScopeClaimValue;
    private String customApiScopeClaimKey;
    private String customClientIdClaimKey;
    private String customAudienceClaimValue;
    private String fallbackAuthzHeader;

    /**
     * The protected no-arg constructor leaves every reference field null except the three arrays,
     * which start empty, and leaves enabled false. It is reachable only from subclasses and the
     * same package.
     */
    protected OAuthResourceServerConfigDTO(){
    };

    /**
     * Jackson matches each argument to a JSON key by its annotation, not by position, so JSON key
     * order does not matter. Under Jackson's default settings, a key missing from the JSON arrives
     * as null for objects and arrays, and as false for enabled.
     */
    @JsonCreator
    public OAuthResourceServerConfigDTO(@JsonProperty("id") String id,
                                        @JsonProperty("enabled") boolean enabled,
                                        @JsonProperty("kind") IdpConfiguration.Kind kind,
                                        @JsonProperty("name") String name,
                                        @JsonProperty("userLookupAttribute") IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                        @JsonProperty("usernameAttribute") UsernameAttribute usernameAttribute,
                                        @JsonProperty("userLookupTransform") IdpConfiguration.UserLookupTransform userLookupTransform,
                                        @JsonProperty("customUsernameAttributeName") String customUsernameAttributeName,
                                        @JsonProperty("userLookupTransformationRegexes") String[] userLookupTransformationRegexes,
                                        @JsonProperty("clientId") String clientId,
                                        @JsonProperty("clientSecret") String clientSecret,
                                        @JsonProperty("discoveryUrl") String discoveryUrl,
                                        @JsonProperty("issuerAllowList") String[] issuerAllowList,
                                        @JsonProperty("clientAllowList") String[] clientAllowList,
                                        @JsonProperty("tokenValidationMethod") TokenValidationMethod tokenValidationMethod,
                                        @JsonProperty("customApiScope") String customApiScopeClaimValue,
                                        @JsonProperty("customApiClaim") String customApiScopeClaimKey,
                                        @JsonProperty("customClientIdClaim") String customClientIdClaimKey,
                                        @JsonProperty("customAudienceClaimValue") String customAudienceClaimValue,
                                        @JsonProperty("fallbackAuthzHeader") String fallbackAuthzHeader) {
        this.id = id;
        this.enabled = enabled;
        this.kind = kind;
        this.name = name;
        this.userLookupAttribute = userLookupAttribute;
        this.usernameAttribute = usernameAttribute;
        this.userLookupTransform = userLookupTransform;
        this.customUsernameAttributeName = customUsernameAttributeName;
        // The incoming array is stored as given, with no copy and no null check, so an absent
        // "userLookupTransformationRegexes" key leaves this field null rather than empty.
        this.userLookupTransformationRegexes = userLookupTransformationRegexes;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.discoveryUrl = discoveryUrl;
        // The two allow lists are assigned in the opposite order from their parameters. That has
        // no effect, because each assignment is independent.
        this.clientAllowList = clientAllowList;
        this.issuerAllowList = issuerAllowList;
        this.tokenValidationMethod = tokenValidationMethod;
        this.customApiScopeClaimValue = customApiScopeClaimValue;
        this.customApiScopeClaimKey = customApiScopeClaimKey;
        this.customClientIdClaimKey = customClientIdClaimKey;
        this.customAudienceClaimValue = customAudienceClaimValue;
        this.fallbackAuthzHeader = fallbackAuthzHeader;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("kind")
    public IdpConfiguration.Kind getKind() {
        return kind;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("userLookupAttribute")
    public IdpConfiguration.UserLookupAttribute getUserLookupAttribute() {
        return userLookupAttribute;
    }

    @JsonProperty("userLookupTransform")
    public IdpConfiguration.UserLookupTransform getUserLookupTransform(){
        return userLookupTransform;
    }

    @JsonProperty("usernameAttribute")
    public UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }

    @JsonProperty("customUsernameAttributeName")
    public String getCustomUsernameAttributeName() {
        return customUsernameAttributeName;
    }

    /**
     * The getter returns the stored array itself, so a caller that changes an element also changes
     * this object and any later JSON written from it. The same holds for the two allow-list
     * getters.
     */
    @JsonProperty("userLookupTransformationRegexes")
    public String[] getUserLookupTransformationRegexes() {
        return userLookupTransformationRegexes;
    }

    @JsonProperty("clientAllowList")
    public String[] getClientAllowList() {
        return clientAllowList;
    }

    @JsonProperty("clientId")
    public String getClientId() {
        return clientId;
    }

    @JsonProperty("clientSecret")
    public String getClientSecret() {
        return clientSecret;
    }

    @JsonProperty("discoveryUrl")
    public String getDiscoveryUrl() {
        return discoveryUrl;
    }

    @JsonProperty("issuerAllowList")
    public String[] getIssuerAllowList() {
        return issuerAllowList;
    }

    @JsonProperty("tokenValidationMethod")
    public TokenValidationMethod getTokenValidationMethod() {
        return tokenValidationMethod;
    }

    /**
     * The key "customApiScope" serializes the claim value, while "customApiClaim" below serializes
     * the claim key. Swapping the two annotations would swap the values in stored JSON.
     */
    @JsonProperty("customApiScope")
    public String getCustomApiScopeClaimValue() {
        return customApiScopeClaimValue;
    }

    @JsonProperty("customApiClaim")
    public String getCustomApiScopeClaimKey() {
        return customApiScopeClaimKey;
    }

    /**
     * Written under "customClientIdClaim", the same key the constructor reads, so the field-name
     * mismatch does not break round trips.
     */
    @JsonProperty("customClientIdClaim")
    public String getCustomClientIdClaimKey() {
        return customClientIdClaimKey;
    }

    @JsonProperty("customAudienceClaimValue")
    public String getCustomAudienceClaimValue() {
        return customAudienceClaimValue;
    }

    /**
     * Like every reference getter here, this returns null when the value was never supplied.
     * Callers must handle that case themselves.
     */
    @JsonProperty("fallbackAuthzHeader")
    public String getFallbackAuthzHeader() {
        return fallbackAuthzHeader;
    }
}
