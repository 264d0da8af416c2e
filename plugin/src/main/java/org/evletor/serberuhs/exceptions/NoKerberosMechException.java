package org.evletor.serberuhs.exceptions;

/**
 * The SPNEGO token carries no Kerberos mechanism token.
 */
public class NoKerberosMechException extends Exception {
    public NoKerberosMechException(String message) {
        super(message);
    }
}
