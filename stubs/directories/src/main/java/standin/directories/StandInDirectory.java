package standin.directories;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the cloud-directory stand-ins: an HTTP server on 127.0.0.1 (port 0 = free port) serving one directory's
 * users, groups and group members from memory. The run fills the store with {@link #addUser} and {@link #addGroup}.
 */
public abstract class StandInDirectory implements AutoCloseable {

    /** A user of the stand-in directory. */
    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public final String userName;
        public final String email;
        public final String firstName;
        public final String lastName;
        public boolean active = true;
        /** Entra ID only: the user type (Member or Guest) and the photo bytes (null: no photo). */
        public String userType = "Member";
        public byte[] photo;

        User(String userName, String email, String firstName, String lastName) {
            this.userName = userName;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String displayName() {
            return (firstName + " " + lastName).trim();
        }
    }

    /** A group; its members are user or group ids. */
    public static final class Group {
        public final String id = UUID.randomUUID().toString();
        public final String name;
        public final List<String> members = new ArrayList<>();
        public boolean securityEnabled = true;

        Group(String name) {
            this.name = name;
        }
    }

    protected final Map<String, User> users = new LinkedHashMap<>();
    protected final Map<String, Group> groups = new LinkedHashMap<>();
    private final HttpServer server;
    /** Largest page the stand-in answers when the client asks for none (or more). */
    protected int pageSize = 100;

    protected StandInDirectory(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                final Reply reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        query(exchange.getRequestURI().getRawQuery()), exchange);
                send(exchange, reply);
            } catch (RuntimeException e) {
                send(exchange, new Reply(500, new JSONObject().put("error", String.valueOf(e.getMessage())).toString()));
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized User addUser(String userName, String email, String firstName, String lastName) {
        final User user = new User(userName, email, firstName, lastName);
        users.put(user.id, user);
        return user;
    }

    /** Adds a group whose members are the given users or groups. */
    public synchronized Group addGroup(String name, Object... members) {
        final Group group = new Group(name);
        for (Object member : members) {
            group.members.add(member instanceof User u ? u.id : ((Group) member).id);
        }
        groups.put(group.id, group);
        return group;
    }

    public synchronized void removeUser(User user) {
        users.remove(user.id);
        groups.values().forEach(g -> g.members.remove(user.id));
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Answers one request; path is raw (still URL-encoded), query decoded. */
    protected abstract Reply handle(String method, String path, Map<String, String> query, HttpExchange exchange) throws IOException;

    /** A reply: status, JSON (or other) body and extra headers. */
    public record Reply(int status, String body, Map<String, String> headers) {
        public Reply(int status, String body) {
            this(status, body, Map.of());
        }

        static Reply json(Object json) {
            return new Reply(200, json.toString());
        }

        static Reply error(int status, String message) {
            return new Reply(status, new JSONObject().put("error", message).toString());
        }
    }

    /** One page of items from offset start, of at most size (or pageSize when size <= 0). */
    protected static <T> List<T> page(List<T> all, int start, int size) {
        return all.subList(Math.min(start, all.size()), Math.min(all.size(), start + size));
    }

    protected int size(String requested) {
        final int asked = requested == null ? -1 : Integer.parseInt(requested);
        return asked <= 0 ? pageSize : Math.min(asked, pageSize);
    }

    protected static <T> JSONArray array(List<T> items, Function<T, Object> toJson) {
        final JSONArray array = new JSONArray();
        items.forEach(item -> array.put(toJson.apply(item)));
        return array;
    }

    protected synchronized List<User> userList() {
        return new ArrayList<>(users.values());
    }

    protected synchronized List<Group> groupList() {
        return new ArrayList<>(groups.values());
    }

    protected static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static Map<String, String> query(String raw) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    protected static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        final byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
