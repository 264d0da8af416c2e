/*
 * Declares a stored API token record as an Active Objects entity on table ApiTokenV570, with each
 * getter and setter pair tagged with the same JSON key so the record maps to JSON.
 */
package org.obredor.atlaskerb.apitokens;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.Table;

@JsonMapping.JsonMapper
@Table("ApiTokenV570")
public interface ApiTokenV570 extends Entity {

    /**
     * The token name uses the Alias column and the alias JSON key, not its Java name; the setter
     * repeats both so reads and writes hit one column.
     */
    @JsonMapping.JsonProperty("alias")
    @Accessor("Alias")
    String getTokenName();

    @JsonMapping.JsonProperty("alias")
    @Accessor("Alias")
    void setTokenName(String tokenName);

    @JsonMapping.JsonProperty("description")
    String getDescription();

    @JsonMapping.JsonProperty("description")
    void setDescription(String description);

    /**
     * A primitive long, so unlike the String fields it cannot be null.
     */
    @JsonMapping.JsonProperty("validFor")
    long getValidFor();

    @JsonMapping.JsonProperty("validFor")
    void setValidFor(long validFor);

    @JsonMapping.JsonProperty("createdAt")
    long getCreatedAt();

    @JsonMapping.JsonProperty("createdAt")
    void setCreatedAt(long createdAt);

    @JsonMapping.JsonProperty("hashed")
    String getHashed();

    @JsonMapping.JsonProperty("hashed")
    void setHashed(String hashed);

    @JsonMapping.JsonProperty("salt")
    String getSalt();

    @JsonMapping.JsonProperty("salt")
    void setSalt(String salt);

    @JsonMapping.JsonProperty("username")
    String getUsername();

    @JsonMapping.JsonProperty("username")
    void setUsername(String username);

}
