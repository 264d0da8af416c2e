/*
 * Web condition that shows its item only while API tokens are enabled and the user permission
 * setting is anything other than NO_USERS. Both values are read from KerbConfManager on each
 * check.
 */
package org.obredor.atlaskerb.apitokens;

import jakarta.inject.Inject;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;

public class ApiTokenUserCondition extends ConditionWrapper {
    KerbConfManager kerbConfManager;

    @Inject
    public ApiTokenUserCondition(RequireAdminServletDependencyBucket bucket) {
        kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        return kerbConfManager.isApiTokensEnabled() &&
                kerbConfManager.getApiTokenUserPermission() != ApiTokenUtil.TokenUserPermission.NO_USERS;
    }
}
