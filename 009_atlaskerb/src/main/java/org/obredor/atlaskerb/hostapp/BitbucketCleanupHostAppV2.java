/*
 * Bitbucket host adapter typed for V2 cleanup results; everything else it inherits unchanged from
 * BitbucketCleanupHostApp. The only addition is setter injection of the inactive-user cleaner,
 * which pins the bean qualified "inactiveUserCleanerV2" so that the V2 result type gets the
 * matching cleaner.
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
import org.obredor.atlaskerb.usercleanup.InactiveUserCleaner;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@BitbucketComponent
public class BitbucketCleanupHostAppV2 extends BitbucketCleanupHostApp<UserCleanupResultV2> {
    public BitbucketCleanupHostAppV2(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, kerbConfManager, jsonWrapper);
    }

    /**
     * The qualifier picks one cleaner by name, so Spring does not have to choose between cleaners
     * for the other result types. The instance is then stored through the superclass setter.
     */
    @Override
    @Autowired
    public void setInactiveUserCleaner(@Qualifier("inactiveUserCleanerV2") InactiveUserCleaner<UserCleanupResultV2> inactiveUserCleaner) {
        super.setInactiveUserCleaner(inactiveUserCleaner);
    }
}
