/*
 * Decides whether the user-facing API token resource is shown. It answers true only when API
 * tokens are enabled in the configuration and the user permission setting is anything other than
 * NO_USERS. It ignores init parameters and adds nothing to URLs, so the decision depends only on
 * the current configuration.
 */
package org.obredor.atlaskerb.apitokens;

import jakarta.inject.Inject;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;

public class ApiTokenUserUrlReadingCondition extends UrlReadingConditionWrapper {
    KerbConfManager kerbConfManager;
    @Inject
    public ApiTokenUserUrlReadingCondition(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket){
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
    }

    @Override
    public void init(Map<String, String> map) {}

    @Override
    public void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper) {}

    @Override
    public boolean shouldDisplayInternal(QueryParamWrapperAPI parameters) {
        return kerbConfManager.isApiTokensEnabled() &&
                kerbConfManager.getApiTokenUserPermission() != ApiTokenUtil.TokenUserPermission.NO_USERS;
    }
}
