/*
 * Request body that names an identity provider by id and a group to add as managed, mapped to JSON
 * through the shaded Jackson annotations. The static POST_EXAMPLE instance holds sample values,
 * which the static block sets once when the class loads.
 */
package org.obredor.atlaskerb.rest.resource.api.idp.model;

import obredor.shaded.com.fasterxml.jackson.annotation.JsonProperty;

public class AddManagedGroupDto {
    public static final AddManagedGroupDto POST_EXAMPLE = new AddManagedGroupDto();

    static {
        POST_EXAMPLE.setIdpId("idp12345");
        POST_EXAMPLE.setAddManagedGroup("adminGroup");
    }

    @JsonProperty
    private String idpId;

    @JsonProperty
    private String addManagedGroup;

    public String getIdpId() {
        return idpId;
    }

    public void setIdpId(String idpId) {
        this.idpId = idpId;
    }

    public String getAddManagedGroup() {
        return addManagedGroup;
    }

    public void setAddManagedGroup(String addManagedGroup) {
        this.addManagedGroup = addManagedGroup;
    }
}
