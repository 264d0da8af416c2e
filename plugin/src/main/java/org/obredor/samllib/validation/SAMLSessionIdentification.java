package org.obredor.samllib.validation;

/**
 * Which identity provider session a local login came from: the NameID (and its format) and the
 * SessionIndex of the assertion. Logout messages are matched against it.
 */
public class SAMLSessionIdentification {

    /**
     * How closely an identity-provider-initiated LogoutRequest must match the session it ends.
     */
    public enum ValidationPolicy {
        /** NameID and, when both sides have one, SessionIndex must match. */
        NAME_ID_AND_SESSION_INDEX,
        /** Only the NameID must match. */
        NAME_ID,
        /** Any signed LogoutRequest from the identity provider ends the current session. */
        NONE;

        public static ValidationPolicy getDefault() {
            return NAME_ID_AND_SESSION_INDEX;
        }
    }

    private final String idpId;
    private final String nameId;
    private final String nameIdFormat;
    private final String sessionIndex;

    public SAMLSessionIdentification(String idpId, String nameId, String nameIdFormat, String sessionIndex) {
        this.idpId = idpId;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.sessionIndex = sessionIndex;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    @Override
    public String toString() {
        return "SAMLSessionIdentification{idpId=" + idpId + ", nameId=" + nameId + ", nameIdFormat=" + nameIdFormat
                + ", sessionIndex=" + sessionIndex + "}";
    }
}
