/*
 * Builds the Kerberos clone URL for a repository and hands it to a web template under "cloneUrl".
 * The configured URL type picks the user-info part of the URL, the canonical base URL gives the
 * scheme, host and port, and Bitbucket's own fragment builder gives the repository path beneath
 * "/kerberos-scm".
 */
package org.obredor.atlaskerb.bitbucket;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.http.RepositoryUrlFragment;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;

public class KerberosCloneUrlContextProvider implements ContextProvider {

    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final UserManager userManager;

    @Inject
    public KerberosCloneUrlContextProvider(@ComponentImport ApplicationProperties applicationProperties,
                                           KerbConfManager kerbConfManager
            , UserManager userManager) {
        this.applicationProperties = applicationProperties;
        this.kerbConfManager = kerbConfManager;
        this.userManager = userManager;
    }

    /**
     * Takes no module parameters.
     */
    public void init(Map<String, String> map) throws PluginParseException {

    }

    public Map<String, Object> getContextMap(Map<String, Object> map) {
        String userInfo = null;
        // A missing setting and both colon types give user info ":", which yields an empty user
        // name and password before "@".
        if (kerbConfManager.getBitbucketKerberosScmUrlTypes() == null || "bothWithColonAtDefault".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes()) || "onlyShowColonAt".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes())) {
            userInfo = ":";
        } else if (kerbConfManager.getBitbucketKerberosScmUrlTypes() == null || "bothWithUsernameAtDefault".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes()) || "onlyShowUsernameAt".equals(kerbConfManager.getBitbucketKerberosScmUrlTypes())) {
            String username = "username";
            if (userManager != null && userManager.getRemoteUser() != null) {
                username = userManager.getRemoteUser().getUsername();
            }
            userInfo = username;
        }
        try {
            // The base URL is parsed as configured, keeping the case of its path.
            URI baseUri = new URI(applicationProperties.getBaseUrl(UrlMode.CANONICAL));

            // Use BB built-in to construct repository URLs.
            Repository repository = (Repository) map.get("repository");
            // The repository is read from the context under "repository" and cast, so the caller
            // must supply one there.
            String path = RepositoryUrlFragment.fromRepository(repository).toPath(baseUri.getPath() + "/kerberos-scm");

            // Scheme, host and port are taken from baseUri.
            URI cloneUrl = new URI(baseUri.getScheme(), userInfo, baseUri.getHost(),
                    baseUri.getPort(), path + ".git", baseUri.getQuery(), baseUri.getFragment());
            return Collections.singletonMap("cloneUrl", cloneUrl.toString());
        } catch (URISyntaxException e) {
            // A base URL that cannot be parsed is rethrown unchecked, so no URL is rendered.
            throw new RuntimeException(e);
        }
    }
}
