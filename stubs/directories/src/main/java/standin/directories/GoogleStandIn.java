package standin.directories;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Google Admin SDK Directory API as the Google Workspace connector reads it: the OAuth token
 * endpoint POST /token (JWT-bearer grant; the assertion must be signed RS256 by the service account's key and name
 * the admin as subject), then GET /admin/directory/v1/users, /admin/directory/v1/groups and
 * /admin/directory/v1/groups/{id}/members, paged by maxResults and pageToken. Users are listed by e-mail address.
 * Point the connector at it with -Dconnector.gsuite.api.url=&lt;url()&gt; -Dconnector.gsuite.token.url=&lt;url()&gt;/token.
 */
public final class GoogleStandIn extends StandInDirectory {
    private final String serviceAccount;
    private final String adminAccount;
    private final PublicKey serviceAccountKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public GoogleStandIn(int port, String serviceAccount, String adminAccount, PublicKey serviceAccountKey) throws IOException {
        super(port);
        this.serviceAccount = serviceAccount;
        this.adminAccount = adminAccount;
        this.serviceAccountKey = serviceAccountKey;
    }

    @Override
    protected Reply handle(String method, String path, Map<String, String> query, HttpExchange exchange) throws IOException {
        if (method.equals("POST") && path.equals("/token")) {
            final Map<String, String> form = query(body(exchange));
            if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || !validAssertion(form.get("assertion"))) {
                return Reply.error(400, "invalid_grant");
            }
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Reply.json(new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3599));
        }
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return Reply.error(401, "Login Required");
        }
        final String base = "/admin/directory/v1/";
        // The customer or domain parameter, which Google's users and groups lists require, is
        // ignored here.
        if (path.equals(base + "users")) {
            return paged(query, "users", userList(), u -> new JSONObject().put("id", u.id).put("primaryEmail", u.email)
                    .put("name", new JSONObject().put("fullName", u.displayName()).put("givenName", u.firstName).put("familyName", u.lastName))
                    .put("suspended", !u.active).put("archived", false));
        }
        if (path.equals(base + "groups")) {
            return paged(query, "groups", groupList(), g -> new JSONObject().put("id", g.id).put("name", g.name));
        }
        if (path.startsWith(base + "groups/") && path.endsWith("/members")) {
            final Group group;
            synchronized (this) {
                group = groups.get(path.substring((base + "groups/").length(), path.length() - "/members".length()));
            }
            if (group == null) {
                return Reply.error(404, "Resource Not Found: groupKey");
            }
            // Members carry only id and type here, whereas Google also returns email, role and
            // status and knows further types such as CUSTOMER.
            return paged(query, "members", List.copyOf(group.members), id -> new JSONObject().put("id", id)
                    .put("type", users.containsKey(id) ? "USER" : "GROUP"));
        }
        return Reply.error(404, "Not found: " + path);
    }

    private boolean validAssertion(String assertion) {
        try {
            final String[] parts = assertion.split("\\.");
            final Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(serviceAccountKey);
            rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            final JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            // Only the signature and the iss, sub and exp claims are checked; Google also requires
            // an aud claim naming its token endpoint and a scope claim.
            return rs256.verify(Base64.getUrlDecoder().decode(parts[2])) && serviceAccount.equals(claims.optString("iss"))
                    && adminAccount.equals(claims.optString("sub")) && claims.optLong("exp") * 1000 > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    private <T> Reply paged(Map<String, String> query, String key, List<T> all, java.util.function.Function<T, Object> toJson) {
        // pageToken is a plain list offset here, so a non-numeric token throws, unlike Google's
        // opaque tokens.
        final int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        final List<T> page = page(all, start, size(query.get("maxResults")));
        final JSONObject answer = new JSONObject().put("kind", "admin#directory#" + key).put(key, array(page, toJson));
        if (start + page.size() < all.size()) {
            answer.put("nextPageToken", String.valueOf(start + page.size()));
        }
        return Reply.json(answer);
    }
}
