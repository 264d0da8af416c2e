package standin.host.product;

import com.atlassian.stash.internal.spring.security.AuthenticatedUserState;

import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;

import java.security.Principal;

import org.springframework.stereotype.Component;

import standin.host.bitbucket.BitbucketServices;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host: the products keep their logged-in user in their own session attribute (the issue tracker,
 * wiki and build server a principal under "seraph_defaultauthenticator_user", the git server its security
 * context under "__bbs.security.ctx"). Setting or removing one logs that user into or out of the host
 * session; the git server also notes the login in its login records. The launcher registers this listener
 * with the servlet context.
 */
@Component
public class ProductSessionLogin implements HttpSessionAttributeListener {
    public static final String SERAPH_USER = "seraph_defaultauthenticator_user";
    public static final String GIT_SERVER_SECURITY_CONTEXT = "__bbs.security.ctx";

    private final BitbucketServices bitbucketServices;
    private final ProductLogins productLogins;

    public ProductSessionLogin(BitbucketServices bitbucketServices, ProductLogins productLogins) {
        this.bitbucketServices = bitbucketServices;
        this.productLogins = productLogins;
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        update(event);
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        update(event);
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        if (SERAPH_USER.equals(event.getName()) || GIT_SERVER_SECURITY_CONTEXT.equals(event.getName())) {
            event.getSession().removeAttribute(HostRequestContext.SESSION_USER);
        }
    }

    private void update(HttpSessionBindingEvent event) {
        final Object value = event.getSession().getAttribute(event.getName());
        String username = null;
        if (SERAPH_USER.equals(event.getName()) && value instanceof Principal principal) {
            username = principal.getName();
        } else if (GIT_SERVER_SECURITY_CONTEXT.equals(event.getName()) && value instanceof AuthenticatedUserState state) {
            username = bitbucketServices.nameOf(state.getUserId());
            // the git server notes each authentication of a user in its login records
            productLogins.loginSucceeded(username);
        }
        if (username != null && !username.equals(event.getSession().getAttribute(HostRequestContext.SESSION_USER))) {
            event.getSession().setAttribute(HostRequestContext.SESSION_USER, username);
        }
    }
}
