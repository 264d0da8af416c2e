/*
 * Shows a web item only when the Bitbucket SCM URL setting is on. This is a separate flag from the
 * Kerberos SCM URL flag used by the priority conditions.
 */
package org.obredor.atlaskerb.bitbucket;

import jakarta.inject.Inject;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.wrapper.web.ConditionWrapper;

public class KerberosScmCloneUrlCondition extends ConditionWrapper {
    private final KerbConfManager kerbConfManager;

    @Inject
    public KerberosScmCloneUrlCondition(KerbConfManager kerbConfManager) {
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * No parameters are read.
     */
    public void init(Map<String, String> params) {
    }

    public boolean shouldDisplayInternal(Map<String, Object> parameters) {
        return kerbConfManager.isBitbucketScmUrlsEnabled();
    }

}
