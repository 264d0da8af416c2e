package standin.host.sal;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

/** Stand-in host: XSRF tokens, a random token per HTTP session that form posts must send back. */
@Component
public class HostXsrfTokens implements XsrfTokenAccessor, XsrfTokenValidator {
    public static final String PARAMETER = "atl_token";
    private static final String SESSION_TOKEN = "standin.host.xsrfToken";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        final HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        String token = (String) session.getAttribute(SESSION_TOKEN);
        if (token == null && create) {
            final byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            session.setAttribute(SESSION_TOKEN, token);
        }
        return token;
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        final String sent = request.getParameter(PARAMETER);
        final String stored = getXsrfToken(request, null, false);
        return sent != null && stored != null
                && MessageDigest.isEqual(sent.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getXsrfParameterName() {
        return PARAMETER;
    }
}
