/*
 * Holds the settings of one OAuth resource server entry in final fields, and the nested Builder
 * creates and copies it. A caller starts either from builder(), which supplies defaults for the
 * lookup settings and empty allow lists, or from of(existing), which copies every field so that
 * only a few need changing before build(). The private constructor is reached only through
 * Builder.build(), which passes the builder's current values by position. equals and hashCode
 * cover the same twenty fields, and toString prints the entry with the client secret masked.
 */
package org.obredor.atlaskerb.resourceserver.config.model;

import com.obtetro.oidc.TokenValidationMethod;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

public class OAuthResourceServer {
    private final String clientId;
    /**
     * Never printed in clear by toString, but still compared in equals and hashed in hashCode like
     * every other field.
     */
    private final String clientSecret;
    private final String discoveryUrl;
    /**
     * Stored as the reference the builder held, with no copy made here, so a mutable set passed in
     * stays shared with whoever created it.
     */
    private final Set<String> issuerAllowList;
    private final Set<String> clientAllowList;
    private final TokenValidationMethod tokenValidationMethod;
    private final String customApiScopeClaimValue;
    private final String customApiScopeClaimKey;
    private final String customClientIdClaimKey;

    private final String id;
    private final boolean enabled;
    private final IdpConfiguration.Kind kind;
    private final String name;
    private final IdpConfiguration.UserLookupAttribute userLookupAttribute;
    private final UsernameAttribute usernameAttribute;
    private final IdpConfiguration.UserLookupTransform userLookupTransform;
    private final String customUsernameAttributeName;
    private final String customAudienceClaimValue;
    /**
     * Ordered list of string pairs, kept in list order; equals compares it element by element, so
     * the same pairs in another order make two instances unequal.
     */
    private final List<Pair<String, String>> userTransformationRegexes;
    private final String fallbackAuthzHeader;

    /**
     * Private, so instances come only from Builder.build(). Arguments are stored with no null
     * checks and no defensive copies, so all defaulting happens in the Builder field initialisers.
     * Many neighbouring parameters are Strings, so the argument order in build() must match this
     * list exactly; swapping two of them still compiles but fills the wrong fields.
     */
    private OAuthResourceServer(String id, boolean enabled, IdpConfiguration.Kind kind, String name,
                                IdpConfiguration.UserLookupAttribute userLookupAttribute, UsernameAttribute usernameAttribute,
                                IdpConfiguration.UserLookupTransform userLookupTransform, String customUsernameAttributeName,
                                List<Pair<String, String>> userLookupTransformationRegexes,
                                String clientId, String clientSecret, String discoveryUrl,
                                Set<String> issuerAllowList, Set<String> clientAllowList,
                                TokenValidationMethod tokenValidationMethod,
                                String customApiScopeClaimValue, String customApiScopeClaimKey,
                                String customClientIdClaimKey, String customAudienceClaimValue,
                                String fallbackAuthzHeader) {

        this.id = id;
        this.enabled = enabled;
        this.kind = kind;
        this.name = name;
        this.userLookupAttribute = userLookupAttribute;
        this.usernameAttribute = usernameAttribute;
        this.userLookupTransform = userLookupTransform;
        this.customUsernameAttributeName = customUsernameAttributeName;
        // The parameter name differs from the field name; this parameter is what fills
        // userTransformationRegexes.
        this.userTransformationRegexes = userLookupTransformationRegexes;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.discoveryUrl = discoveryUrl;
        this.issuerAllowList = issuerAllowList;
        this.clientAllowList = clientAllowList;
        this.tokenValidationMethod = tokenValidationMethod;
        this.customApiScopeClaimValue = customApiScopeClaimValue;
        this.customApiScopeClaimKey = customApiScopeClaimKey;
        this.customClientIdClaimKey = customClientIdClaimKey;
        this.customAudienceClaimValue = customAudienceClaimValue;
        this.fallbackAuthzHeader = fallbackAuthzHeader;
    }

    /**
     * The new builder carries the Builder defaults: kind GENERIC, lookup attribute USERNAME,
     * username attribute PREFERRED_USERNAME, transform NONE, empty regex list and allow sets,
     * enabled false, and null for every other field.
     */
    public static OAuthResourceServer.Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder already holding every field of the given instance, so
     * of(server).setEnabled(false).build() yields an object equal to server except that enabled is
     * false. A null argument throws NullPointerException on the copy constructor's first getter
     * call.
     */
    public static OAuthResourceServer.Builder of(OAuthResourceServer resourceServer) {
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
     * Returns the stored reference itself, so a caller holding a mutable set can change what this
     * object reports and what equals and hashCode see.
     */
    public Set<String> getIssuerAllowList() {
        return issuerAllowList;
    }

    public Set<String> getClientAllowList() {
        return clientAllowList;
    }

    public TokenValidationMethod getTokenValidationMethod() {
        return tokenValidationMethod;
    }

    public String getCustomApiScopeClaimValue() {
        return customApiScopeClaimValue;
    }

    public String getCustomApiScopeClaimKey() {
        return customApiScopeClaimKey;
    }

    public String getCustomClientIdClaimKey() {
        return customClientIdClaimKey;
    }

    public String getCustomAudienceClaimValue() {
        return customAudienceClaimValue;
    }

    public String getFallbackAuthzHeader() {
        return fallbackAuthzHeader;
    }

    @Override
    public String toString() {
        // The secret is printed only as null or '****', which shows in logs whether one is
        // configured without exposing its value; sets, the regex list and the enum-like values
        // print through their own toString.
        return "OAuthResourceServer{" +
                "clientAllowList=" + clientAllowList +
                ", clientId='" + clientId + '\'' +
                ", clientSecret=" + (clientSecret == null ? "null" : "'****'") +
                ", discoveryUrl='" + discoveryUrl + '\'' +
                ", issuerAllowList=" + issuerAllowList +
                ", tokenValidationMethod=" + tokenValidationMethod +
                ", customApiScope='" + customApiScopeClaimValue + '\'' +
                ", customApiClaim='" + customApiScopeClaimKey + '\'' +
                ", customClientIdClaim='" + customClientIdClaimKey + '\'' +
                ", id='" + id + '\'' +
                ", enabled=" + enabled +
                ", kind=" + kind +
                ", name='" + name + '\'' +
                ", userLookupAttribute=" + userLookupAttribute +
                ", usernameAttribute=" + usernameAttribute +
                ", userLookupTransform=" + userLookupTransform +
                ", customUsernameAttributeName='" + customUsernameAttributeName + '\'' +
                ", customAudienceClaimValue='" + customAudienceClaimValue + '\'' +
                ", userTransformationRegexes=" + userTransformationRegexes +
                '}';
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public IdpConfiguration.Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public IdpConfiguration.UserLookupAttribute getUserLookupAttribute() {
        return userLookupAttribute;
    }

    public UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }

    public IdpConfiguration.UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    public String getCustomUsernameAttributeName() {
        return customUsernameAttributeName;
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match returns false for null and for any object that is not an
        // OAuthResourceServer, and it binds the cast value to that in the same step.
        if (!(o instanceof OAuthResourceServer that)) return false;
        // Enabled, the token validation method, kind and the three lookup settings are compared
        // with ==, so by identity. Every other field goes through Objects.equals, where two nulls
        // count as equal, sets compare by content regardless of order, and the regex list compares
        // by position.
        return isEnabled() == that.isEnabled()
                && Objects.equals(getClientId(), that.getClientId())
                && Objects.equals(getClientSecret(), that.getClientSecret())
                && Objects.equals(getDiscoveryUrl(), that.getDiscoveryUrl())
                && Objects.equals(getIssuerAllowList(), that.getIssuerAllowList())
                && Objects.equals(getClientAllowList(), that.getClientAllowList())
                && getTokenValidationMethod() == that.getTokenValidationMethod()
                && Objects.equals(getCustomApiScopeClaimValue(), that.getCustomApiScopeClaimValue())
                && Objects.equals(getCustomApiScopeClaimKey(), that.getCustomApiScopeClaimKey())
                && Objects.equals(getCustomClientIdClaimKey(), that.getCustomClientIdClaimKey())
                && Objects.equals(getId(), that.getId())
                && getKind() == that.getKind()
                && Objects.equals(getName(), that.getName())
                && getUserLookupAttribute() == that.getUserLookupAttribute()
                && getUsernameAttribute() == that.getUsernameAttribute()
                && getUserLookupTransform() == that.getUserLookupTransform()
                && Objects.equals(getCustomUsernameAttributeName(), that.getCustomUsernameAttributeName())
                && Objects.equals(getCustomAudienceClaimValue(), that.getCustomAudienceClaimValue())
                && Objects.equals(getUserTransformationRegexes(), that.getUserTransformationRegexes())
                && Objects.equals(getFallbackAuthzHeader(), that.getFallbackAuthzHeader());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twenty values that equals compares, which keeps equal objects at
        // equal hash codes; a field added to or removed from one method must be changed in the
        // other too.
        return Objects.hash(
                getClientId(),
                getClientSecret(),
                getDiscoveryUrl(),
                getIssuerAllowList(),
                getClientAllowList(),
                getTokenValidationMethod(),
                getCustomApiScopeClaimValue(),
                getCustomApiScopeClaimKey(),
                getCustomClientIdClaimKey(),
                getId(),
                isEnabled(),
                getKind(),
                getName(),
                getUserLookupAttribute(),
                getUsernameAttribute(),
                getUserLookupTransform(),
                getCustomUsernameAttributeName(),
                getCustomAudienceClaimValue(),
                getUserTransformationRegexes(),
                getFallbackAuthzHeader()
        );
    }

    /**
     * A mutable, unsynchronised holder whose setters return this for chaining. build() can be
     * called any number of times, and each call makes a new instance from the values current at
     * that moment.
     */
    public static class Builder {
        private String id;
        private boolean enabled;
        /**
         * These four defaults apply only to builders made with the no-argument constructor; the
         * copy constructor overwrites them with the source's values, nulls included.
         */
        private IdpConfiguration.Kind kind = IdpConfiguration.Kind.GENERIC;
        private String name;
        private IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
        private UsernameAttribute usernameAttribute = UsernameAttribute.PREFERRED_USERNAME;
        private IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.NONE;
        private String customUsernameAttributeName;
        /**
         * An immutable empty list, so a caller who never sets regexes gets an empty list rather
         * than null, but adding to the list a built object returns throws
         * UnsupportedOperationException.
         */
        private List<Pair<String, String>> userTransformationRegexes = Collections.emptyList();

        private String clientId;
        private String clientSecret;
        private String discoveryUrl;
        /**
         * Both allow lists default to immutable empty sets from Set.of(), so they are never null
         * unless a setter passes null. Modifying them throws UnsupportedOperationException.
         */
        private Set<String> issuerAllowList = Set.of();
        private Set<String> clientAllowList = Set.of();
        /**
         * No default, so a builder that never sets a validation method builds an object whose
         * method is null.
         */
        private TokenValidationMethod tokenValidationMethod;
        private String customApiScopeClaimValue;
        private String customApiScopeClaimKey;
        /**
         * Named without the Key suffix used by the outer class. The builder's
         * setCustomClientIdClaim and getCustomClientIdClaim feed the outer customClientIdClaimKey,
         * and the copy constructor reads it back from getCustomClientIdClaimKey.
         */
        private String customClientIdClaim;
        private String customAudienceClaimValue;
        private String fallbackAuthzHeader;

        public Builder() {
        }

        /**
         * Copies the source's field values one by one, references included, so the builder and the
         * source share the same set and list objects until a setter replaces them.
         */
        public Builder(OAuthResourceServer source) {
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
            this.customApiScopeClaimValue = source.getCustomApiScopeClaimValue();
            this.customApiScopeClaimKey = source.getCustomApiScopeClaimKey();
            this.customClientIdClaim = source.getCustomClientIdClaimKey();
            this.customAudienceClaimValue = source.getCustomAudienceClaimValue();
            this.fallbackAuthzHeader = source.getFallbackAuthzHeader();
        }

        /**
         * Ignores this builder's own state and returns a separate builder copied from source, the
         * same result as the static OAuthResourceServer.of; the builder it is called on is left
         * unchanged.
         */
        public Builder of(OAuthResourceServer source) {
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

        public IdpConfiguration.UserLookupAttribute getUserLookupAttribute() {
            return userLookupAttribute;
        }

        public Builder setUserLookupAttribute(IdpConfiguration.UserLookupAttribute userLookupAttribute) {
            this.userLookupAttribute = userLookupAttribute;
            return this;
        }

        public IdpConfiguration.UserLookupTransform getUserLookupTransform() {
            return userLookupTransform;
        }

        public Builder setUserLookupTransform(IdpConfiguration.UserLookupTransform userLookupTransform) {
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

        /**
         * No null check: passing null replaces the empty-list default, and the built object then
         * returns null from getUserTransformationRegexes.
         */
        public Builder setUserTransformationRegexes(List<Pair<String, String>> userTransformationRegexes) {
            this.userTransformationRegexes = userTransformationRegexes;
            return this;
        }

        public IdpConfiguration.Kind getKind() {
            return kind;
        }

        public Builder setKind(IdpConfiguration.Kind kind) {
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
         * Accepts any set, including a mutable one or null, and keeps the reference; the built
         * object holds that same reference.
         */
        public Builder setIssuerAllowList(Set<String> issuerAllowList) {
            this.issuerAllowList = issuerAllowList;
            return this;
        }

        public Set<String> getClientAllowList() {
            return clientAllowList;
        }

        public Builder setClientAllowList(Set<String> clientAllowList) {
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

        public String getCustomApiScopeClaimValue() {
            return customApiScopeClaimValue;
        }

        public Builder setCustomApiScopeClaimValue(String customApiScopeClaimValue) {
            this.customApiScopeClaimValue = customApiScopeClaimValue;
            return this;
        }

        public String getCustomApiScopeClaimKey() {
            return customApiScopeClaimKey;
        }

        public Builder setCustomApiScopeClaimKey(String customApiScopeClaimKey) {
            this.customApiScopeClaimKey = customApiScopeClaimKey;
            return this;
        }

        public String getCustomClientIdClaim() {
            return customClientIdClaim;
        }

        /**
         * The value set here becomes customClientIdClaimKey on the built object and is what
         * getCustomClientIdClaimKey returns.
         */
        public Builder setCustomClientIdClaim(String customClientIdClaim) {
            this.customClientIdClaim = customClientIdClaim;
            return this;
        }

        public String getCustomAudienceClaimValue() {
            return customAudienceClaimValue;
        }

        public Builder setCustomAudienceClaimValue(String customAudienceClaimValue) {
            this.customAudienceClaimValue = customAudienceClaimValue;
            return this;
        }

        public String getFallbackAuthzHeader() {
            return fallbackAuthzHeader;
        }

        /**
         * The value set here is carried into the built object and counts in equals and hashCode.
         */
        public Builder setFallbackAuthzHeader(String fallbackAuthzHeader) {
            this.fallbackAuthzHeader = fallbackAuthzHeader;
            return this;
        }

        /**
         * Reads every value through this builder's getters and passes them positionally, with
         * getCustomClientIdClaim in the slot for customClientIdClaimKey. No validation runs here,
         * so a builder with nothing set still builds an object whose strings and validation method
         * are null.
         */
        public OAuthResourceServer build() {
            return new OAuthResourceServer(
                    this.getId(),
                    this.isEnabled(),
                    this.getKind(),
                    this.getName(),
                    this.getUserLookupAttribute(),
                    this.getUsernameAttribute(),
                    this.getUserLookupTransform(),
                    this.getCustomUsernameAttributeName(),
                    this.getUserTransformationRegexes(),
                    this.getClientId(),
                    this.getClientSecret(),
                    this.getDiscoveryUrl(),
                    this.getIssuerAllowList(),
                    this.getClientAllowList(),
                    this.getTokenValidationMethod(),
                    this.getCustomApiScopeClaimValue(),
                    this.getCustomApiScopeClaimKey(),
                    this.getCustomClientIdClaim(),
                    this.getCustomAudienceClaimValue(),
                    this.getFallbackAuthzHeader()
            );
        }
    }
}
