/*
 * Is the URL-reading counterpart of the SCM URL web condition, giving the same answer from the
 * same Bitbucket SCM URL setting for web resources.
 */
package org.obredor.atlaskerb.bitbucket;

import jakarta.inject.Inject;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;

public class KerberosScmCloneUrlReadingCondition extends UrlReadingConditionWrapper {

    private final KerbConfManager kerbConfManager;

    @Inject
    public KerberosScmCloneUrlReadingCondition(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    public void init(Map<String, String> params) {
    }

    /**
     * No URL parameters are added, so this condition leaves the resource URL unchanged whatever
     * the setting.
     */
    public void addToUrlInternal(final UrlBuilderWrapperAPI urlBuilderWrapperAPI) {
    }

    /**
     * The request's query parameters are ignored; only the current setting counts.
     */
    public boolean shouldDisplayInternal(final QueryParamWrapperAPI parameters) {
        return kerbConfManager.isBitbucketScmUrlsEnabled();
    }
}
