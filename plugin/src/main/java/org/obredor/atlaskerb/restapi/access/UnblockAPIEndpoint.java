/*
 * Active Objects entity for a REST path unblocked for one client IP. The JSON mapper annotations
 * name each property for serialization; the getter and setter of each field carry the same name so
 * that written and read JSON line up.
 */
package org.obredor.atlaskerb.restapi.access;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Entity;

@JsonMapping.KssoJsonMapper
public interface UnblockAPIEndpoint extends Entity {

    @JsonMapping.KssoJsonProperty("completeUrl")
    String getCompleteUrl();

    @JsonMapping.KssoJsonProperty("completeUrl")
    void setCompleteUrl(String completeUrl);

    @JsonMapping.KssoJsonProperty("internalPathRest")
    String getInternalPathRest();

    @JsonMapping.KssoJsonProperty("internalPathRest")
    void setInternalPathRest(String internalPathRest);

    @JsonMapping.KssoJsonProperty("relativePath")
    String getRelativePath();

    @JsonMapping.KssoJsonProperty("relativePath")
    void setRelativePath(String relativePath);

    /**
     * Together with relativePath, this value forms the duplicate key used when adding an unblocked
     * entry.
     */
    @JsonMapping.KssoJsonProperty("clientIP")
    String getClientIP();

    @JsonMapping.KssoJsonProperty("clientIP")
    void setClientIP(String ip);
}
