/*
 * Abstract base for cleanup host apps whose result type is any subclass of UserCleanupResultV1. It
 * passes every collaborator unchanged to DefaultCleanupHostApp and only narrows the cleaner setter
 * to that result type.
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
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.JsonWrapper;

public abstract class DefaultCleanupHostAppV1<R extends UserCleanupResultV1> extends DefaultCleanupHostApp<R> {

    /**
     * All nine collaborators reach the superclass in declaration order, and this class keeps no
     * state of its own.
     */
    public DefaultCleanupHostAppV1(TransactionTemplate transactionTemplate,
                                   ApplicationProperties applicationProperties,
                                   AuthenticationListener authenticationListener,
                                   EventPublisher eventPublisher,
                                   AuthenticationController authenticationController,
                                   CrowdDirectoryService crowdDirectoryService, CrowdService crowdService,
                                   KerbConfManager kerbConfManager, JsonWrapper wrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener,
                eventPublisher, authenticationController, crowdDirectoryService, crowdService,
                kerbConfManager, wrapper);
    }

    /**
     * Writes straight into the inherited inactiveUserCleaner field, so only a cleaner typed for
     * this class's result type R can be injected here.
     */
    @Override
    public void setInactiveUserCleaner(InactiveUserCleaner<R> inactiveUserCleaner) {
        this.inactiveUserCleaner = inactiveUserCleaner;
    }
}
