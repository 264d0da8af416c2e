package standin.directories;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Keycloak endpoints the Keycloak connector reads, for one realm: POST
 * /realms/{realm}/protocol/openid-connect/token (password grant with client id and secret), then with the bearer
 * token GET /admin/realms/{realm}/users, /groups (top-level groups; a group named "a/b" is served as subgroup b of a)
 * and /groups/{id}/members. The connector's "uri_scheme" field is &lt;url()&gt;.
 */
public final class KeycloakStandIn extends StandInDirectory {
    private final String realm;
    private final Map<String, String> credentials;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** credentials: client_id, client_secret, username, password. */
    public KeycloakStandIn(int port, String realm, Map<String, String> credentials) throws IOException {
        super(port);
        this.realm = realm;
        this.credentials = credentials;
    }

    @Override
    protected Reply handle(String method, String path, Map<String, String> query, HttpExchange exchange) throws IOException {
        if (method.equals("POST") && path.equals("/realms/" + realm + "/protocol/openid-connect/token")) {
            final Map<String, String> form = query(body(exchange));
            if (!"password".equals(form.get("grant_type"))
                    || credentials.entrySet().stream().anyMatch(e -> !e.getValue().equals(form.get(e.getKey())))) {
                return Reply.error(401, "invalid_grant");
            }
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Reply.json(new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 300));
        }
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return Reply.error(401, "HTTP 401 Unauthorized");
        }
        final String admin = "/admin/realms/" + realm;
        if (path.equals(admin + "/users")) {
            return Reply.json(array(userList(), KeycloakStandIn::user));
        }
        if (path.equals(admin + "/groups")) {
            final List<Group> all = groupList();
            return Reply.json(array(all.stream().filter(g -> !g.name.contains("/")).toList(), g -> group(g, all)));
        }
        if (path.startsWith(admin + "/groups/") && path.endsWith("/members")) {
            final String id = path.substring((admin + "/groups/").length(), path.length() - "/members".length());
            final Group group;
            synchronized (this) {
                group = groups.get(id);
            }
            return group == null ? Reply.error(404, "Could not find group by id")
                    : Reply.json(array(userList().stream().filter(u -> group.members.contains(u.id)).toList(), KeycloakStandIn::user));
        }
        return Reply.error(404, "Not found: " + path);
    }

    private static JSONObject user(User u) {
        return new JSONObject().put("id", u.id).put("username", u.userName).put("email", u.email)
                .put("firstName", u.firstName).put("lastName", u.lastName).put("enabled", u.active);
    }

    private static JSONObject group(Group g, List<Group> all) {
        final JSONArray subGroups = new JSONArray();
        all.stream().filter(s -> s.name.startsWith(g.name + "/") && !s.name.substring(g.name.length() + 1).contains("/"))
                .forEach(s -> subGroups.put(group(s, all)));
        return new JSONObject().put("id", g.id).put("name", g.name.substring(g.name.lastIndexOf('/') + 1))
                .put("path", "/" + g.name).put("subGroups", subGroups);
    }
}
