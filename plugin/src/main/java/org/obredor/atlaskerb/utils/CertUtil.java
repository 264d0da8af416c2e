/*
 * Parses an RSA private key from PEM text and derives the matching public key to form a key pair.
 * parsePkcs8eFromPem removes the armour lines, joins the base64 body and decodes it as a PKCS#8
 * key. parseRsaKeyPairFromPem reuses that result and rebuilds the public key from the private
 * key's modulus and public exponent. Both methods report failures as a failed vavr Try instead of
 * throwing.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.CharSeq;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;

public class CertUtil {

    public static Try<PrivateKey> parsePkcs8eFromPem(String pem) {
        final String linebreak = "[\\n\\r]+";

        // A null pem gives an empty Option, which toTry turns into a failed Try. Every line up to
        // and including the BEGIN marker is dropped, and so is every line from the END marker on.
        // The remaining lines are joined with no separators before base64 decoding.
        return Option.of(pem)
            .map(CharSeq::of)
            .map(cs -> cs.split(linebreak)
                .dropUntil(l -> l.matches("-----BEGIN( RSA)? PRIVATE KEY-----"))
                .drop(1)
                .dropRightUntil(l -> l.matches("-----END( RSA)? PRIVATE KEY-----"))
                .dropRight(1)
                .fold(CharSeq.empty(), CharSeq::appendAll)
            )
            .map(Function.identity())
            .map(CharSeq::mkString)
            .toTry()
            .mapTry(Base64::decodeBase64)
            .mapTry(keyBytes -> KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(keyBytes))
            );
    }

    public static Try<KeyPair> parseRsaKeyPairFromPem(String pem) {
        // RSA private key in pkcs#8 format
        final Try<PrivateKey> maybePrivateKey = parsePkcs8eFromPem(pem);

        // The cast fails the Try when the key is not an RSA CRT key, because only that form
        // exposes the public exponent needed to rebuild the public key.
        final Try<PublicKey> maybePublicKey = maybePrivateKey
            .mapTry(privateKey -> (RSAPrivateCrtKey) privateKey)
            .mapTry(rsaPrivateKey -> {
                return new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent());
            })
            .mapTry(rsaPublicSpec -> KeyFactory.getInstance("RSA")
                .generatePublic(rsaPublicSpec)
            );

        // A failure in parsing the private key also fails the public-key chain with the same
        // cause. get() rethrows that cause inside Try.of, so the pair fails whenever either side
        // failed.
        return Try.of(() -> new KeyPair(maybePublicKey.get(), maybePrivateKey.get()));
    }

}
