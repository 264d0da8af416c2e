package org.obredor.atlaskerb.apitokens;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Table;

/**
 * API token entity that stores the username of the token holder.
 */
@Table("ApiTokenV570")
@JsonMapping.KssoJsonMapper
public interface ApiTokenEntity extends Entity {
    /**
     * Accessor and Mutator keep the column named Alias while the Java methods say tokenName. JSON
     * also uses "alias", the same property name as in ApiToken.
     */
    @JsonMapping.KssoJsonProperty("alias")
    @Accessor("Alias")
    String getTokenName();

    @JsonMapping.KssoJsonProperty("alias")
    @Mutator("Alias")
    void setTokenName(String tokenName);

    @JsonMapping.KssoJsonProperty("description")
    String getDescription();

    @JsonMapping.KssoJsonProperty("description")
    void setDescription(String description);

    /**
     * @return The desired validity of the token in milliseconds.
     */
    @JsonMapping.KssoJsonProperty("validFor")
    long getValidFor();

    @JsonMapping.KssoJsonProperty("validFor")
    void setValidFor(long validity);

    /**
     * @return The time in milliseconds of when the token was initially created.
     */
    @JsonMapping.KssoJsonProperty("createdAt")
    long getCreatedAt();

    @JsonMapping.KssoJsonProperty("createdAt")
    void setCreatedAt(long createdAt);

    /**
     * Hash and salt are strings here but byte[] in ApiToken, so moving tokens between the two
     * needs a conversion.
     */
    @JsonMapping.KssoJsonProperty("hashed")
    String getHashed();

    @JsonMapping.KssoJsonProperty("hashed")
    void setHashed(String hashToken);

    @JsonMapping.KssoJsonProperty("salt")
    String getSalt();

    @JsonMapping.KssoJsonProperty("salt")
    void setSalt(String salt);

    /**
     * Holds the username, where ApiToken held a user key.
     */
    @JsonMapping.KssoJsonProperty("username")
    String getUsername();

    @JsonMapping.KssoJsonProperty("username")
    void setUsername(String username);
}
