/*
 * Declares two methods; the Crowd interface has many more.
 */
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.model.application.Application;

/** Stand-in for the host's application API: ApplicationManager. */
public interface ApplicationManager {
    void addDirectoryMapping(Application application, Directory directory, boolean allowAllToAuthenticate,
                             OperationType... operationTypes) throws DirectoryNotFoundException;

    void removeDirectoryFromApplication(Directory directory, Application application);
}
