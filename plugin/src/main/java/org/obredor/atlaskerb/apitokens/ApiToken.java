package org.obredor.atlaskerb.apitokens;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * Older token table with byte[] hash and salt and a user key. ApiTokenEntity keeps the same fields
 * as strings, with a username instead.
 */
@Deprecated
@Table("ApiToken")
@JsonMapping.KssoJsonMapper
public interface ApiToken extends Entity {
    /**
     * @return the name of the token.
     */
    @JsonMapping.KssoJsonProperty("alias")
    String getAlias();

    @JsonMapping.KssoJsonProperty("alias")
    void setAlias(String tokenName);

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

    @JsonMapping.KssoJsonProperty("hashed")
    byte[] getHashed();

    @JsonMapping.KssoJsonProperty("hashed")
    void setHashed(byte[] hashToken);

    @JsonMapping.KssoJsonProperty("salt")
    byte[] getSalt();

    @JsonMapping.KssoJsonProperty("salt")
    void setSalt(byte[] salt);

    @JsonMapping.KssoJsonProperty("userkey")
    String getUserKey();

    @JsonMapping.KssoJsonProperty("userkey")
    void setUserKey(String userKey);

}
