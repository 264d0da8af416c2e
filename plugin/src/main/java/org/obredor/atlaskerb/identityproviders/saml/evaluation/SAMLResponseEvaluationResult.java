/*
 * Adds a SAML response validation outcome to the shared federated evaluation result and lets it
 * decide the evaluation code first. getCode checks SAML validation findings, then whether the
 * configured username attribute was found, and only then defers to the base class's code.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.samllib.validation.SamlResponseValidationResult;

public class SAMLResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {

    /**
     * Any entry in its results list is treated as a failed validation by getCode.
     */
    private final SamlResponseValidationResult samlResult;

    public SAMLResponseEvaluationResult(SamlIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos, SamlResponseValidationResult samlResult, List<Pair<UsernameAttribute, String>> usernameAttributePriority, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping){
        super(idpConfiguration, attributeInfos, usernameAttributePriority, nameAttributeMapping);
        this.samlResult = samlResult;
    }

    @Override
    public ResponseEvaluationCode getCode() {
        // The order of checks matters: a response with validation findings reports
        // FAILED_SAML_VALIDATION even when the username attribute is present. The base class's
        // code is consulted only after both SAML checks pass.
        if (!samlResult.getResults().isEmpty()){
            return ResponseEvaluationCode.FAILED_SAML_VALIDATION;
        }
        if (!this.isConfiguredUsernameAttributeFound()){
            return ResponseEvaluationCode.MISSING_USERNAME_ATTRIBUTE;
        }
        return super.getCode();
    }
}
