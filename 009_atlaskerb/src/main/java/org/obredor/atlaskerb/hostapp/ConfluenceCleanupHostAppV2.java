/*
 * Binds the Confluence host app to the V2 cleanup result type. The constructor forwards every
 * dependency unchanged. The setter injects the bean qualified "inactiveUserCleanerV2", and the
 * getter returns it typed for V2 results.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Concrete and public, unlike its package-private generic parent, and fixes U to
 * UserCleanupResultV2.
 */
@ConfluenceComponent
public class ConfluenceCleanupHostAppV2 extends ConfluenceCleanupHostApp<UserCleanupResultV2> {


    public ConfluenceCleanupHostAppV2(
            @ComponentImport TransactionTemplate transactionTemplate,
            ApplicationProperties applicationProperties,
            @ComponentImport AuthenticationListener authenticationListener,
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport AuthenticationController authenticationController,
            @ComponentImport CrowdDirectoryService crowdDirectoryService,
            @ComponentImport CrowdService crowdService,
            KerbConfManager kerbConfManager,
            JsonWrapper jsonWrapper,
            @ComponentImport AccessModeService accessModeService) {
        // All reflective and ComponentLocator lookups happen in the parent constructor.
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager, jsonWrapper, accessModeService);
    }

    /**
     * Overrides the parent's V1-qualified setter, so this component receives the V2 cleaner.
     */
    @Override
    @Autowired
    public void setInactiveUserCleaner(@Qualifier("inactiveUserCleanerV2") InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner) {
        super.setInactiveUserCleaner(inactiveUserCleaner);
    }

    @Override
    public InactiveUserCleaner<UserCleanupResultV2> getInactiveUserCleaner() {
        return super.getInactiveUserCleaner();
    }
}
