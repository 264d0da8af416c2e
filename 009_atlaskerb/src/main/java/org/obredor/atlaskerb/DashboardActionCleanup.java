/*
 * Admin-only servlet whose GET handler answers by redirecting to the premium inactive-user cleanup
 * page, opened at its dashboard view. The application properties are taken from the shared
 * dependency bucket when the servlet is built.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.IOException;

public class DashboardActionCleanup extends RequireAdminServletCleanup {

    private final ApplicationProperties applicationProperties;

    @Inject
    public DashboardActionCleanup(RequireAdminServletDependencyBucketCleanup dependencyBucket) {
        super(dependencyBucket);
        applicationProperties = dependencyBucket.getApplicationProperties();
    }


    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // The path is relative, so the browser resolves it against the URL of the current request.
        resp.sendRedirect("userCleanupPremium/inactiveUserCleanupPremium#/dashboard");
    }

}
