package standin.host.seraph;

import com.atlassian.seraph.service.rememberme.RememberMeService;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in host: "remember my login" cookies. Each cookie carries a random token that maps to a user
 * name for two weeks; the tokens live in memory (shared by all instances), so a restart forgets them.
 */
@org.springframework.stereotype.Component
public class HostRememberMeService implements RememberMeService {
    public static final String COOKIE_NAME = "seraph.rememberme.cookie";
    private static final int MAX_AGE_SECONDS = 14 * 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();

    private record Token(String username, long expiresAt) {
    }

    @Override
    public String getRememberMeCookieAuthenticatedUsername(HttpServletRequest request, HttpServletResponse response) {
        String value = cookieValue(request);
        Token token = value == null ? null : TOKENS.get(value);
        if (token == null) {
            return null;
        }
        if (token.expiresAt() < System.currentTimeMillis()) {
            TOKENS.remove(value);
            return null;
        }
        return token.username();
    }

    @Override
    public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        TOKENS.put(value, new Token(username, System.currentTimeMillis() + MAX_AGE_SECONDS * 1000L));
        response.addCookie(cookie(request, value, MAX_AGE_SECONDS));
    }

    @Override
    public void removeRememberMeCookie(HttpServletRequest request, HttpServletResponse response) {
        String value = cookieValue(request);
        if (value != null) {
            TOKENS.remove(value);
            if (response != null) {
                response.addCookie(cookie(request, "", 0));
            }
        }
    }

    /** Forgets every user's tokens. */
    public void removeAll() {
        TOKENS.clear();
    }

    private static String cookieValue(HttpServletRequest request) {
        if (request == null || request.getCookies() == null) {
            return null;
        }
        for (Cookie c : request.getCookies()) {
            if (COOKIE_NAME.equals(c.getName())) {
                return c.getValue();
            }
        }
        return null;
    }

    private static Cookie cookie(HttpServletRequest request, String value, int maxAge) {
        Cookie c = new Cookie(COOKIE_NAME, value);
        String path = request.getContextPath();
        c.setPath(path == null || path.isEmpty() ? "/" : path);
        c.setMaxAge(maxAge);
        c.setHttpOnly(true);
        c.setSecure(request.isSecure());
        return c;
    }
}
