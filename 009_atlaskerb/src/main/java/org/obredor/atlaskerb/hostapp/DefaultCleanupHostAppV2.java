/*
 * Abstract base for cleanup host apps fixed to UserCleanupResultV2 results, unlike the V1 base,
 * which stays generic over its result subtype. It forwards all collaborators to
 * DefaultCleanupHostApp and stores the V2 cleaner in the inherited field.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.JsonWrapper;

public abstract class DefaultCleanupHostAppV2 extends DefaultCleanupHostApp<UserCleanupResultV2> {

    /**
     * This is a pure pass-through constructor: the nine collaborators reach the superclass in
     * declaration order and nothing else is initialised.
     */
    public DefaultCleanupHostAppV2(TransactionTemplate transactionTemplate,
                                   ApplicationProperties applicationProperties,
                                   AuthenticationListener authenticationListener,
                                   EventPublisher eventPublisher,
                                   AuthenticationController authenticationController,
                                   CrowdDirectoryService crowdDirectoryService, CrowdService crowdService,
                                   KerbConfManager kerbConfManager, JsonWrapper wrapper ) {
        super(transactionTemplate, applicationProperties, authenticationListener,
                eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager,
                wrapper );
    }

    /**
     * Assigns the inherited inactiveUserCleaner field directly, so each call replaces whatever
     * cleaner was set before, null included.
     */
    @Override
    public void setInactiveUserCleaner(InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner) {
        this.inactiveUserCleaner = inactiveUserCleaner;
    }
}
