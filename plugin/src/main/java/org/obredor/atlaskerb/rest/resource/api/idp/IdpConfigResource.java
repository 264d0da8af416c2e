/*
 * Serves a read-only REST resource under the idp path that returns the id and name of each
 * configured identity provider as JSON. The handler reads the collection from IdpConfManager, maps
 * each entry to an IdpInfoDto and serializes the list with JsonWrapper. The work runs inside the
 * callback passed to ResponseUtils.sysadminOnly(...).wrap, which also receives the request facade
 * and the user and web-sudo managers. The class carries SAL's WebSudoRequired annotation.
 */
package org.obredor.atlaskerb.rest.resource.api.idp;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.rest.resource.api.idp.model.IdpInfoDto;
import org.obredor.atlaskerb.rest.util.ResponseUtils;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A REST API endpoint class for getting information about {@link IdpConfiguration}.
 */
@WebSudoRequired
@Path("idp")
public class IdpConfigResource {
    private final Logger log = LoggerFactory.getLogger(IdpConfigResource.class);
    private final IdpConfManager idpConfManager;
    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final JsonWrapper jsonWrapper;

    /**
     * The two SAL managers are imported from the host application through ComponentImport;
     * IdpConfManager and JsonWrapper are injected without it.
     */
    @Inject
    public IdpConfigResource(IdpConfManager idpConfManager, @ComponentImport UserManager userManager,
                             @ComponentImport WebSudoManager webSudoManager, JsonWrapper jsonWrapper) {
        this.idpConfManager = idpConfManager;
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.jsonWrapper = jsonWrapper;
    }

    @GET
    @Path("/ids")
    @Produces("application/json")
    public Response getAllIdpIds(@Context HttpServletRequest request) {

        // HttpServletRequestFacade.of adapts the container request for ResponseUtils. The
        // callback's return value becomes the endpoint's response, and the user profile it
        // receives is not used.
        return ResponseUtils.sysadminOnly(HttpServletRequestFacade.of(request), userManager, webSudoManager)
                .wrap(userProfile -> {

                    Collection<IdpConfiguration> identityProviders = idpConfManager.getIdentityProviders();

                    // Only id and name are copied into each DTO, so no other configuration field
                    // reaches the response.
                    List<IdpInfoDto> idpIds = identityProviders.stream()
                            .map(idpConfiguration -> new IdpInfoDto(
                                    idpConfiguration.getId(), idpConfiguration.getName()
                            )).collect(Collectors.toList());

                    log.debug("getAllIdpIds -> Found {} idp ids", idpIds.size());

                    try {
                        return Response.ok(jsonWrapper.buildJsonString(idpIds))
                                .build();
                    } catch (JsonProcessingException e) {
                        // A serialization failure is logged and answered with 400 and no body, not
                        // with a server error.
                        log.error("KSSO: something went wrong processing json object ", e);
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }

                });
    }
}
