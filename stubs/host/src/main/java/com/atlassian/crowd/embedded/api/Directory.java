package com.atlassian.crowd.embedded.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/** Stand-in for the host's embedded directory API: Directory. */
public interface Directory extends Attributes {
    Long getId();

    String getName();

    boolean isActive();

    String getEncryptionType();

    Map<String, String> getAttributes();

    Set<OperationType> getAllowedOperations();

    String getDescription();

    DirectoryType getType();

    String getImplementationClass();

    Date getCreatedDate();

    Date getUpdatedDate();
}
