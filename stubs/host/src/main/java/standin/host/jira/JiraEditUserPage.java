package standin.host.jira;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.user.UserTemplate;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import standin.host.user.HostUserManager;
import standin.host.web.HostRequestContext;

/**
 * Stand-in host, issue tracker: the administrator's edit-user page (GET .../EditUser!default.jspa?editName=,
 * POST .../EditUser.jspa with editName, fullname, email), written through the response's writer as the host's is.
 */
public final class JiraEditUserPage extends HttpServlet {
    private final CrowdService crowdService;

    public JiraEditUserPage(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String admin = HostRequestContext.userOf(req);
        final User user = crowdService.getUser(req.getParameter("editName"));
        if (admin == null || !crowdService.isUserMemberOfGroup(admin, HostUserManager.adminGroup()) || user == null) {
            resp.sendError(admin == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if ("POST".equals(req.getMethod())) {
            // Only the full name and email are applied; the username field the form shows is never
            // read back, whereas the host's page renames the user from it.
            final UserTemplate changed = new UserTemplate(user);
            changed.setDisplayName(req.getParameter("fullname"));
            changed.setEmailAddress(req.getParameter("email"));
            try {
                crowdService.updateUser(changed);
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }
            resp.sendRedirect(req.getContextPath() + "/secure/admin/user/ViewUser.jspa?name=" + java.net.URLEncoder.encode(user.getName(), java.nio.charset.StandardCharsets.UTF_8));
            return;
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><body><h1>Edit user profile</h1><form method=\"post\" action=\"EditUser.jspa\">"
                + "<input type=\"hidden\" name=\"editName\" value=\"" + escape(user.getName()) + "\">"
                + "<input name=\"username\" value=\"" + escape(user.getName()) + "\">"
                + "<input name=\"fullname\" value=\"" + escape(user.getDisplayName()) + "\">"
                + "<input name=\"email\" value=\"" + escape(user.getEmailAddress()) + "\"></form></body></html>");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
