/*
 * Declares the Active Objects entity for one restricted REST endpoint, with three string
 * properties (complete URL, internal REST path, relative path), each read and written through a
 * getter and setter pair.
 */
package org.obredor.atlaskerb.restapi.access;

import com.obtetro.jsonmapping.JsonMapping;

import net.java.ao.Entity;

/**
 * Active objects Entity for storing restricted API endpoints.
 */
@JsonMapping.KssoJsonMapper
public interface RestrictAPIEndpoint extends Entity {

    /**
     * Getter and setter share one JSON key, so the property maps to a single field in both
     * directions.
     */
    @JsonMapping.KssoJsonProperty("completeUrl")
    String getCompleteUrl();

    @JsonMapping.KssoJsonProperty("completeUrl")
    void setCompleteUrl( String completeURL );

    @JsonMapping.KssoJsonProperty("internalPathRest")
    String getInternalPathRest();

    @JsonMapping.KssoJsonProperty("internalPathRest")
    void setInternalPathRest( String internalPathRest );

    @JsonMapping.KssoJsonProperty("relativePath")
    String getRelativePath();

    @JsonMapping.KssoJsonProperty("relativePath")
    void setRelativePath( String relativePath );

}
