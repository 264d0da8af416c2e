package standin.host.sal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import standin.host.Settings;

/**
 * Stand-in host: web sudo. A web sudo session is the time of its start kept in the HTTP session;
 * it lasts {@link #LENGTH} (system property host.webSudoMinutes) from its start. The host's
 * re-authentication page is at {@link #authenticatePath()} and takes the destination parameter.
 */
@Component
public class HostWebSudoManager implements WebSudoManager {
    /** Session attribute: when the web sudo session started (epoch millis). */
    public static final String SESSION_STARTED = "standin.host.websudo.started";
    /** Request parameter of the re-authentication page: where to go afterwards. */
    public static final String DESTINATION = "webSudoDestination";
    public static final Duration LENGTH = Duration.ofMinutes(Long.getLong("host.webSudoMinutes", 10));

    /** The path of the host's re-authentication page on the current platform. */
    public static String authenticatePath() {
        return switch (Settings.platformId()) {
            case "conf" -> "/authenticate.action";
            case "bamboo" -> "/admin/webSudoRequired.action";
            case "bitbucket" -> "/websudo";
            default -> "/secure/admin/WebSudoAuthenticate!default.jspa";
        };
    }

    @Override
    public boolean canExecuteRequest(HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        final Object started = session == null ? null : session.getAttribute(SESSION_STARTED);
        return started instanceof Long && System.currentTimeMillis() - (Long) started < LENGTH.toMillis();
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String destination = request.getRequestURI().substring(request.getContextPath().length());
        if (request.getQueryString() != null) {
            destination += "?" + request.getQueryString();
        }
        try {
            response.sendRedirect(request.getContextPath() + authenticatePath() + "?" + DESTINATION + "="
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (!canExecuteRequest(request)) {
            throw new WebSudoSessionException("This request needs a web sudo session");
        }
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(SESSION_STARTED, System.currentTimeMillis());
    }
}
