package standin.host.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.auth.LoginUriProvider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;
import standin.host.Settings;
import standin.host.web.HostPages;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host: SAL's login pieces. The login URI is the host login page of the platform with the
 * return path; a successful authentication logs the user into a fresh host session.
 */
@Component
public class HostAuthentication implements LoginUriProvider, AuthenticationController, AuthenticationListener {
    private final CrowdService crowdService;

    public HostAuthentication(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        String login = Settings.baseUrl() + HostPages.loginPage();
        if (returnUri == null) {
            return URI.create(login);
        }
        // the login page only returns to a path on this host
        String destination = returnUri.isAbsolute()
                ? (returnUri.getRawPath() == null || returnUri.getRawPath().isEmpty() ? "/" : returnUri.getRawPath())
                        + (returnUri.getRawQuery() == null ? "" : "?" + returnUri.getRawQuery())
                : returnUri.toString();
        return URI.create(login + "?" + HostPages.destinationParameter() + "=" + URLEncoder.encode(destination, StandardCharsets.UTF_8));
    }

    /** An active user of the directories may log in. */
    @Override
    public boolean canLogin(Principal principal, HttpServletRequest request) {
        User user = principal == null ? null : crowdService.getUser(principal.getName());
        return user != null && user.isActive();
    }

    /** Logs the user into a new session, keeping the attributes of the old one. */
    @Override
    public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        HttpSession old = request.getSession(false);
        Map<String, Object> attributes = new HashMap<>();
        if (old != null) {
            for (String name : Collections.list(old.getAttributeNames())) {
                attributes.put(name, old.getAttribute(name));
            }
            old.invalidate();
        }
        HttpSession session = request.getSession(true);
        attributes.forEach(session::setAttribute);
        HostRequestContext.login(request, result.getPrincipal().getName());
    }
}
