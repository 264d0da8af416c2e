/*
 * Runs one Negotiate authentication round. negotiate reads the Authorization header,
 * Base64-decodes it and checks through KerberosTokenDecoder that it holds a Kerberos token and not
 * NTLM. It then calls accept inside Subject.doAs so the GSS acceptor finds the service keys in
 * that Subject. Each outcome is recorded in result, with the cause in exception, for the caller to
 * read through the getters after negotiate returns.
 */
package org.evletor.serberuhs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;

import org.evletor.serberuhs.exceptions.NtlmTokenException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Accepts one SPNEGO/Kerberos token from the request's Authorization header with the JDK's GSS-API,
 * as the service whose keys the given Subject holds (a JAAS Krb5LoginModule login from a keytab).
 * The result, the client principal and any failure stay on this object; the caller writes the
 * response (the returned server token goes into "WWW-Authenticate: Negotiate ...").
 */
public class SpNego {

    /**
     * The client sent a bare NTLM token ("NTLMSSP") instead of a SPNEGO or Kerberos token.
     */
    public static class DirectNtlmTokenException extends Exception {
        public DirectNtlmTokenException(String message) {
            super(message);
        }
    }

    /**
     * All four stay null until negotiate sets them; result is set on every return path.
     */
    private SpNegoResult result;
    private String authorizedPrincipal;
    private Throwable exception;
    private byte[] kerberosToken;

    public byte[] negotiate(Subject subject, HttpServletRequest request, HttpServletResponse response) {
        String atz = request.getHeader("Authorization");
        if (atz == null || !atz.startsWith("Negotiate ")) {
            // A Basic header gets its own result; a missing header or any other scheme gives
            // WRONG_TOKEN_NOT_NEGOTIATE.
            result = atz != null && atz.startsWith("Basic ") ? SpNegoResult.WRONG_TOKEN_BASIC : SpNegoResult.WRONG_TOKEN_NOT_NEGOTIATE;
            return null;
        }
        final byte[] token;
        try {
            // The MIME decoder ignores characters outside the Base64 alphabet, so line breaks in
            // the header value do not fail decoding.
            token = Base64.getMimeDecoder().decode(atz.substring("Negotiate ".length()).trim());
            kerberosToken = KerberosTokenDecoder.parseKerberosTokenFromSpnego(token);
        } catch (NtlmTokenException | DirectNtlmTokenException e) {
            exception = e;
            result = SpNegoResult.WRONG_TOKEN_NTLM;
            return null;
        } catch (Exception e) {
            exception = e;
            result = SpNegoResult.FAILED_PARSING_TOKEN;
            return null;
        }
        if (subject == null) {
            exception = new IllegalStateException("No service credentials (keytab login) available");
            result = SpNegoResult.AUTHORIZATION_FAILED;
            return null;
        }
        try {
            // The parse only decides whether to go on; accept gets the full decoded token, which
            // the SPNEGO or Kerberos acceptor unwraps itself.
            return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> accept(token));
        } catch (PrivilegedActionException e) {
            // The wrapped GSSException is kept rather than the PrivilegedActionException around
            // it.
            exception = e.getException();
        } catch (RuntimeException e) {
            exception = e;
        }
        result = SpNegoResult.AUTHORIZATION_FAILED;
        return null;
    }

    private byte[] accept(byte[] token) throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        // Offering both mechanisms lets one credential accept a SPNEGO NegTokenInit or a bare
        // Kerberos token; the null name leaves the acceptor principal to the keys in the Subject.
        Oid[] mechs = {new Oid(KerberosTokenDecoder.SPNEGO_OID), new Oid(KerberosTokenDecoder.KRB5_OID)};
        GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, mechs, GSSCredential.ACCEPT_ONLY);
        GSSContext context = manager.createContext(credential);
        try {
            byte[] serverToken = context.acceptSecContext(token, 0, token.length);
            // Only one round trip is supported: a context that still needs another token counts as
            // failed.
            if (!context.isEstablished()) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Security context not established after one token");
            }
            authorizedPrincipal = context.getSrcName().toString();
            result = SpNegoResult.AUTHORIZED;
            return serverToken;
        } finally {
            context.dispose();
            credential.dispose();
        }
    }

    public SpNegoResult getResult() {
        return result;
    }

    public String getAuthorizedPrincipal() {
        return authorizedPrincipal;
    }

    public Throwable getException() {
        return exception;
    }

    public byte[] getKerberosToken() {
        return kerberosToken;
    }
}
