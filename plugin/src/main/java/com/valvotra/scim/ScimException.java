package com.valvotra.scim;

/**
 * A SCIM error answer: HTTP status, optional scimType and a detail message.
 */
public class ScimException extends RuntimeException {
    private final int status;
    private final String scimType;

    public ScimException(int status, String scimType, String detail) {
        super(detail);
        this.status = status;
        this.scimType = scimType;
    }

    public int getStatus() {
        return status;
    }

    public String getScimType() {
        return scimType;
    }
}
