package org.evletor.serberuhs;

/**
 * Outcome of one {@link SpNego#negotiate} call.
 */
public enum SpNegoResult {
    AUTHORIZED,
    AUTHORIZATION_FAILED,
    WRONG_TOKEN_BASIC,
    WRONG_TOKEN_NTLM,
    WRONG_TOKEN_NOT_NEGOTIATE,
    FAILED_PARSING_TOKEN
}
