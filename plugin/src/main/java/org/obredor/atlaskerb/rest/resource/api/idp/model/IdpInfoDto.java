package org.obredor.atlaskerb.rest.resource.api.idp.model;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The id and name of one identity provider, as listed by the REST API; both map to JSON properties
 * of the same name.
 */
public class IdpInfoDto {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    public IdpInfoDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
