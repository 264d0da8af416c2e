/*
 * Holds the settings of one OAuth resource server in final fields. The constructor is private, so
 * the Builder is the only way to create an instance. A caller starts from builder() for defaults
 * or from of(existing) to copy every field of an existing instance, then changes values through
 * chained setters and calls build(). build() reads the builder's current values through its
 * getters and passes them to the private constructor. Collections are stored by reference, so a
 * built object, its builder and any copy made from it share the same Set and List instances.
 */
package org.obredor.atlaskerb.resourceserver.config.model;

import com.obtetro.oidc.TokenValidationMethod;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.Kind;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupAttribute;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.UserLookupTransform;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

/**
 * Holds the configuration of an OAuth resource server.
 */
public class OAuthResourceServer {

  /**
   * Client and discovery settings are plain strings taken as-is from the builder; nothing in this
   * class checks their format or whether they are null.
   */
  private final String clientId;
  private final String clientSecret;
  private final String discoveryUrl;
  /**
   * Stored by reference. The builder default is the unmodifiable Set.of(), so unless a caller
   * supplies its own set, trying to change the returned value throws
   * UnsupportedOperationException.
   */
  private final Set<String> issuerAllowList;
  private final Set<String> clientAllowList;
  private final TokenValidationMethod tokenValidationMethod;
  private final String customApiScope;
  private final String customApiClaim;
  private final String customClientIdClaim;

  /**
   * Identity, display and user-lookup settings pass through the builder and the copy path like the
   * fields above, but equals and hashCode do not use them.
   */
  private final String id;
  private final boolean enabled;
  private final Kind kind;
  private final String name;
  private final UserLookupAttribute userLookupAttribute;
  private final UsernameAttribute usernameAttribute;
  private final IdpConfiguration.UserLookupTransform userLookupTransform;
  private final String customUsernameAttributeName;
  /**
   * Pairs of strings kept in the order given; a fresh Builder sets this to an unmodifiable empty
   * list.
   */
  private final List<Pair<String, String>> userTransformationRegexes;

  /**
   * Assigns each argument straight to its field with no validation or defensive copy; the
   * parameter userLookupTransformationRegexes is stored in userTransformationRegexes. The argument
   * order must match the call in Builder.build(), because many adjacent parameters are Strings and
   * a swap would still compile.
   */
  private OAuthResourceServer(
      String id,
      boolean enabled,
      Kind kind,
      String name,
      UserLookupAttribute userLookupAttribute,
      UsernameAttribute usernameAttribute,
      IdpConfiguration.UserLookupTransform userLookupTransform,
      String customUsernameAttributeName,
      final List<Pair<String, String>> userLookupTransformationRegexes,
      String clientId,
      String clientSecret,
      String discoveryUrl,
      final Set<String> issuerAllowList,
      Set<String> clientAllowList,
      TokenValidationMethod tokenValidationMethod,
      String customApiScope,
      String customApiClaim,
      String customClientIdClaim) {
    this.id = id;
    this.enabled = enabled;
    this.kind = kind;
    this.name = name;
    this.userLookupAttribute = userLookupAttribute;
    this.usernameAttribute = usernameAttribute;
    this.userLookupTransform = userLookupTransform;
    this.customUsernameAttributeName = customUsernameAttributeName;
    this.userTransformationRegexes = userLookupTransformationRegexes;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.discoveryUrl = discoveryUrl;
    this.issuerAllowList = issuerAllowList;
    this.clientAllowList = clientAllowList;
    this.tokenValidationMethod = tokenValidationMethod;
    this.customApiScope = customApiScope;
    this.customApiClaim = customApiClaim;
    this.customClientIdClaim = customClientIdClaim;
  }

  /**
   * Returns a builder preloaded by its initializer block with kind GENERIC, lookup attribute
   * USERNAME, username attribute PREFERRED_USERNAME, transform NONE and empty collections. Id,
   * name, client fields and token validation method start as null, and enabled starts as false.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Static way to edit an existing instance. The returned builder starts with all eighteen of the
   * source's field values, so building it unchanged yields an object equal to the source.
   */
  public static Builder of(final OAuthResourceServer resourceServer) {
    return new Builder(resourceServer);
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getDiscoveryUrl() {
    return discoveryUrl;
  }

  /**
   * Returns the stored set itself, not a copy, so changes to a mutable set the caller supplied
   * show up here and in any builder copied from this instance.
   */
  public Set<String> getIssuerAllowList() {
    return issuerAllowList;
  }

  public Set<String> getClientAllowList() { return clientAllowList; }

  public TokenValidationMethod getTokenValidationMethod() {
    return tokenValidationMethod;
  }

  public String getCustomApiScope() {
    return customApiScope;
  }

  public String getCustomApiClaim() {
    return customApiClaim;
  }

  public String getCustomClientIdClaim() {
    return customClientIdClaim;
  }

  /**
   * Compares seven fields: client id, client secret, discovery URL, both allow lists, custom API
   * scope and custom API claim. Two instances that differ only in id, name, enabled flag, kind,
   * user-lookup settings, token validation method or custom client-id claim are equal. For sets,
   * deepEquals falls back to Set.equals, which ignores order, so {"a","b"} matches {"b","a"}.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof OAuthResourceServer)) return false;
    OAuthResourceServer that = (OAuthResourceServer) o;
    return Objects.equals(getClientId(), that.getClientId()) &&
        Objects.equals(getClientSecret(), that.getClientSecret()) &&
        Objects.equals(getDiscoveryUrl(), that.getDiscoveryUrl()) &&
        Objects.deepEquals(getIssuerAllowList(), that.getIssuerAllowList()) &&
        Objects.deepEquals(getClientAllowList(), that.getClientAllowList()) &&
        Objects.equals(getCustomApiScope(), that.getCustomApiScope()) &&
        Objects.equals(getCustomApiClaim(), that.getCustomApiClaim());
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal instances always produce the
    // same hash.
    return Objects.hash(getClientId(), getClientSecret(), getDiscoveryUrl(), getIssuerAllowList(), getClientAllowList(), getCustomApiScope(), getCustomApiClaim());
  }

  public String getId() {
    return id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Kind getKind() {
    return kind;
  }

  public String getName() {
    return name;
  }

  public UserLookupAttribute getUserLookupAttribute() {
    return userLookupAttribute;
  }

  public UsernameAttribute getUsernameAttribute() {
    return usernameAttribute;
  }

  public UserLookupTransform getUserLookupTransform() {
    return userLookupTransform;
  }

  public String getCustomUsernameAttributeName() {
    return customUsernameAttributeName;
  }

  /**
   * Returns the list reference held since construction; with the builder default this is
   * Collections.emptyList(), which rejects changes.
   */
  public List<Pair<String, String>> getUserTransformationRegexes() {
    return userTransformationRegexes;
  }

  /**
   * Mutable accumulator whose setters each return this for chaining. build() may be called more
   * than once, and each call creates a new instance from the values present at that moment.
   */
  public static class Builder {

    private String id;
    private boolean enabled;
    private Kind kind;
    private String name;
    private UserLookupAttribute userLookupAttribute;
    private UsernameAttribute usernameAttribute;
    private UserLookupTransform userLookupTransform;
    private String customUsernameAttributeName;
    private List<Pair<String, String>> userTransformationRegexes;
    private String clientId;
    private String clientSecret;
    private String discoveryUrl;
    private Set<String> issuerAllowList;
    private Set<String> clientAllowList;
    private TokenValidationMethod tokenValidationMethod;
    private String customApiScope;
    private String customApiClaim;
    private String customClientIdClaim;

    {
      // This initializer runs before either constructor body, so both constructors start from
      // these defaults. The copy constructor then overwrites every field, including with null when
      // the source holds null.
      issuerAllowList = Set.of();
      clientAllowList = Set.of();
      kind = Kind.GENERIC;
      userLookupAttribute = UserLookupAttribute.USERNAME;
      usernameAttribute = UsernameAttribute.PREFERRED_USERNAME;
      userLookupTransform = UserLookupTransform.NONE;
      userTransformationRegexes = Collections.emptyList();
    }

    public Builder() {
    }

    /**
     * Copies all eighteen fields from source by plain assignment, so the collections are shared
     * rather than duplicated. A null source throws NullPointerException at the first getter call.
     */
    public Builder(final OAuthResourceServer source) {
      this.id = source.getId();
      this.enabled = source.isEnabled();
      this.kind = source.getKind();
      this.name = source.getName();
      this.userLookupAttribute = source.getUserLookupAttribute();
      this.usernameAttribute = source.getUsernameAttribute();
      this.userLookupTransform = source.getUserLookupTransform();
      this.customUsernameAttributeName = source.getCustomUsernameAttributeName();
      this.userTransformationRegexes = source.getUserTransformationRegexes();
      this.clientId = source.getClientId();
      this.clientSecret = source.getClientSecret();
      this.discoveryUrl = source.getDiscoveryUrl();
      this.issuerAllowList = source.getIssuerAllowList();
      this.clientAllowList = source.getClientAllowList();
      this.tokenValidationMethod = source.getTokenValidationMethod();
      this.customApiScope = source.getCustomApiScope();
      this.customApiClaim = source.getCustomApiClaim();
      this.customClientIdClaim = source.getCustomClientIdClaim();
    }

    /**
     * Ignores the builder it is called on and returns a new builder copied from source. The
     * receiver is left unchanged, so later chained calls act on the returned builder.
     */
    public Builder of(final OAuthResourceServer source) {
      return new Builder(source);
    }

    public String getId() {
      return id;
    }

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public Builder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public String getName() {
      return name;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public UserLookupAttribute getUserLookupAttribute() {
      return userLookupAttribute;
    }

    public Builder setUserLookupAttribute(UserLookupAttribute userLookupAttribute) {
      this.userLookupAttribute = userLookupAttribute;
      return this;
    }

    public UserLookupTransform getUserLookupTransform() {
      return userLookupTransform;
    }

    public Builder setUserLookupTransform(UserLookupTransform userLookupTransform) {
      this.userLookupTransform = userLookupTransform;
      return this;
    }

    public UsernameAttribute getUsernameAttribute() {
      return usernameAttribute;
    }

    public Builder setUsernameAttribute(UsernameAttribute usernameAttribute) {
      this.usernameAttribute = usernameAttribute;
      return this;
    }

    public String getCustomUsernameAttributeName() {
      return customUsernameAttributeName;
    }

    public Builder setCustomUsernameAttributeName(String customUsernameAttributeName) {
      this.customUsernameAttributeName = customUsernameAttributeName;
      return this;
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
      return userTransformationRegexes;
    }

    public Builder setUserTransformationRegexes(List<Pair<String, String>> userTransformationRegexes) {
      this.userTransformationRegexes = userTransformationRegexes;
      return this;
    }

    public Kind getKind() {
      return kind;
    }

    public Builder setKind(Kind kind) {
      this.kind = kind;
      return this;
    }

    public String getClientId() {
      return clientId;
    }

    public Builder setClientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public String getClientSecret() {
      return clientSecret;
    }

    public Builder setClientSecret(String clientSecret) {
      this.clientSecret = clientSecret;
      return this;
    }

    public String getDiscoveryUrl() {
      return discoveryUrl;
    }

    public Builder setDiscoveryUrl(String discoveryUrl) {
      this.discoveryUrl = discoveryUrl;
      return this;
    }

    public Set<String> getIssuerAllowList() {
      return issuerAllowList;
    }

    /**
     * Accepts the set as given, including null; null replaces the empty-set default, and the built
     * object then returns null from getIssuerAllowList.
     */
    public Builder setIssuerAllowList(final Set<String> issuerAllowList) {
      this.issuerAllowList = issuerAllowList;
      return this;
    }

    public Set<String> getClientAllowList() { return clientAllowList; }

    public Builder setClientAllowList(final Set<String> clientAllowList) {
      this.clientAllowList = clientAllowList;
      return this;
    }

    public TokenValidationMethod getTokenValidationMethod() {
      return tokenValidationMethod;
    }

    public Builder setTokenValidationMethod(TokenValidationMethod tokenValidationMethod) {
      this.tokenValidationMethod = tokenValidationMethod;
      return this;
    }

    public String getCustomApiScope() {
      return customApiScope;
    }

    public Builder setCustomApiScope(String customApiScope) {
      this.customApiScope = customApiScope;
      return this;
    }

    public String getCustomApiClaim() {
      return customApiClaim;
    }

    public Builder setCustomApiClaim(String customApiClaim) {
      this.customApiClaim = customApiClaim;
      return this;
    }

    public String getCustomClientIdClaim() {
      return customClientIdClaim;
    }

    public Builder setCustomClientIdClaim(String customClientIdClaim) {
      this.customClientIdClaim = customClientIdClaim;
      return this;
    }

    /**
     * Passes each value, read through this builder's getters, to the private constructor by
     * position. Changing this builder afterwards does not alter the scalar fields of instances
     * already built, but the collections passed in stay shared.
     */
    public OAuthResourceServer build() {
      return new OAuthResourceServer(
          getId(),
          isEnabled(),
          getKind(),
          getName(),
          getUserLookupAttribute(),
          getUsernameAttribute(),
          getUserLookupTransform(),
          getCustomUsernameAttributeName(),
          getUserTransformationRegexes(),
          getClientId(),
          getClientSecret(),
          getDiscoveryUrl(),
          getIssuerAllowList(),
          getClientAllowList(),
          getTokenValidationMethod(),
          getCustomApiScope(),
          getCustomApiClaim(),
          getCustomClientIdClaim());
    }
  }

}
