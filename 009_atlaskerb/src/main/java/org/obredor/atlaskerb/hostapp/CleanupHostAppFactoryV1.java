/*
 * Holds the V1-typed CleanupHostApp that Spring supplies through the setter and returns it from
 * getInstance. The constructor ignores its context, so getInstance returns null until the setter
 * has run.
 */
package org.obredor.atlaskerb.hostapp;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.v1.jsoncreatorclasses.UserCleanupResultV1;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CleanupHostAppFactoryV1 {
    private CleanupHostApp<UserCleanupResultV1> hostApp;

    @Autowired
    public void setHostApp(CleanupHostApp<UserCleanupResultV1> cleanupHostApp) {
        this.hostApp = cleanupHostApp;
    }

    public CleanupHostAppFactoryV1(ApplicationContext applicationContext) {
    }
    public CleanupHostApp<UserCleanupResultV1> getInstance() {
        return hostApp;
    }

}
