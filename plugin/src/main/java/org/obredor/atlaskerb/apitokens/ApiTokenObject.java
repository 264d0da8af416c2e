/*
 * Active Objects entity mapped to the ApiTokenObject table and marked deprecated. It declares an
 * alias, a validity duration and a creation time as longs, a hashed value with its salt, and a
 * user key. Each getter and setter pair carries the same KssoJsonProperty name, so a field is read
 * from and written to JSON under one key.
 */
package org.obredor.atlaskerb.apitokens;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ApiTokenObject")
@Deprecated
@JsonMapping.KssoJsonMapper
public interface ApiTokenObject extends Entity {

    @JsonMapping.KssoJsonProperty("alias")
    String getAlias();
    @JsonMapping.KssoJsonProperty("alias")
    void setAlias(String alias);

    @JsonMapping.KssoJsonProperty("validFor")
    long getValidFor();
    @JsonMapping.KssoJsonProperty("validFor")
    void setValidFor(long validFor);

    @JsonMapping.KssoJsonProperty("createdAt")
    long getCreatedAt();
    @JsonMapping.KssoJsonProperty("createdAt")
    void setCreatedAt(long createdAt);

    @JsonMapping.KssoJsonProperty("hashed")
    String getHashed();
    @JsonMapping.KssoJsonProperty("hashed")
    void setHashed(String hashed);

    @JsonMapping.KssoJsonProperty("salt")
    String getSalt();
    @JsonMapping.KssoJsonProperty("salt")
    void setSalt(String salt);

    @JsonMapping.KssoJsonProperty("userKey")
    String getUserKey();
    @JsonMapping.KssoJsonProperty("userKey")
    void setUserKey(String userKey);

}
