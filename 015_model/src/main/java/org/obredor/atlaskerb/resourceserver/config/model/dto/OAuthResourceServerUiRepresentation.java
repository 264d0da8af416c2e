/*
 * JSON view of a resource server configuration for the user interface. It carries the same fields
 * as OAuthResourceServerConfigDTO except clientSecret and customClientIdClaim, and has no field or
 * getter for either. An instance is made either from a DTO by copying each remaining field or by
 * deserializing through the annotated creator. The getters write back the same property names the
 * creator reads. In both paths arrays are held by reference, so an instance built from a DTO
 * shares its allow-list and regex arrays with that DTO.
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
 * Has no setters, so its values are fixed at construction except through the array references its
 * getters return.
 */
public class OAuthResourceServerUiRepresentation {

  private String id;
  private boolean enabled;
  private String name;
  private UserLookupAttribute userLookupAttribute;
  private UsernameAttribute usernameAttribute;
  private UserLookupTransform userLookupTransform;
  private String customUsernameAttributeName;
  /**
   * These empty arrays remain only in instances from the private constructor; both public
   * constructors replace them, with null if that is what they receive.
   */
  private String[] userLookupTransformationRegexes = new String[0];
  private Kind kind;
  private String clientId;
  private String discoveryUrl;
  private String[] issuerAllowList = new String[0];
  private String[] clientAllowList = new String[0];
  private TokenValidationMethod tokenValidationMethod;
  private String customApiScope;
  private String customApiClaim;


  /**
   * Private and not called anywhere in this class; an instance made this way would have empty
   * arrays, enabled false and every other field null.
   */
  private OAuthResourceServerUiRepresentation() {
  }

  /**
   * Copies sixteen fields from the DTO and drops clientSecret and customClientIdClaim, since this
   * class has no field for them. A null configDto throws NullPointerException at the first getter
   * call.
   */
  public OAuthResourceServerUiRepresentation(OAuthResourceServerConfigDTO configDto) {
    this.id = configDto.getId();
    this.enabled = configDto.isEnabled();
    this.kind = configDto.getKind();
    this.name = configDto.getName();
    this.userLookupAttribute = configDto.getUserLookupAttribute();
    this.usernameAttribute = configDto.getUsernameAttribute();
    this.userLookupTransform = configDto.getUserLookupTransform();
    this.customUsernameAttributeName = configDto.getCustomUsernameAttributeName();
    // The array fields take the DTO's array references rather than copies, so later writes into
    // either array show up in both objects.
    this.userLookupTransformationRegexes = configDto.getUserLookupTransformationRegexes();
    this.clientId = configDto.getClientId();
    this.discoveryUrl = configDto.getDiscoveryUrl();
    this.clientAllowList = configDto.getClientAllowList();
    this.issuerAllowList = configDto.getIssuerAllowList();
    this.tokenValidationMethod = configDto.getTokenValidationMethod();
    this.customApiScope = configDto.getCustomApiScope();
    this.customApiClaim = configDto.getCustomApiClaim();
  }

  /**
   * Mirrors the DTO creator without the secret and client-id claim parameters, so JSON properties
   * with those names have nothing here to bind to. Arguments, arrays included, are stored as
   * given.
   */
  @JsonCreator
  public OAuthResourceServerUiRepresentation(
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
      String customApiClaim) {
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
    // clientAllowList is set before issuerAllowList, opposite to the parameter order; the fields
    // are independent, so the order does not affect the result.
    this.clientAllowList = clientAllowList;
    this.issuerAllowList = issuerAllowList;
    this.tokenValidationMethod = tokenValidationMethod;
    this.customApiScope = customApiScope;
    this.customApiClaim = customApiClaim;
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

  @JsonProperty("usernameAttribute")
  public UsernameAttribute getUsernameAttribute() {
    return usernameAttribute;
  }

  @JsonProperty("customUsernameAttributeName")
  public String getCustomUsernameAttributeName() {
    return customUsernameAttributeName;
  }

  @JsonProperty("userLookupTransform")
  public UserLookupTransform getUserLookupTransform() {
    return userLookupTransform;
  }

  @JsonProperty("userLookupTransformationRegexes")
  public String[] getUserLookupTransformationRegexes() {
    // Returns the internal array, which may be shared with the source DTO, so writes into it reach
    // both objects.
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

  /**
   * Passed through unchanged from the DTO or the JSON; this class neither defaults nor checks it,
   * so it may be null.
   */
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

}
