package standin.host.sal;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Cookie;

import org.springframework.stereotype.Component;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

/**
 * Stand-in host: XSRF tokens. Like the host, a browser's token is a random value in the cookie atlassian.xsrf.token,
 * which the host gives every browser that lacks one (so it outlives the HTTP session); form posts must send it back.
 */
@Component
public class HostXsrfTokens implements XsrfTokenAccessor, XsrfTokenValidator {
    public static final String PARAMETER = "atl_token";
    public static final String COOKIE = "atlassian.xsrf.token";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        String token = (String) request.getAttribute(COOKIE);
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            if (token == null && COOKIE.equals(cookie.getName())) {
                token = cookie.getValue();
            }
        }
        if (token == null && create) {
            final byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            request.setAttribute(COOKIE, token);
            if (response != null) {
                final Cookie cookie = new Cookie(COOKIE, token);
                cookie.setPath("/");
                response.addCookie(cookie);
            }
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
