/*
 * Converts SAML messages to and from their wire forms for the HTTP-Redirect and HTTP-POST
 * bindings. redirectUrl marshals, deflates and Base64-encodes a message into a query string, and
 * signs that exact string with RSA-SHA256 when the credential has a private key. sendPost instead
 * embeds an XML signature and writes a form that submits itself. decode reverses both encodings.
 * checkRedirectSignature rebuilds the signed string from the raw received parameters and tries
 * each given key against it. All methods are static, and the only shared state is the fixed
 * algorithm table.
 */
package org.obredor.samllib;

import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import obredor.shaded.net.shibboleth.utilities.java.support.xml.SerializeSupport;
import obredor.shaded.org.opensaml.core.xml.XMLObject;
import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.common.SignableSAMLObject;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.x509.X509Credential;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import obredor.shaded.org.opensaml.xmlsec.signature.KeyInfo;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureConstants;
import obredor.shaded.org.opensaml.xmlsec.signature.support.Signer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The SAML 2.0 HTTP-Redirect and HTTP-POST bindings: encoding outgoing messages (signed with the
 * service provider's key when it has one), decoding incoming ones and checking the query-string
 * signature of the Redirect binding.
 */
public final class SamlBindings {

    /**
     * Maps the SigAlg URIs accepted on incoming Redirect signatures to JCA algorithm names, and
     * checkRedirectSignature rejects any SigAlg not listed here. Outgoing messages from both
     * bindings always use the RSA-SHA256 entry.
     */
    private static final Map<String, String> SIGNATURE_ALGORITHMS = new HashMap<>();

    static {
        SIGNATURE_ALGORITHMS.put(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256, "SHA256withRSA");
        SIGNATURE_ALGORITHMS.put(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA384, "SHA384withRSA");
        SIGNATURE_ALGORITHMS.put(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA512, "SHA512withRSA");
        SIGNATURE_ALGORITHMS.put(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1, "SHA1withRSA");
    }

    private SamlBindings() {
    }

    /**
     * Signing happens only when a private key is present. A null credential, or one holding only a
     * public key, makes both outgoing bindings send the message unsigned.
     */
    private static boolean canSign(Credential credential) {
        return credential != null && credential.getPrivateKey() != null;
    }

    /**
     * The Redirect binding URL: the message deflated and Base64 encoded, the relay state and, with
     * a signing key, SigAlg and Signature over exactly those query parameters.
     */
    public static String redirectUrl(String destination, String parameter, XMLObject message, String relayState,
                                     Credential signingCredential) {
        try {
            // The message is marshalled to a DOM and serialised to text before compression. No XML
            // signature is added for this binding; the signature goes into the query instead.
            String xml = SerializeSupport.nodeToString(XMLObjectSupport.marshall(message));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Deflater with nowrap true writes raw DEFLATE with no zlib header or checksum, which
            // decode(…, true) expects. The try-with-resources closes the stream so the deflater
            // finishes before the bytes are read below.
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
                deflater.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // The Base64 text is URL-encoded because it can contain '+', '/' and '='.
            StringBuilder query = new StringBuilder(parameter).append('=')
                    .append(encode(Base64.getEncoder().encodeToString(bytes.toByteArray())));
            if (relayState != null) {
                query.append("&RelayState=").append(encode(relayState));
            }
            // The signature covers the exact URL-encoded string built so far: message, then
            // RelayState, then SigAlg. A receiver must rebuild it in that order. The Signature
            // parameter is appended after signing and is not covered by it.
            if (canSign(signingCredential)) {
                query.append("&SigAlg=").append(encode(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256));
                java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
                signer.initSign(signingCredential.getPrivateKey());
                signer.update(query.toString().getBytes(StandardCharsets.UTF_8));
                query.append("&Signature=").append(encode(Base64.getEncoder().encodeToString(signer.sign())));
            }
            // A destination that already has a query gets the parameters joined with '&';
            // otherwise they are joined with '?'.
            return destination + (destination.contains("?") ? "&" : "?") + query;
        } catch (Exception e) {
            // Any marshalling, compression or crypto failure surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Could not encode the SAML message", e);
        }
    }

    /**
     * The POST binding: an HTML form that the browser submits at once, carrying the message
     * (enveloped-signed with a signing key) Base64 encoded.
     */
    public static void sendPost(HttpServletResponseFacade resp, String destination, String parameter,
                                SignableSAMLObject message, String relayState, Credential signingCredential) throws IOException {
        String encoded;
        try {
            // This binding uses an enveloped XML signature inside the message, so the signature
            // must be applied before the message is serialised to text below.
            if (canSign(signingCredential)) {
                sign(message, signingCredential);
            }
            String xml = SerializeSupport.nodeToString(XMLObjectSupport.marshall(message));
            // The XML is Base64-encoded but not deflated here, which matches decode(encoded,
            // false).
            encoded = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Could not encode the SAML message", e);
        }
        resp.setContentType("text/html");
        resp.setCharacterEncoding("UTF-8");
        // no-cache, no-store keeps the page carrying the message out of browser and proxy caches.
        resp.setHeader("Cache-Control", "no-cache, no-store");
        PrintWriter out = resp.getWriter();
        // The onload handler submits the form at once. The noscript button lets a browser without
        // scripting submit it by hand.
        out.println("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">");
        // Destination and relay state are HTML-escaped because they sit inside attribute values.
        // The Base64 value contains only characters that are fine in an attribute.
        out.println("<form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml4(destination) + "\">");
        out.println("<input type=\"hidden\" name=\"" + parameter + "\" value=\"" + encoded + "\"/>");
        if (relayState != null) {
            out.println("<input type=\"hidden\" name=\"RelayState\" value=\"" + StringEscapeUtils.escapeHtml4(relayState) + "\"/>");
        }
        out.println("<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
        // Flushing pushes the buffered form out to the browser.
        out.flush();
    }

    /**
     * Builds a Signature with RSA-SHA256 and exclusive canonicalisation without comments, and
     * attaches it to the message. The message is marshalled before Signer.signObject because
     * signObject works on the DOM that marshalling creates. For an X509Credential the certificate
     * is added to KeyInfo, so the receiver sees which key signed.
     */
    private static void sign(SignableSAMLObject message, Credential credential) throws Exception {
        Signature signature = (Signature) XMLObjectSupport.buildXMLObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        if (credential instanceof X509Credential) {
            KeyInfo keyInfo = (KeyInfo) XMLObjectSupport.buildXMLObject(KeyInfo.DEFAULT_ELEMENT_NAME);
            KeyInfoSupport.addCertificate(keyInfo, ((X509Credential) credential).getEntityCertificate());
            signature.setKeyInfo(keyInfo);
        }
        message.setSignature(signature);
        XMLObjectSupport.marshall(message);
        Signer.signObject(signature);
    }

    /**
     * Reads a received message: Base64, inflated when it came by the Redirect binding (GET).
     */
    public static XMLObject decode(String encoded, boolean deflated) throws Exception {
        // The MIME decoder accepts line breaks inside the Base64 text, and trim drops surrounding
        // whitespace, so wrapped input still decodes.
        byte[] bytes = Base64.getMimeDecoder().decode(encoded.trim());
        InputStream in = new ByteArrayInputStream(bytes);
        // Inflater(true) reads raw DEFLATE without a zlib header, the counterpart of the Deflater
        // in redirectUrl.
        if (deflated) {
            in = new InflaterInputStream(in, new Inflater(true));
        }
        try (InputStream stream = in) {
            // Parsing uses OpenSAML's global parser pool, so OpenSAML must be initialised first.
            // The result is whatever SAML object the XML holds, and callers check its type.
            return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), stream);
        }
    }

    /**
     * Checks the Redirect binding signature of the message in {@code rawQuery} (the query string as
     * received) with the given keys. Null when valid, else why not.
     */
    public static String checkRedirectSignature(String rawQuery, String parameter, List<Credential> credentials) {
        // Values are kept exactly as received, still URL-encoded, because the signature was
        // computed over the encoded text. putIfAbsent keeps the first occurrence of a repeated
        // name. Pairs with no '=' or with an empty name are skipped.
        Map<String, String> raw = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // A missing Signature or SigAlg is reported as unsigned rather than as invalid.
        if (raw.get("Signature") == null || raw.get("SigAlg") == null) {
            return "The message is not signed";
        }
        // SigAlg is URL-decoded only for the table lookup; the signed string below uses its raw
        // form.
        String algorithm = SIGNATURE_ALGORITHMS.get(decodeUrl(raw.get("SigAlg")));
        if (algorithm == null) {
            return "Unsupported signature algorithm " + decodeUrl(raw.get("SigAlg"));
        }
        // Rebuilds the signed string in the fixed order message, RelayState, SigAlg, whatever
        // order the parameters arrived in. Example: the raw query
        // SigAlg=a&SAMLRequest=b&Signature=c gives the signed string SAMLRequest=b&SigAlg=a.
        String signed = parameter + "=" + raw.get(parameter)
                + (raw.containsKey("RelayState") ? "&RelayState=" + raw.get("RelayState") : "")
                + "&SigAlg=" + raw.get("SigAlg");
        // This decode is outside the per-key try, so malformed Base64 in Signature throws
        // IllegalArgumentException out of the method.
        byte[] signature = Base64.getMimeDecoder().decode(decodeUrl(raw.get("Signature")));
        // The first key that verifies ends the check with null. An empty list always returns the
        // failure message.
        for (Credential credential : credentials) {
            PublicKey key = credential.getPublicKey();
            // A key of the wrong type, or any other crypto exception, moves on to the next
            // credential instead of ending the check.
            try {
                java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
                verifier.initVerify(key);
                verifier.update(signed.getBytes(StandardCharsets.UTF_8));
                if (verifier.verify(signature)) {
                    return null;
                }
            } catch (Exception e) {
                // try the next key
            }
        }
        return "The signature does not verify with any of the identity provider's certificates";
    }

    /**
     * Both helpers use UTF-8. URLEncoder writes a space as '+', and URLDecoder turns '+' back into
     * a space.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decodeUrl(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
