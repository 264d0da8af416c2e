package standin.directories;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Okta management API the Okta connector reads: GET /api/v1/users, /api/v1/groups and
 * /api/v1/groups/{id}/users, authorised by "Authorization: SSWS &lt;token&gt;", paged by "limit" and "after" with a
 * Link rel="next" header. Point the connector at it with -Dconnector.okta.url=&lt;url()&gt;.
 */
public final class OktaStandIn extends StandInDirectory {
    private final String token;

    public OktaStandIn(int port, String token) throws IOException {
        super(port);
        this.token = token;
    }

    @Override
    protected Reply handle(String method, String path, Map<String, String> query, HttpExchange exchange) {
        if (!("SSWS " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return Reply.error(401, "Invalid token provided");
        }
        if (!method.equals("GET")) {
            return Reply.error(405, method);
        }
        if (path.equals("/api/v1/users")) {
            return paged(path, query, userList(), OktaStandIn::user);
        }
        if (path.equals("/api/v1/groups")) {
            return paged(path, query, groupList(), g -> new JSONObject().put("id", g.id)
                    .put("profile", new JSONObject().put("name", g.name).put("description", JSONObject.NULL)));
        }
        final String[] parts = path.split("/");
        if (parts.length == 6 && path.startsWith("/api/v1/groups/") && parts[5].equals("users")) {
            final Group group;
            synchronized (this) {
                group = groups.get(parts[4]);
            }
            if (group == null) {
                return Reply.error(404, "Not found: Resource not found: " + parts[4] + " (UserGroup)");
            }
            final List<User> members = userList().stream().filter(u -> group.members.contains(u.id)).toList();
            return paged(path, query, members, OktaStandIn::user);
        }
        return Reply.error(404, "Not found: " + path);
    }

    private static JSONObject user(User u) {
        return new JSONObject().put("id", u.id).put("status", u.active ? "ACTIVE" : "SUSPENDED")
                .put("profile", new JSONObject().put("login", u.userName).put("email", u.email)
                        .put("firstName", u.firstName).put("lastName", u.lastName));
    }

    private <T> Reply paged(String path, Map<String, String> query, List<T> all, java.util.function.Function<T, Object> toJson) {
        final int start = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
        final int size = size(query.get("limit"));
        final List<T> page = page(all, start, size);
        if (start + page.size() < all.size()) {
            final String next = url() + path + "?limit=" + size + "&after=" + (start + page.size());
            return new Reply(200, array(page, toJson).toString(), Map.of("Link", "<" + next + ">; rel=\"next\""));
        }
        return Reply.json(array(page, toJson));
    }
}
