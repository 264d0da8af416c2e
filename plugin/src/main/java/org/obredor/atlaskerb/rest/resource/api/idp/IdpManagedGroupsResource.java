/*
 * Manages the list of managed groups for each identity provider over REST: list, check, add,
 * replace and remove group names. Each handler runs inside ResponseUtils.sysadminOnly(...).wrap,
 * looks up the provider by id through IdpConfManager, and answers 400 when the lookup returns
 * null. Reads use the stored configuration directly. Writes seed an IdpConfigurationBuilder from
 * it, edit the builder's group collection, and pass the rebuilt configuration to
 * updateIdpConfiguration. The write handlers match groups through ManagedGroup equality, while the
 * single-group check compares names directly.
 */
package org.obredor.atlaskerb.rest.resource.api.idp;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.rest.resource.api.idp.model.AddManagedGroupDto;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A REST API endpoint class for getting, adding and deleting managed groups.
 */
@WebSudoRequired
@Path("managedgroups")
public class IdpManagedGroupsResource {
    private final Logger log = LoggerFactory.getLogger(IdpManagedGroupsResource.class);
    private final IdpConfManager idpConfManager;
    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final JsonWrapper jsonWrapper;

    /**
     * The constructor's parameter order differs from the field order, which matters only to code
     * that builds this class directly.
     */
    @Inject
    public IdpManagedGroupsResource(@ComponentImport UserManager userManager,
                                    @ComponentImport WebSudoManager webSudoManager, IdpConfManager idpConfManager, JsonWrapper jsonWrapper) {
        this.idpConfManager = idpConfManager;
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Returns the provider's managed group names as a JSON array, in the order the configuration's
     * collection yields them.
     */
    @GET()
    @Path("/{idpId}/groups")
    @Produces("application/json")
    public Response getAllGroupsForIdp(@Context HttpServletRequest request, @PathParam("idpId") String idpId) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {

                    // A null result means no provider has this id; the handler stops with 400
                    // before touching any groups.
                    IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);

                    if(previousConf == null) {
                        SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("getAllGroupsForIdp -> Could not find IDP configuration for id {}", id));
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    // Each ManagedGroup is reduced to its name, so the response carries plain
                    // strings only.
                    List<String> groupNames = previousConf.getManagedGroups()
                            .stream()
                            .map(ManagedGroup::getName)
                            .collect(Collectors.toList());


                    SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("Found {} managed groups for IDP {}", groupNames.size(), id));

                    try {
                        return Response.ok(jsonWrapper.buildJsonString(groupNames))
                                .build();
                    } catch (JsonProcessingException e) {
                        // As in the provider id listing, a JSON failure maps to 400 rather than a
                        // server error.
                        log.error("KSSO: something went wrong processing json object ", e);
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                });

    }

    /**
     * Checks membership only. It answers 204 with no body when the group exists and 404 when it
     * doesn't, so clients must read the status code because there is no payload.
     */
    @GET()
    @Path("/{idpId}/groups/{managedGroupName}")
    public Response getSpecificGroup(@Context HttpServletRequest request, @PathParam("idpId") String idpId, @PathParam("managedGroupName") String managedGroupName) {

        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {

                    IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);

                    if(previousConf == null) {
                        SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("getSpecificGroup -> Could not find IDP configuration for id {}", id));
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    // StringUtils.equals is null-safe and case-sensitive, so "Admins" does not
                    // match "admins". findFirst stops at the first match.
                    Optional<String> matchingGroupName = previousConf.getManagedGroups()
                            .stream()
                            .map(ManagedGroup::getName)
                            .filter(s -> StringUtils.equals(s, managedGroupName))
                            .findFirst();

                    if(matchingGroupName.isPresent()) {
                        // Both path values are formatted into one message first, and that whole
                        // string is passed through SanitizedLogStatement to the logger.
                        SanitizedLogStatement.of(String.format("getSpecificGroup -> Found managed group %s for IDP %s ", managedGroupName, idpId)).andThenLog(log::debug);
                        return Response.noContent().build();
                    }

                    SanitizedLogStatement.of(String.format("getSpecificGroup -> Could not find managed group %s for IDP %s ", managedGroupName, idpId)).andThenLog(log::debug);
                    return Response.status(Response.Status.NOT_FOUND).build();
                });

    }


    /**
     * Unlike the other write handlers, this POST maps to the resource root and reads the provider
     * id from the JSON body instead of the path.
     */
    @POST
    @Consumes("application/json")
    public Response addGroup(@Context HttpServletRequest request, AddManagedGroupDto bean) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {

                    String idpId = bean.getIdpId();
                    String addManagedGroup = bean.getAddManagedGroup();

                    IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);

                    if(previousConf == null) {
                        SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("addGroup -> Could not find IDP configuration for id {}", id));
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    // The edits go to a builder seeded from the stored configuration and are saved
                    // through updateIdpConfiguration below.
                    IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(previousConf);

                    ManagedGroup managedGroup = new ManagedGroup(addManagedGroup);

                    builder.getManagedGroups().add(managedGroup);

                    // Saving the rebuilt configuration is the step that makes the new group
                    // visible to later reads. The handler returns 204 without checking whether the
                    // name was already present.
                    idpConfManager.updateIdpConfiguration(builder.build());

                    SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("addGroup -> Added managed group {} for IDP {}", addManagedGroup, id));

                    return Response.noContent().build();
                });

    }

    /**
     * Swaps one group name for another. The old name comes from the path and the new one from the
     * body's addManagedGroup; the body's idpId is not read here.
     */
    @PUT
    @Path("/{idpId}/groups/{groupToReplace}")
    @Consumes("application/json")
    public Response replaceGroup(@Context HttpServletRequest request, AddManagedGroupDto bean, @PathParam("idpId") String idpId, @PathParam("groupToReplace") String removeManagedGroup) {
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {

                    String addManagedGroup = bean.getAddManagedGroup();

                    IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);

                    if(previousConf == null) {
                        SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("replaceGroup -> Could not find IDP configuration for id {}", id));
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    // The provider lookup runs before these null checks, so an unknown id returns
                    // 400 even when a group value is missing. Every one of these cases answers
                    // 400.
                    if(addManagedGroup == null) {
                        log.debug("replaceGroup -> Managed group to add is null");
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    if(removeManagedGroup == null) {
                        log.debug("replaceGroup -> Managed group to remove is null");
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }


                    IdpConfigurationBuilder<?, ?> builderForReplaceGroup = IdpConfigurationBuilder.ofGeneric(previousConf);

                    ManagedGroup managedGroup = new ManagedGroup(addManagedGroup);
                    ManagedGroup managedGroupToRemove = new ManagedGroup(removeManagedGroup);

                    // Remove runs before add, so replacing a name with itself keeps the group:
                    // remove "ops", then add "ops". The remove result is ignored, so when the old
                    // name is absent the new name is still added and the call still returns 204.
                    builderForReplaceGroup.getManagedGroups().remove(managedGroupToRemove);
                    builderForReplaceGroup.getManagedGroups().add(managedGroup);

                    idpConfManager.updateIdpConfiguration(builderForReplaceGroup.build());

                    SanitizedLogStatement.of(String.format("replaceGroup -> Replaced managed group %s with %s for IDP %s", removeManagedGroup, addManagedGroup, idpId)).andThenLog(log::debug);

                    return Response.noContent().build();
                });

    }

    /**
     * Deletes one group, identified by the name in the path, from the given provider.
     */
    @DELETE()
    @Path("/{idpId}/groups/{managedGroupName}")
    public Response removeGroup(@Context HttpServletRequest request, @PathParam("idpId") String idpId, @PathParam("managedGroupName") String removeManagedGroup){
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {

                    IdpConfiguration previousConf = idpConfManager.getIdentityProviderById(idpId);

                    if(previousConf == null) {
                        SanitizedLogStatement.of(idpId).andThenLog(id -> log.debug("removeGroup -> Could not find IDP configuration for id {}", id));
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                    IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(previousConf);

                    ManagedGroup managedGroup = new ManagedGroup(removeManagedGroup);

                    // Collection.remove reports whether any element matched by equals. A false
                    // result returns 404 before updateIdpConfiguration is called, so nothing is
                    // saved for an unknown name.
                    boolean removed = builder.getManagedGroups().remove(managedGroup);

                    if(!removed) {
                        SanitizedLogStatement.of(String.format("removeGroup -> Could not find managed group %s for IDP %s", removeManagedGroup, idpId)).andThenLog(log::debug);
                        return Response.status(Response.Status.NOT_FOUND).build();
                    }

                    // At this point the group has been removed from the builder, and this call
                    // saves the shortened list.
                    idpConfManager.updateIdpConfiguration(builder.build());

                    SanitizedLogStatement.of(String.format("removeGroup -> Removed managed group %s for IDP %s", removeManagedGroup, idpId)).andThenLog(log::debug);

                    return Response.noContent().build();
                });

    }


}
