/*
 * Holds the V2-typed CleanupHostApp that Spring supplies through the setter and returns it from
 * getInstance. The constructor ignores its context, so getInstance returns null until the setter
 * has run.
 */
package org.obredor.atlaskerb.hostapp;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.v2.jsoncreatorclasses.UserCleanupResultV2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CleanupHostAppFactoryV2 {
    private CleanupHostApp<UserCleanupResultV2> hostApp;

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV2> cleanupHostApp) {
        this.hostApp = cleanupHostApp;
    }


    public CleanupHostAppFactoryV2(ApplicationContext applicationContext) {
    }
    public CleanupHostApp<UserCleanupResultV2> getInstance() {
        return hostApp;
    }

}
