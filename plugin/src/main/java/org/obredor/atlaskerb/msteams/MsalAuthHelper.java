/*
 * Exchanges a Teams user token for a delegated access token through the MSAL on-behalf-of flow
 * against the tenant's login.microsoftonline.com authority. A confidential client is built on each
 * call, so its token cache is restored from and saved to the shared "msgraphtokens" cache. That
 * cache is keyed by the SHA-256 hex digest of the incoming token. A failed acquisition returns
 * null instead of throwing.
 */
package org.obredor.atlaskerb.msteams;

import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.OnBehalfOfParameters;
import com.microsoft.aad.msal4j.UserAssertion;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Collections;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MsalAuthHelper {

    private final static Logger log = LoggerFactory.getLogger(MsalAuthHelper.class);

    final CacheManager cacheManager;

    @Inject
    public MsalAuthHelper(@ComponentImport CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public String getOboToken(
            String scope,
            String tid,
            String authToken,
            String clientId,
            String secret
    ) throws MalformedURLException, NoSuchAlgorithmException {

        String authority = MessageFormat.format("https://login.microsoftonline.com/{0}", tid);

        // A fresh application starts with an empty in-memory token cache, which is why any cached
        // state is loaded into it below.
        ConfidentialClientApplication application = ConfidentialClientApplication.builder(
                clientId,
                ClientCredentialFactory.createFromSecret(secret)).authority(authority).build();

        // Token caches are keyed by a hash of the incoming token
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A null authToken throws here, and the exception propagates to the caller. The hex key is
        // always 64 characters long.
        byte[] hash = digest.digest(authToken.getBytes(StandardCharsets.UTF_8));
        String cacheKey = Hex.encodeHexString(hash);
        String cachedTokens = (String) cacheManager.getCache("msgraphtokens").get(cacheKey);

        if (cachedTokens != null) {
            application.tokenCache().deserialize(cachedTokens);
        }

        IAuthenticationResult auth = null;

        final var parameters = OnBehalfOfParameters.builder(
                Collections.singleton(scope), new UserAssertion(authToken))
                .build();

        try {
            // join blocks until MSAL finishes. A failure surfaces as an unchecked
            // CompletionException and is caught below, and the cache is written only after a
            // success.
            auth = application.acquireToken(parameters).join();
            // The whole serialized cache, including any refreshed tokens, replaces the previous
            // entry for this key.
            cacheManager.getCache("msgraphtokens").put(cacheKey, application.tokenCache().serialize());
            return auth.accessToken();
        } catch (RuntimeException e) {
            log.error("Acquiring token from Entra ID was unsuccessful during Teams login", e);
            return null;
        }
    }
}
