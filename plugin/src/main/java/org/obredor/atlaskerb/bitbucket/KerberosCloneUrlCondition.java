/*
 * Decides whether a Kerberos clone URL web item is shown, using the Bitbucket Kerberos SCM URL
 * settings and an optional "priority" parameter.
 */
package org.obredor.atlaskerb.bitbucket;

import jakarta.inject.Inject;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;

public class KerberosCloneUrlCondition extends ConditionWrapper {
    private final KerbConfManager kerbConfManager;
    private String priority;

    @Inject
    public KerberosCloneUrlCondition(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }


    public void init(Map<String, String> params) {
        this.priority = params.get("priority");
    }

    /**
     * Disabled URLs are always hidden. Without a priority the item is shown. A "high" item shows
     * only when Kerberos URLs are the default, and a "low" item only when they are not, so of a
     * high/low pair exactly one is shown.
     */
    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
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
