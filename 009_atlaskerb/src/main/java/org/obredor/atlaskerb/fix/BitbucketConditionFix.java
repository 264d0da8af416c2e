package org.obredor.atlaskerb.fix;

import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import jakarta.inject.Inject;

// Only pulls in a Bitbucket service import; the constructor does nothing with it.

@BitbucketComponent
public class BitbucketConditionFix {

    /**
     * The argument is not stored; dropping the parameter would also drop the service import.
     */
    @Inject
    public BitbucketConditionFix(@BitbucketImport PermissionService permissionService) {
    }
}
