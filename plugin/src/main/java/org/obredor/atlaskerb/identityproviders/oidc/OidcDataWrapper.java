/*
 * Carries the library's OIDC data together with the IdP id, the target URL and the test flag from
 * the start of a login. It is the value OidcDataCache stores under the state value. All fields are
 * final and set once in a constructor.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;

import java.io.Serializable;

/**
 * Serializable holder for the OIDC login state, so it can be stored in a replicated cache.
 */
public class OidcDataWrapper implements Serializable {
    private static final long serialVersionUID = -199909019214026108L;

    private final OidcData oidcData;
    private final String idpId;
    private final String targetUrl;
    private final boolean isTest;

    /**
     * Leaves every reference null and isTest false.
     */
    private OidcDataWrapper() {
        this.oidcData = null;
        this.idpId = null;
        this.targetUrl = null;
        this.isTest = false;
    }

    public OidcDataWrapper(OidcData oidcData, String idpId, String targetUrl, boolean isTest) {
        this.oidcData = oidcData;
        this.idpId = idpId;
        this.targetUrl = targetUrl;
        this.isTest = isTest;
    }

    public OidcData getOidcData() {
        return oidcData;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isTest() {
        return isTest;
    }
}
