/*
 * Makes the same show-or-hide decision for Kerberos clone URLs as the plain web condition, but in
 * the URL-reading form used for web resources. The "priority" parameter from init picks whether
 * this copy belongs to the default or the non-default URL.
 */
package org.obredor.atlaskerb.bitbucket;

import jakarta.inject.Inject;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;

public class KerberosCloneUrlReadingCondition extends UrlReadingConditionWrapper {

    private final KerbConfManager kerbConfManager;
    private String priority;

    @Inject
    public KerberosCloneUrlReadingCondition(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }


    public void init(Map<String, String> params) {
        this.priority = params.get("priority");
    }

    /**
     * Adds nothing to the resource URL, so the decision rests only on the priority and the current
     * settings.
     */
    public void addToUrlInternal(final UrlBuilderWrapperAPI urlBuilderWrapperAPI) {
    }

    /**
     * For example, with Kerberos URLs enabled and set as default, "high" returns true and "low"
     * returns false.
     */
    public boolean shouldDisplayInternal(final QueryParamWrapperAPI parameters) {
        if (!kerbConfManager.isBitbucketKerberosScmUrlsEnabled()) return false;

        if (priority == null) return true;

        boolean isDefault = kerbConfManager.isBitbucketKerberosScmUrlsDefault();
        if (isDefault) {
            return "high".equals(priority);
        } else {
            return "low".equals(priority);
        }
    }
}
