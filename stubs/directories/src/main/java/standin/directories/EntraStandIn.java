/*
 * Access tokens here are random UUIDs kept for the server's lifetime and never expire, unlike
 * Entra's JWTs, which lapse after the stated lifetime. The scope form field, which Entra's v2.0
 * client-credentials grant requires, is not checked.
 */
package standin.directories;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for Entra ID (Azure AD) as the Azure connector reads it, for one tenant and one application: the token
 * endpoint POST /{tenant}/oauth2/v2.0/token (client credentials), and Microsoft Graph GET /v1.0/users (with $top,
 * $skiptoken paging and the "userPrincipalName eq '…'" filter), /v1.0/groups (optionally "securityEnabled eq true"),
 * /v1.0/users/{id}/transitiveMemberOf/microsoft.graph.group and POST /v1.0/$batch with sub-requests for
 * groups/{id}/members and users/{id}/photo/$value. Pages carry "@odata.nextLink". Point the connector at it with
 * -Dconnector.azure.login.url=&lt;url()&gt; -Dconnector.azure.graph.url=&lt;url()&gt;.
 */
public final class EntraStandIn extends StandInDirectory {
    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public EntraStandIn(int port, String tenantId, String clientId, String clientSecret) throws IOException {
        super(port);
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected Reply handle(String method, String path, Map<String, String> query, HttpExchange exchange) throws IOException {
        if (method.equals("POST") && path.equals("/" + tenantId + "/oauth2/v2.0/token")) {
            final Map<String, String> form = query(body(exchange));
            if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                    || !clientSecret.equals(form.get("client_secret"))) {
                return Reply.error(401, "invalid_client");
            }
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Reply.json(new JSONObject().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", token));
        }
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return Reply.error(401, "InvalidAuthenticationToken");
        }
        if (method.equals("POST") && path.equals("/v1.0/$batch")) {
            final JSONArray responses = new JSONArray();
            for (Object item : new JSONObject(body(exchange)).getJSONArray("requests")) {
                final JSONObject request = (JSONObject) item;
                // Each sub-request is treated as a read whatever its method field says, and there
                // is no count limit, whereas Graph runs the given method and takes at most 20
                // requests per batch.
                final String url = request.getString("url").replaceFirst("^/", "");
                final int q = url.indexOf('?');
                final Reply reply = graph(q < 0 ? url : url.substring(0, q), query(q < 0 ? null : url.substring(q + 1)));
                final JSONObject response = new JSONObject().put("id", request.getString("id")).put("status", reply.status());
                if (reply.headers().containsKey("Content-Type")) {
                    response.put("body", reply.body()).put("headers", new JSONObject(reply.headers()));
                } else {
                    response.put("body", new JSONObject(reply.body()));
                }
                responses.put(response);
            }
            return Reply.json(new JSONObject().put("responses", responses));
        }
        if (method.equals("GET") && path.startsWith("/v1.0/")) {
            return graph(decode(path.substring("/v1.0/".length())), query);
        }
        return Reply.error(404, "Not found: " + path);
    }

    /** One Graph read, path relative to /v1.0/. */
    private Reply graph(String path, Map<String, String> query) {
        final String[] parts = path.replaceFirst("/$", "").split("/");
        if (path.equals("users")) {
            List<User> all = userList();
            final String filter = query.get("$filter");
            if (filter != null) {
                // Any $filter other than this exact form leaves no users, whereas Graph evaluates
                // such an expression or rejects it.
                all = all.stream().filter(u -> filter.equals("userPrincipalName eq '" + u.userName.replace("'", "''") + "'")).toList();
            }
            return paged(path, query, all, EntraStandIn::user);
        }
        if (path.equals("groups")) {
            final boolean securityOnly = "securityEnabled eq true".equals(query.get("$filter"));
            return paged(path, query, groupList().stream().filter(g -> !securityOnly || g.securityEnabled).toList(), this::group);
        }
        if (parts.length == 3 && parts[0].equals("groups") && parts[2].equals("members")) {
            final Group group;
            synchronized (this) {
                group = groups.get(parts[1]);
            }
            if (group == null) {
                return Reply.error(404, "Request_ResourceNotFound");
            }
            return paged(path, query, List.copyOf(group.members), this::member);
        }
        if (parts.length == 4 && parts[0].equals("users") && parts[2].equals("photo") && parts[3].equals("$value")) {
            final User user;
            synchronized (this) {
                user = users.get(parts[1]);
            }
            if (user == null || user.photo == null) {
                return Reply.error(404, "ImageNotFound");
            }
            // A direct GET also returns Base64 text, whereas Graph's $value answers with the raw
            // image bytes and Base64-encodes them only inside $batch.
            return new Reply(200, Base64.getEncoder().encodeToString(user.photo), Map.of("Content-Type", "image/jpeg"));
        }
        if (parts.length == 4 && parts[0].equals("users") && path.endsWith("/transitiveMemberOf/microsoft.graph.group")) {
            return paged(path, query, groupList().stream().filter(g -> isMember(parts[1], g, 0)).toList(), this::group);
        }
        return Reply.error(404, "Resource not found: " + path);
    }

    private boolean isMember(String id, Group group, int depth) {
        return depth < 20 && group.members.stream().anyMatch(m -> m.equals(id) || (groups.containsKey(m) && isMember(id, groups.get(m), depth + 1)));
    }

    private <T> Reply paged(String path, Map<String, String> query, List<T> all, java.util.function.Function<T, Object> toJson) {
        final int start = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
        final int size = size(query.get("$top"));
        final List<T> page = page(all, start, size);
        final JSONObject answer = new JSONObject().put("value", array(page, toJson));
        if (start + page.size() < all.size()) {
            final StringBuilder next = new StringBuilder(url() + "/v1.0/" + path + "?$top=" + size + "&$skiptoken=" + (start + page.size()));
            query.forEach((k, v) -> {
                if (!k.equals("$top") && !k.equals("$skiptoken")) {
                    next.append('&').append(k).append('=').append(java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8));
                }
            });
            answer.put("@odata.nextLink", next.toString());
        }
        return Reply.json(answer);
    }

    private static JSONObject user(User u) {
        // onPremisesSamAccountName is always the UPN's local part, whereas Graph fills it only for
        // users synchronized from on-premises AD.
        return new JSONObject().put("id", u.id).put("userPrincipalName", u.userName).put("mail", u.email == null ? JSONObject.NULL : u.email)
                .put("givenName", u.firstName).put("surname", u.lastName).put("displayName", u.displayName())
                .put("accountEnabled", u.active).put("userType", u.userType)
                .put("onPremisesSamAccountName", u.userName.replaceFirst("@.*", ""));
    }

    private JSONObject group(Group g) {
        return new JSONObject().put("id", g.id).put("displayName", g.name).put("description", JSONObject.NULL)
                .put("securityEnabled", g.securityEnabled);
    }

    private JSONObject member(String id) {
        synchronized (this) {
            final User user = users.get(id);
            return user != null ? user(user).put("@odata.type", "#microsoft.graph.user")
                    : group(groups.get(id)).put("@odata.type", "#microsoft.graph.group");
        }
    }
}
