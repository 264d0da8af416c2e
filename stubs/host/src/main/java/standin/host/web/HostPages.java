package standin.host.web;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;

import standin.host.Settings;
import standin.host.product.ProductLogins;
import standin.host.product.ProductSessionLogin;
import standin.host.sal.HostWebSudoManager;
import standin.host.webresource.HostWebResourceManager;

/**
 * Stand-in host: the host's own pages. A login page at the path the platform's login page has (with the plug-ins'
 * web panels of its location), logout pages, and a plain page for logged-in users at the root.
 */
public final class HostPages {

    /** The host login page of the platform. */
    public static String loginPage() {
        return switch (Settings.platformId()) {
            case "conf" -> "/login.action";
            case "bitbucket" -> "/login";
            case "bamboo" -> "/userlogin.action";
            default -> "/login.jsp";
        };
    }

    private static List<String> logoutPages() {
        return switch (Settings.platformId()) {
            case "conf" -> List.of("/logout.action");
            case "bitbucket" -> List.of("/logout");
            case "bamboo" -> List.of("/userLogout.action");
            default -> List.of("/secure/Logout!default.jspa", "/secure/Logout.jspa", "/logout");
        };
    }

    /** The parameter that carries the login page's destination: the code host's "next", else "os_destination". */
    public static String destinationParameter() {
        return "bitbucket".equals(Settings.platformId()) ? "next" : "os_destination";
    }

    /** The location of the login page's web panels. */
    public static final String LOGIN_PANELS = "login.page";

    public static void register(ServletContextHandler handler, ApplicationContext context, List<WebPanel> webPanels) {
        final CrowdService crowdService = context.getBean(CrowdService.class);
        final LoginPage login = new LoginPage(crowdService, context.getBean(ProductLogins.class),
                webPanels.stream().filter(panel -> LOGIN_PANELS.equals(panel.location())).toList(), context.getBean(TemplateRenderer.class));
        handler.addServlet(new ServletHolder("host-login", login), loginPage());
        for (String logoutPage : logoutPages()) {
            handler.addServlet(new ServletHolder(new LogoutPage(login)), logoutPage);
        }
        handler.addServlet(new ServletHolder("host-websudo", new WebSudoPage(crowdService, context.getBean(HostWebSudoManager.class),
                context.getBean(HostWebResourceManager.class))),
                HostWebSudoManager.authenticatePath());
        handler.addServlet(new ServletHolder("host-home", new HomePage()), "/");
        if ("jira".equals(Settings.platformId())) {
            handler.addServlet(new ServletHolder("host-jsm-signup", new JsmSignupPage()), "/servicedesk/customer/user/signup");
            // the service desk's customer login pages log in like the login page (their panel comes from the plug-in's filter)
            final ServletHolder jsmLogin = new ServletHolder("host-jsm-login", new LoginPage(crowdService, context.getBean(ProductLogins.class),
                    List.of(), context.getBean(TemplateRenderer.class)));
            handler.addServlet(jsmLogin, "/servicedesk/customer/user/login");
            handler.addServlet(jsmLogin, "/servicedesk/customer/portal/*");
            final ServletHolder editUser = new ServletHolder("host-jira-edit-user", new standin.host.jira.JiraEditUserPage(crowdService));
            handler.addServlet(editUser, "/secure/admin/user/EditUser!default.jspa");
            handler.addServlet(editUser, "/secure/admin/user/EditUser.jspa");
        }
    }

    /** The service desk's customer signup form (the issue tracker with its service desk), written as a byte stream like the host's. */
    private static final class JsmSignupPage extends HttpServlet {
        /**
         * Only GET is handled here: posting the form gets the servlet's default method-not-allowed
         * answer, whereas the service desk's own signup page creates the customer account.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getOutputStream().write(("<!DOCTYPE html><html><head><title>Sign up</title></head><body><h1>Sign up</h1><form method=\"post\">"
                    + "<label>Email <input name=\"email\"></label> <label>Full name <input name=\"fullname\"></label> "
                    + "<label>Password <input type=\"password\" name=\"password\"></label></form></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Only a path on this host is a destination after login. */
    private static String destination(HttpServletRequest req) {
        final String destination = req.getParameter(destinationParameter());
        return destination != null && destination.startsWith("/") && !destination.startsWith("//") ? destination : "/";
    }

    private static void page(HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>");
    }

    private static final class LoginPage extends HttpServlet {
        private final CrowdService crowdService;
        private final ProductLogins productLogins;
        private final List<WebPanel> webPanels;
        private final TemplateRenderer renderer;

        LoginPage(CrowdService crowdService, ProductLogins productLogins, List<WebPanel> webPanels, TemplateRenderer renderer) {
            this.crowdService = crowdService;
            this.productLogins = productLogins;
            this.webPanels = webPanels;
            this.renderer = renderer;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws jakarta.servlet.ServletException, IOException {
            // below the service desk's portals only a portal's login page: /servicedesk/customer/portal/<id>/user/login
            if ("/servicedesk/customer/portal".equals(req.getServletPath()) && !String.valueOf(req.getPathInfo()).matches("/[^/]+/user/login")) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            super.service(req, resp);
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if ("true".equals(req.getParameter("logout"))) {
                if (req.getSession(false) != null) {
                    req.getSession(false).removeAttribute(ProductSessionLogin.SERAPH_USER);
                }
                HostRequestContext.login(req, null);
            } else if (HostRequestContext.userOf(req) != null) {
                // a logged-in user goes on to the destination
                resp.sendRedirect(req.getContextPath() + destination(req));
                return;
            }
            page(resp, "Log in", panels() + form(req, null));
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String username = StringUtils.firstNonBlank(req.getParameter("os_username"), req.getParameter("j_username"));
            final String password = StringUtils.firstNonBlank(req.getParameter("os_password"), req.getParameter("j_password"));
            String loggedIn = null;
            if (username != null && password != null) {
                try {
                    loggedIn = crowdService.authenticate(username, password).getName();
                } catch (Exception e) {
                    loggedIn = null;
                }
            }
            if (loggedIn == null) {
                if (username != null) {
                    productLogins.loginFailed(username);
                }
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                page(resp, "Log in", panels() + form(req, "Wrong username or password."));
                return;
            }
            if (req.getSession(false) != null) {
                req.changeSessionId();
            }
            HostRequestContext.login(req, loggedIn);
            if (!"bitbucket".equals(Settings.platformId())) {
                // the product keeps its logged-in user in its own session attribute too
                req.getSession().setAttribute(ProductSessionLogin.SERAPH_USER, crowdService.getUser(loggedIn));
            }
            productLogins.loginSucceeded(loggedIn);
            resp.sendRedirect(req.getContextPath() + destination(req));
        }

        private String form(HttpServletRequest req, String error) {
            return (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>")
                    + "<form method=\"post\" action=\"" + escape(req.getRequestURI()) + "\">"
                    + "<input type=\"hidden\" name=\"" + destinationParameter() + "\" value=\"" + escape(destination(req)) + "\">"
                    + "<label>Username <input name=\"os_username\"></label> "
                    + "<label>Password <input type=\"password\" name=\"os_password\"></label> "
                    + "<button type=\"submit\">Log in</button></form>";
        }

        /** The plug-ins' web panels of the login page, as their conditions allow. */
        private String panels() throws IOException {
            final java.io.StringWriter out = new java.io.StringWriter();
            for (WebPanel panel : webPanels) {
                panel.render(renderer, out);
            }
            return out.toString();
        }
    }

    /**
     * The host's re-authentication page: the logged-in user's password starts a web sudo session. It includes the web
     * resources required while it renders.
     */
    private static final class WebSudoPage extends HttpServlet {
        private final CrowdService crowdService;
        private final HostWebSudoManager webSudoManager;
        private final HostWebResourceManager webResources;

        WebSudoPage(CrowdService crowdService, HostWebSudoManager webSudoManager, HostWebResourceManager webResources) {
            this.crowdService = crowdService;
            this.webSudoManager = webSudoManager;
            this.webResources = webResources;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String user = HostRequestContext.userOf(req);
            final String destination = req.getParameter(HostWebSudoManager.DESTINATION);
            final String target = destination != null && destination.startsWith("/") && !destination.startsWith("//") ? destination : "/";
            if (user == null) {
                resp.sendRedirect(req.getContextPath() + loginPage());
                return;
            }
            if ("POST".equals(req.getMethod())) {
                try {
                    crowdService.authenticate(user, req.getParameter("webSudoPassword"));
                    webSudoManager.startSession(req, resp);
                    resp.sendRedirect(req.getContextPath() + target);
                    return;
                } catch (Exception e) {
                    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }
            }
            page(resp, "Administrator access", "<form method=\"post\"><input type=\"hidden\" name=\""
                    + HostWebSudoManager.DESTINATION + "\" value=\"" + escape(target) + "\">"
                    + "<label>Password <input type=\"password\" name=\"webSudoPassword\"></label> "
                    + "<button type=\"submit\">Confirm</button></form>" + webResources.getRequiredResources(UrlMode.RELATIVE));
        }
    }

    /**
     * Logs out. The issue tracker's logout page shows the login page's panels and a link to log in again; the wiki's
     * goes to its login page with "logout=true"; the others to the plain login page.
     */
    private static final class LogoutPage extends HttpServlet {
        private final LoginPage login;

        LogoutPage(LoginPage login) {
            this.login = login;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (req.getSession(false) != null) {
                req.getSession(false).invalidate();
            }
            if ("jira".equals(Settings.platformId())) {
                page(resp, "Logged out", login.panels() + "<p><a href=\"" + escape(req.getContextPath() + loginPage()) + "\">Log in again</a></p>");
                return;
            }
            resp.sendRedirect(req.getContextPath() + loginPage() + ("conf".equals(Settings.platformId()) ? "?logout=true" : ""));
        }
    }

    private static final class HomePage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String user = HostRequestContext.userOf(req);
            if (user == null) {
                resp.sendRedirect(req.getContextPath() + loginPage() + "?" + destinationParameter() + "=" + java.net.URLEncoder.encode(
                        req.getRequestURI(), java.nio.charset.StandardCharsets.UTF_8));
                return;
            }
            page(resp, "Welcome", "<p>Logged in as " + escape(user) + ".</p><p><a href=\"" + escape(req.getContextPath())
                    + "/plugins/servlet/no.obredor.kerberosauth/dashboard\">Single sign-on administration</a></p>");
        }
    }

    private HostPages() {
    }
}
