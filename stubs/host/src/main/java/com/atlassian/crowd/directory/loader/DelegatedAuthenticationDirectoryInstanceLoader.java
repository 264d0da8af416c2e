package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;

/** Stand-in for the host's directory API: DelegatedAuthenticationDirectoryInstanceLoader. */
public interface DelegatedAuthenticationDirectoryInstanceLoader {
    RemoteDirectory getDirectory(Directory directory) throws OperationFailedException;
}
