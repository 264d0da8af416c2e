package com.atlassian.confluence.api.service.accessmode;

/** Stand-in for the wiki's access mode (read-only mode) service. */
public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();
}
