package standin.host.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Stand-in host: the request being served on this thread, and the host session's user.
 * The launcher's outermost filter sets it; host services (user manager, HttpContext, login) read it.
 */
public final class HostRequestContext {
    /** Session attribute holding the name of the user logged into the host. */
    public static final String SESSION_USER = "standin.host.user";

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static void set(HttpServletRequest request, HttpServletResponse response) {
        REQUEST.set(request);
        RESPONSE.set(response);
    }

    public static void clear() {
        REQUEST.remove();
        RESPONSE.remove();
    }

    public static HttpServletRequest request() {
        return REQUEST.get();
    }

    public static HttpServletResponse response() {
        return RESPONSE.get();
    }

    /** The host user of the given request's session, or null. */
    public static String userOf(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(SESSION_USER);
    }

    /** Logs the user into the host session of the request (null logs out). */
    public static void login(HttpServletRequest request, String username) {
        if (username == null) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.removeAttribute(SESSION_USER);
            }
        } else {
            request.getSession(true).setAttribute(SESSION_USER, username);
        }
    }

    private HostRequestContext() {
    }
}
