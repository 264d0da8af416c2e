/*
 * Answers a GET with the plain text "true" or "false", telling the client whether both Kerberos
 * SCM URL forms should be shown for Bitbucket.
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

import org.obredor.atlaskerb.KerbConfManager;

@Path("get-bitbucket-show-both-urls")
@PublicApi
public class GetBitbucketShowBothUrls {

    private final KerbConfManager kerbConfManager;

    @Inject
    public GetBitbucketShowBothUrls(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response doGet(@Context HttpServletRequest request) {
        // True when no URL type is configured (null) or the type is one of the three
        // both-variants; any other value, including an empty string, yields false. Each comparison
        // reads the setting again.
        boolean showBothUrls = kerbConfManager.getBitbucketKerberosScmUrlTypes() == null ||
                "bothWithColonAtDefault".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes()) ||
                "bothWithNoColonAtDefault".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes()) ||
                "bothWithUsernameAtDefault".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes());
        return Response.ok(showBothUrls + "").build();
    }
}
