/*
 * Holds the outcome of evaluating an OIDC identity provider response, adding an error message and
 * an explicit code to the shared federated-identity result. Success and failure depend only on
 * whether the message is blank. getCode returns the explicit code unless it is UNKNOWN, and in
 * that case it defers to the superclass. The nested Builder starts from an existing result's
 * configuration, attributes, username priority and name mapping, with an empty message and UNKNOWN
 * code. Setters override those fields, and build() creates a new result.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class OidcResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {
    /**
     * A blank value (null, empty or whitespace) means success. isFailed and isSuccess are
     * therefore always exact opposites.
     */
    private final String errorMessage;
    /**
     * UNKNOWN works as "not set" and makes getCode use the superclass code.
     */
    private final ResponseEvaluationCode code;

    /**
     * An empty message and UNKNOWN mean this result reports success and takes its code from the
     * superclass.
     */
    public OidcResponseEvaluationResult(OidcIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos, List<Pair<UsernameAttribute, String>> usernameAttributePriority, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        super(idpConfiguration, attributeInfos, usernameAttributePriority, nameAttributeMapping);

        this.errorMessage = "";
        this.code = ResponseEvaluationCode.UNKNOWN;
    }

    /**
     * A null errorMessage still counts as success, because StringUtils.isBlank(null) is true.
     */
    public OidcResponseEvaluationResult(OidcIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos, List<Pair<UsernameAttribute, String>> usernameAttributePriority, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, ResponseEvaluationCode code, String errorMessage) {
        super(idpConfiguration, attributeInfos, usernameAttributePriority, nameAttributeMapping);

        this.code = code;
        this.errorMessage = errorMessage;
    }

    public boolean isFailed() {
        return StringUtils.isNotBlank(errorMessage);
    }

    public boolean isSuccess() {
        return StringUtils.isBlank(errorMessage);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public ResponseEvaluationCode getCode() {
        // Example: a result built with code UNKNOWN returns super.getCode(). A result built with
        // any other code returns that code unchanged.
        if(code == ResponseEvaluationCode.UNKNOWN) {
            return super.getCode();
        }

        return code;
    }

    public static class Builder {
        private OidcIdpConfiguration idpConfiguration;
        private List<AttributeInfo> attributeInfos;
        private List<Pair<UsernameAttribute, String>> usernameAttributePriority;
        private IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;
        private String customUsernameAttributeName;
        private ResponseEvaluationCode code;
        private String errorMessage;

        public OidcResponseEvaluationResult build() {
            return new OidcResponseEvaluationResult(
                    idpConfiguration,
                    attributeInfos,
                    usernameAttributePriority,
                    nameAttributeMapping,
                    code,
                    errorMessage
            );
        }

        /**
         * Private, so builders come only from of(). The empty message and UNKNOWN code mean a
         * builder with nothing set produces a successful result.
         */
        private Builder(OidcIdpConfiguration oidcIdpConfiguration, List<AttributeInfo> attributeInfos, List<Pair<UsernameAttribute, String>> usernameAttributePriority, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
            this.idpConfiguration = oidcIdpConfiguration;
            this.attributeInfos = attributeInfos;
            this.usernameAttributePriority = usernameAttributePriority;
            this.nameAttributeMapping = nameAttributeMapping;
            this.errorMessage = "";
            this.code = ResponseEvaluationCode.UNKNOWN;
        }

        /**
         * The username priority is read from the IdP configuration, not from the result. The given
         * result's message and code are not copied, so building from a failed result gives a
         * success unless setErrorMessage is called.
         */
        public static Builder of(OidcResponseEvaluationResult result) {
            return new Builder(
                    (OidcIdpConfiguration) result.getIdpConfiguration(),
                    result.getAttributeInfos(),
                    result.getIdpConfiguration().getUsernameAttributePriority(),
                    result.getNameAttributeMapping()
            );
        }

        /**
         * Returned as the IdpConfiguration supertype, although only OidcIdpConfiguration can be
         * stored.
         */
        public IdpConfiguration getIdpConfiguration() {
            return idpConfiguration;
        }

        public Builder setIdpConfiguration(OidcIdpConfiguration idpConfiguration) {
            this.idpConfiguration = idpConfiguration;
            return this;
        }

        public List<AttributeInfo> getAttributeInfos() {
            return attributeInfos;
        }

        public List<Pair<UsernameAttribute, String>> getUsernameAttributePriority() {
            return usernameAttributePriority;
        }

        /**
         * Replaces the whole priority list. The order of its pairs is kept as given.
         */
        public Builder setUsernameAttribute(List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
            this.usernameAttributePriority = usernameAttributePriority;
            return this;
        }

        public String getCustomUsernameAttributeName() {
            return customUsernameAttributeName;
        }

        public Builder setNameAttributeMapping(IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
            this.nameAttributeMapping = nameAttributeMapping;
            return this;
        }

        public Builder setCustomUsernameAttributeName(String customUsernameAttributeName) {
            this.customUsernameAttributeName = customUsernameAttributeName;
            return this;
        }

        public ResponseEvaluationCode getCode() {
            return code;
        }

        /**
         * Setting UNKNOWN again makes the built result defer to the superclass code.
         */
        public Builder setCode(ResponseEvaluationCode code) {
            this.code = code;
            return this;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Any non-blank message makes the built result report isFailed() as true. Null or
         * whitespace keeps it a success.
         */
        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }
    }
}
