package standin.host.product;

import com.atlassian.bamboo.user.authentication.BambooAuthenticator;
import com.atlassian.confluence.user.ConfluenceAuthenticator;
import com.atlassian.jira.security.login.JiraSeraphAuthenticator;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import standin.host.Settings;

/** Stand-in host: the session authenticator of the platform (the products name their own subclass). */
public final class ProductAuthenticators {
    public static Authenticator create(RememberMeService rememberMeService) {
        // Seraph names its authenticator in seraph-config.xml; here the platform id picks it, with
        // DefaultAuthenticator for any other id.
        return switch (Settings.platformId()) {
            case "jira" -> new JiraSeraphAuthenticator(rememberMeService);
            case "conf" -> new ConfluenceAuthenticator(rememberMeService);
            case "bamboo" -> new BambooAuthenticator(rememberMeService);
            default -> new DefaultAuthenticator(rememberMeService);
        };
    }

    private ProductAuthenticators() {
    }
}
