/*
 * Holds a snapshot of an OAuth resource server configuration as a Jackson-mapped value object. An
 * instance comes either from an OAuthResourceServerConfigDTO through the copying constructor, or
 * from JSON through the annotated creator. It is read back through getters whose @JsonProperty
 * names set the JSON keys on output. There are no setters, so fields are fixed after construction.
 * The three arrays can still change, because the DTO constructor takes them from the DTO and each
 * array getter hands out the stored array.
 */
package org.obredor.atlaskerb.resourceserver.config.model.dto;

import com.obtetro.oidc.TokenValidationMethod;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

/**
 * View of a resource server configuration for the UI. It has no fields for clientSecret,
 * customClientIdClaimKey or fallbackAuthzHeader, so those values never reach this representation.
 */
public class OAuthResourceServerUiRepresentation {

    private String id;
    /**
     * A primitive, so a JSON document without an "enabled" key yields false rather than null under
     * Jackson's default settings.
     */
    private boolean enabled;
    private String name;
    /**
     * With Jackson's default enum handling, JSON supplies this and the other enum fields by
     * constant name, and an absent key leaves them null.
     */
    private IdpConfiguration.UserLookupAttribute userLookupAttribute;
    private UsernameAttribute usernameAttribute;
    private IdpConfiguration.UserLookupTransform userLookupTransform;
    private String customUsernameAttributeName;
    /**
     * Both public constructors overwrite this default with whatever they are given, which may be
     * null. Code reading the array should therefore handle null as well as an empty array.
     */
    private String[] userLookupTransformationRegexes = new String[]{};
    private IdpConfiguration.Kind kind;
    private String clientId;
    private String discoveryUrl;
    /**
     * Same rule as the regex array: the empty default survives only if neither public constructor
     * runs.
     */
    private String[] issuerAllowList = new String[]{};
    private String[] clientAllowList = new String[]{};
    private TokenValidationMethod tokenValidationMethod;
    /**
     * Despite its name, this holds the DTO's custom API scope claim value, while customApiClaim
     * holds the claim key.
     */
    private String customApiScope;
    private String customApiClaim;
    /**
     * Filled only from the DTO path, because the JSON creator has no parameter for it.
     */
    private String customAudienceClaimValue;

    private OAuthResourceServerUiRepresentation(){
    };

    /**
     * Copies every field except the three the class does not hold. Arrays are taken by reference,
     * so this object and the DTO share them.
     */
    public OAuthResourceServerUiRepresentation(OAuthResourceServerConfigDTO oAuthResourceServerConfigDTO) {
        // Plain field-by-field copy with no null checks. Null values from the DTO pass straight
        // through, and a null DTO argument throws NullPointerException here.
        this.id = oAuthResourceServerConfigDTO.getId();
        this.enabled = oAuthResourceServerConfigDTO.isEnabled();
        this.kind = oAuthResourceServerConfigDTO.getKind();
        this.name = oAuthResourceServerConfigDTO.getName();
        this.userLookupAttribute = oAuthResourceServerConfigDTO.getUserLookupAttribute();
        this.usernameAttribute = oAuthResourceServerConfigDTO.getUsernameAttribute();
        this.userLookupTransform = oAuthResourceServerConfigDTO.getUserLookupTransform();
        this.customUsernameAttributeName = oAuthResourceServerConfigDTO.getCustomUsernameAttributeName();
        // The same array object as in the DTO is stored. Later edits through either object are
        // visible in both.
        this.userLookupTransformationRegexes = oAuthResourceServerConfigDTO.getUserLookupTransformationRegexes();
        this.clientId = oAuthResourceServerConfigDTO.getClientId();
        this.discoveryUrl = oAuthResourceServerConfigDTO.getDiscoveryUrl();
        this.clientAllowList = oAuthResourceServerConfigDTO.getClientAllowList();
        this.issuerAllowList = oAuthResourceServerConfigDTO.getIssuerAllowList();
        this.tokenValidationMethod = oAuthResourceServerConfigDTO.getTokenValidationMethod();
        // The DTO's claim value and claim key land in customApiScope and customApiClaim, which are
        // the same JSON keys the DTO uses for them.
        this.customApiScope = oAuthResourceServerConfigDTO.getCustomApiScopeClaimValue();
        // The key is stored under the shorter customApiClaim name, so both the DTO and this class
        // must be updated together if the name mapping changes.
        this.customApiClaim = oAuthResourceServerConfigDTO.getCustomApiScopeClaimKey();
        this.customAudienceClaimValue = oAuthResourceServerConfigDTO.getCustomAudienceClaimValue();
    }

    /**
     * This creator has no customAudienceClaimValue parameter, so instances built from JSON leave
     * that field null, even though getCustomAudienceClaimValue writes it out. Absent array keys
     * replace the empty defaults with null.
     */
    @JsonCreator
    public OAuthResourceServerUiRepresentation(@JsonProperty("id") String id,
                                               @JsonProperty("enabled") boolean enabled,
                                               @JsonProperty("kind") IdpConfiguration.Kind kind,
                                               @JsonProperty("name") String name,
                                               @JsonProperty("userLookupAttribute") IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                               @JsonProperty("usernameAttribute") UsernameAttribute usernameAttribute,
                                               @JsonProperty("userLookupTransform") IdpConfiguration.UserLookupTransform userLookupTransform,
                                               @JsonProperty("customUsernameAttributeName") String customUsernameAttributeName,
                                               @JsonProperty("userLookupTransformationRegexes") String[] userLookupTransformationRegexes,
                                               @JsonProperty("clientId") String clientId,
                                               @JsonProperty("discoveryUrl") String discoveryUrl,
                                               @JsonProperty("issuerAllowList") String[] issuerAllowList,
                                               @JsonProperty("clientAllowList") String[] clientAllowList,
                                               @JsonProperty("tokenValidationMethod") TokenValidationMethod tokenValidationMethod,
                                               @JsonProperty("customApiScope") String customApiScope,
                                               @JsonProperty("customApiClaim") String customApiClaim) {
        // Assigns parameters one to one without validation or defensive copies. A missing enum key
        // or malformed array therefore surfaces only when a getter's value is used.
        this.id = id;
        this.enabled = enabled;
        this.kind = kind;
        this.name = name;
        this.userLookupAttribute = userLookupAttribute;
        this.usernameAttribute = usernameAttribute;
        this.userLookupTransform = userLookupTransform;
        this.customUsernameAttributeName = customUsernameAttributeName;
        this.userLookupTransformationRegexes = userLookupTransformationRegexes;
        this.clientId = clientId;
        this.discoveryUrl = discoveryUrl;
        // Client and issuer lists are assigned in swapped order compared with the parameter list.
        // Each lands in its matching field, so the order has no effect.
        this.clientAllowList = clientAllowList;
        this.issuerAllowList = issuerAllowList;
        // Left null if the JSON omits "tokenValidationMethod", since no default is supplied here.
        this.tokenValidationMethod = tokenValidationMethod;
        this.customApiScope = customApiScope;
        this.customApiClaim = customApiClaim;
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

    @JsonProperty("usernameAttribute")
    public UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }

    @JsonProperty("customUsernameAttributeName")
    public String getCustomUsernameAttributeName() {
        return customUsernameAttributeName;
    }

    @JsonProperty("userLookupTransform")
    public IdpConfiguration.UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    /**
     * Returns the stored array itself, not a copy. A caller that modifies it changes this object,
     * and the DTO it came from if built by the copying constructor.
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
     * Serialised under "customApiScope", the same key the creator reads. A value written out by
     * this getter therefore comes back on deserialisation.
     */
    @JsonProperty("customApiScope")
    public String getCustomApiScope() {
        return customApiScope;
    }

    @JsonProperty("customApiClaim")
    public String getCustomApiClaim() {
        // Serialised under "customApiClaim", which the creator reads back into the same field.
        return customApiClaim;
    }

    /**
     * Only the DTO-based constructor assigns this field, so it is non-null only for instances
     * built from an OAuthResourceServerConfigDTO.
     */
    @JsonProperty("customAudienceClaimValue")
    public String getCustomAudienceClaimValue() {
        // Written to JSON even when null. A document produced here and read back in loses this
        // value, because the creator ignores the key.
        return customAudienceClaimValue;
    }
}
