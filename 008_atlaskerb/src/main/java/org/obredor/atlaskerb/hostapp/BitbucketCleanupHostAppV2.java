/*
 * Binds the Bitbucket host-app behaviour to the version 2 user-cleanup result type. All logic is
 * inherited from BitbucketCleanupHostApp, and this subclass only fixes the generic parameter and
 * forwards its constructor arguments.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.utils.JsonWrapper;

/**
 * Responsibility: Bitbucket API v2 implementation of CleanupHostApp.
 */
@BitbucketComponent
public class BitbucketCleanupHostAppV2 extends BitbucketCleanupHostApp<UserCleanupResultV2> {
    /**
     * Takes the same nine services as the parent, in the same order, and passes them straight to
     * super, so the parent's reflective setup also runs for this component.
     */
    public BitbucketCleanupHostAppV2(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager, jsonWrapper);
    }
}
