/*
 * Exposes a GET endpoint that returns the configured Bitbucket Kerberos SCM URL type, serialized
 * by the injected JsonWrapper and sent as plain text. The value is read from KerbConfManager on
 * every call, and a serialization failure is logged and answered with 400 rather than 500.
 */
package org.obredor.atlaskerb.rest.resource.internal.gitcontrol;

import com.atlassian.annotations.PublicApi;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import obredor.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("get-bitbucket-kerberos-scm-types")
@PublicApi
public class GetBitbucketKerberosScmTypes {
    private final Logger log = LoggerFactory.getLogger(GetBitbucketKerberosScmTypes.class);
    private final KerbConfManager kerbConfManager;
    private final JsonWrapper jsonWrapper;

    @Inject
    public GetBitbucketKerberosScmTypes(KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
    }
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response doGet(@Context HttpServletRequest request) {
        try {
            return Response.ok(jsonWrapper.buildJsonString(kerbConfManager.getBitbucketKerberosScmUrlTypes())).build();
        } catch (JsonProcessingException e) {
            log.error("KSSO: something went wrong processing json object ", e);
            // A failed serialization yields a 400 with no body; the exception detail goes only to
            // the log, never to the caller.
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
}
