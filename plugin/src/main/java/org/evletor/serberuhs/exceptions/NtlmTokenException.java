package org.evletor.serberuhs.exceptions;

/**
 * The SPNEGO token offers NTLM as its mechanism instead of Kerberos.
 */
public class NtlmTokenException extends Exception {
    public NtlmTokenException(String message) {
        super(message);
    }
}
