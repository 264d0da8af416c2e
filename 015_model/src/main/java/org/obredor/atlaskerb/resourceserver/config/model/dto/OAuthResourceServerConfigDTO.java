/*
 * JSON form of the resource server configuration. It is read through the annotated creator
 * constructor and written through the annotated getters, which use the same property names, so a
 * serialized object reads back with the same values. Unlike the model, the allow lists and the
 * user-lookup transformation regexes are plain String arrays. The client secret is included, so
 * serialized output carries clientSecret. This class itself has no conversion to or from
 * OAuthResourceServer; OAuthResourceServerUiRepresentation copies everything from it except the
 * secret and the client-id claim.
 */
package org.obredor.atlaskerb.resourceserver.config.model.dto;

import com.obtetro.oidc.TokenValidationMethod;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration.Kind;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupAttribute;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupTransform;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

/**
 * This class is used for serializing and deserializing OAuthResourceServer configuration.
 */
public class OAuthResourceServerConfigDTO {


  private String id;
  private boolean enabled;
  private String name;
  private UserLookupAttribute userLookupAttribute;
  private UsernameAttribute usernameAttribute;
  private UserLookupTransform userLookupTransform;
  private String customUsernameAttributeName;
  /**
   * These empty-array defaults remain only in objects made through the protected no-argument
   * constructor; the creator below overwrites them with its arguments, including null.
   */
  private String[] userLookupTransformationRegexes = new String[0];
  private Kind kind;
  private String clientId;
  private String clientSecret;
  private String discoveryUrl;
  private String[] issuerAllowList = new String[0];
  private String[] clientAllowList = new String[0];
  private TokenValidationMethod tokenValidationMethod;
  private String customApiScope;
  private String customApiClaim;
  private String customClientIdClaim;

  /**
   * Leaves every field at its initial value: three empty arrays, enabled false and everything else
   * null. Being protected, it can be called only from this package and from subclasses.
   */
  protected OAuthResourceServerConfigDTO() {}

  /**
   * Binds each JSON property to a parameter by name, so the order of properties in the input does
   * not matter. Arguments are stored without copying or validation, and the arrays stay shared
   * with the caller.
   */
  @JsonCreator
  public OAuthResourceServerConfigDTO(
      @JsonProperty("id")
      String id,
      @JsonProperty("enabled")
      boolean enabled,
      @JsonProperty("kind")
      Kind kind,
      @JsonProperty("name")
      String name,
      @JsonProperty("userLookupAttribute")
      UserLookupAttribute userLookupAttribute,
      @JsonProperty("usernameAttribute")
      UsernameAttribute usernameAttribute,
      @JsonProperty("userLookupTransform")
      UserLookupTransform userLookupTransform,
      @JsonProperty("customUsernameAttributeName")
      String customUsernameAttributeName,
      @JsonProperty("userLookupTransformationRegexes")
      String[] userLookupTransformationRegexes,
      @JsonProperty("clientId")
      String clientId,
      @JsonProperty("clientSecret")
      String clientSecret,
      @JsonProperty("discoveryUrl")
      String discoveryUrl,
      @JsonProperty("issuerAllowList")
      String[] issuerAllowList,
      @JsonProperty("clientAllowList")
      String[] clientAllowList,
      @JsonProperty("tokenValidationMethod")
      TokenValidationMethod tokenValidationMethod,
      @JsonProperty("customApiScope")
      String customApiScope,
      @JsonProperty("customApiClaim")
      String customApiClaim,
      @JsonProperty("customClientIdClaim")
      String customClientIdClaim) {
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
    this.clientSecret = clientSecret;
    this.discoveryUrl = discoveryUrl;
    // clientAllowList is assigned before issuerAllowList, the reverse of the parameter order; the
    // two fields are independent, so the order does not affect the result.
    this.clientAllowList = clientAllowList;
    this.issuerAllowList = issuerAllowList;
    this.tokenValidationMethod = tokenValidationMethod;
    this.customApiScope = customApiScope;
    this.customApiClaim = customApiClaim;
    this.customClientIdClaim = customClientIdClaim;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("kind")
  public Kind getKind() {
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
  public UserLookupAttribute getUserLookupAttribute() {
    return userLookupAttribute;
  }

  @JsonProperty("userLookupTransform")
  public UserLookupTransform getUserLookupTransform() {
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
   * Returns the internal array itself, so writing into it changes this object and anything that
   * shares the array, such as a UI representation built from this DTO.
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

  /**
   * Annotated like every other getter, so the secret is written out whenever this object is
   * serialized.
   */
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

  @JsonProperty("customApiScope")
  public String getCustomApiScope() {
    return customApiScope;
  }

  @JsonProperty("customApiClaim")
  public String getCustomApiClaim() {
    return customApiClaim;
  }

  @JsonProperty("customClientIdClaim")
  public String getCustomClientIdClaim() {
    return customClientIdClaim;
  }

}
