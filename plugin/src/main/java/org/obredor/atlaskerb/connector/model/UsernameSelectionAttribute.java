/*
 * Attribute choice that Directory stores and exposes but omits from asJson.
 */
package org.obredor.atlaskerb.connector.model;

public enum UsernameSelectionAttribute {
    USER_PRINCIPAL_NAME,
    SAM_ACCOUNT_NAME,
    MAIL
}
