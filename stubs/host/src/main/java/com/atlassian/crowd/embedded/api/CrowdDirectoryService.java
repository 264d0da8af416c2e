package com.atlassian.crowd.embedded.api;

import java.util.List;

/** Stand-in for the host's embedded directory API: CrowdDirectoryService. */
public interface CrowdDirectoryService {
    Directory addDirectory(Directory directory);

    List<Directory> findAllDirectories();

    Directory findDirectoryById(long directoryId);

    Directory updateDirectory(Directory directory);

    void setDirectoryPosition(long directoryId, int position);

    boolean synchroniseDirectory(long directoryId);

    DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId);
}
