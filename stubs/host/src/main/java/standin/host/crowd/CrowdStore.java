/*
 * Holds each directory's records in sorted maps keyed by lower-cased names and hands them out as
 * snapshots whose attributes are read-only. It round-trips a directory through JSON, checks search
 * restrictions against a user's or group's fields and attributes, and hashes passwords with salted
 * PBKDF2.
 */
package standin.host.crowd;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in host: the records of the embedded directory server. One {@link Dir} per directory holds its
 * users (with attributes and password hashes), groups (with attributes) and memberships, keyed by
 * lower-case name as the directory server treats names case-insensitively. A directory with all it
 * holds is written to JSON and read back by {@link #toJson} and {@link #fromJson}.
 */
final class CrowdStore {
    private CrowdStore() {
    }

    static String key(String name) {
        return name == null ? null : name.toLowerCase(java.util.Locale.ROOT);
    }

    /** One directory's contents. */
    static final class Dir {
        Directory directory;
        final Map<String, StoredUser> users = new TreeMap<>();
        final Map<String, StoredGroup> groups = new TreeMap<>();
        /** group key to the keys of its user members. */
        final Map<String, Set<String>> userMembers = new HashMap<>();

        Dir(Directory directory) {
            this.directory = directory;
        }

        long id() {
            return directory.getId();
        }
    }

    /** A user record. */
    static final class StoredUser {
        InternalUser user;
        String passwordHash;
        final Map<String, Set<String>> attributes = new LinkedHashMap<>();

        StoredUser(InternalUser user) {
            this.user = user;
        }

        HostUser view() {
            return new HostUser(user, attributes);
        }
    }

    /** A group record. */
    static final class StoredGroup {
        GroupTemplate group;
        final Date createdDate = new Date();
        final Map<String, Set<String>> attributes = new LinkedHashMap<>();

        StoredGroup(GroupTemplate group) {
            this.group = group;
        }

        HostGroup view() {
            return new HostGroup(group, attributes);
        }
    }

    /** A user as the directory hands it out: a snapshot with its attributes. */
    static final class HostUser extends InternalUser implements UserWithAttributes, com.atlassian.jira.crowd.embedded.ofbiz.OfBizUser {
        private final Map<String, Set<String>> attributes;

        HostUser(InternalUser user, Map<String, Set<String>> attributes) {
            super(user, user.getCreatedDate(), user.getUpdatedDate());
            this.attributes = copy(attributes);
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public String getValue(String key) {
            return first(attributes.get(key));
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }

        @Override
        public boolean isEmpty() {
            return attributes.isEmpty();
        }
    }

    /** A group as the directory hands it out: a snapshot with its attributes. */
    static final class HostGroup extends GroupTemplate implements InternalDirectoryGroup, GroupWithAttributes {
        private final Map<String, Set<String>> attributes;

        HostGroup(GroupTemplate group, Map<String, Set<String>> attributes) {
            super(group);
            this.attributes = copy(attributes);
        }

        /** Groups of this host live only in its own directories, none is a local copy of a remote group. */
        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public String getValue(String key) {
            return first(attributes.get(key));
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }

        @Override
        public boolean isEmpty() {
            return attributes.isEmpty();
        }
    }

    static GroupTemplate groupTemplate(String name, long directoryId) {
        return new GroupTemplate(name, directoryId, GroupType.GROUP);
    }

    private static Map<String, Set<String>> copy(Map<String, Set<String>> attributes) {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        attributes.forEach((k, v) -> copy.put(k, Set.copyOf(v)));
        return java.util.Collections.unmodifiableMap(copy);
    }

    private static String first(Set<String> values) {
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    // ---- the directories file

    static JSONObject toJson(Dir d) {
        Directory dir = d.directory;
        JSONObject users = new JSONObject();
        d.users.forEach((key, u) -> users.put(key, new JSONObject().put("name", u.user.getName()).put("active", u.user.isActive())
                .put("email", u.user.getEmailAddress()).put("displayName", u.user.getDisplayName())
                .put("firstName", u.user.getFirstName()).put("lastName", u.user.getLastName())
                .put("externalId", u.user.getExternalId()).put("created", u.user.getCreatedDate().getTime())
                .put("updated", u.user.getUpdatedDate().getTime()).put("password", u.passwordHash)
                .put("attributes", new JSONObject(u.attributes))));
        JSONObject groups = new JSONObject();
        d.groups.forEach((key, g) -> groups.put(key, new JSONObject().put("name", g.group.getName()).put("type", g.group.getType().name())
                .put("active", g.group.isActive()).put("description", g.group.getDescription())
                .put("externalId", g.group.getExternalId()).put("attributes", new JSONObject(g.attributes))));
        return new JSONObject().put("id", dir.getId()).put("name", dir.getName()).put("active", dir.isActive())
                .put("encryptionType", dir.getEncryptionType()).put("attributes", new JSONObject(dir.getAttributes()))
                .put("allowedOperations", new JSONArray(dir.getAllowedOperations())).put("description", dir.getDescription())
                .put("type", dir.getType().name()).put("implementationClass", dir.getImplementationClass())
                .put("created", dir.getCreatedDate().getTime()).put("updated", dir.getUpdatedDate().getTime())
                .put("users", users).put("groups", groups).put("members", new JSONObject(d.userMembers));
    }

    static Dir fromJson(JSONObject o) {
        Set<OperationType> operations = EnumSet.noneOf(OperationType.class);
        o.getJSONArray("allowedOperations").forEach(op -> operations.add(OperationType.valueOf((String) op)));
        Map<String, String> directoryAttributes = new HashMap<>();
        o.getJSONObject("attributes").toMap().forEach((k, v) -> directoryAttributes.put(k, (String) v));
        long id = o.getLong("id");
        Dir d = new Dir(ImmutableDirectory.newBuilder().setId(id).setName(o.getString("name")).setActive(o.getBoolean("active"))
                .setEncryptionType(o.optString("encryptionType", null)).setAttributes(directoryAttributes)
                .setAllowedOperations(operations).setDescription(o.optString("description", null))
                .setType(DirectoryType.valueOf(o.getString("type"))).setImplementationClass(o.optString("implementationClass", null))
                .setCreatedDate(new Date(o.getLong("created"))).setUpdatedDate(new Date(o.getLong("updated"))).toDirectory());
        JSONObject users = o.getJSONObject("users");
        for (String key : users.keySet()) {
            JSONObject u = users.getJSONObject(key);
            UserTemplate t = new UserTemplate(u.getString("name"), id);
            t.setActive(u.getBoolean("active"));
            t.setEmailAddress(u.optString("email", null));
            t.setDisplayName(u.optString("displayName", null));
            t.setFirstName(u.optString("firstName", null));
            t.setLastName(u.optString("lastName", null));
            t.setExternalId(u.optString("externalId", null));
            StoredUser stored = new StoredUser(new InternalUser(t, new Date(u.getLong("created")), new Date(u.getLong("updated"))));
            stored.passwordHash = u.optString("password", null);
            readAttributes(u.getJSONObject("attributes"), stored.attributes);
            d.users.put(key, stored);
        }
        JSONObject groups = o.getJSONObject("groups");
        for (String key : groups.keySet()) {
            JSONObject g = groups.getJSONObject(key);
            GroupTemplate t = new GroupTemplate(g.getString("name"), id, GroupType.valueOf(g.getString("type")));
            t.setActive(g.getBoolean("active"));
            t.setDescription(g.optString("description", null));
            t.setExternalId(g.optString("externalId", null));
            StoredGroup stored = new StoredGroup(t);
            readAttributes(g.getJSONObject("attributes"), stored.attributes);
            d.groups.put(key, stored);
        }
        JSONObject members = o.getJSONObject("members");
        for (String group : members.keySet()) {
            Set<String> keys = new HashSet<>();
            members.getJSONArray(group).forEach(k -> keys.add((String) k));
            d.userMembers.put(group, keys);
        }
        return d;
    }

    private static void readAttributes(JSONObject stored, Map<String, Set<String>> attributes) {
        for (String key : stored.keySet()) {
            Set<String> values = new java.util.LinkedHashSet<>();
            stored.getJSONArray(key).forEach(v -> values.add((String) v));
            attributes.put(key, values);
        }
    }

    // ---- restrictions

    /** Whether a user or group matches a search restriction. */
    static boolean matches(SearchRestriction restriction, Object entity, Map<String, Set<String>> attributes) {
        if (restriction == null || restriction instanceof com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction b = (BooleanRestriction) restriction;
            boolean and = b.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND;
            for (SearchRestriction inner : b.getRestrictions()) {
                boolean m = matches(inner, entity, attributes);
                if (and && !m) {
                    return false;
                }
                if (!and && m) {
                    return true;
                }
            }
            return and;
        }
        if (restriction instanceof TermRestriction) {
            TermRestriction<?> t = (TermRestriction<?>) restriction;
            Set<Object> values = propertyValues(t.getProperty().getPropertyName(), entity, attributes);
            if (t.getMatchMode() == MatchMode.NULL) {
                return values.isEmpty();
            }
            for (Object value : values) {
                if (matchesTerm(t.getMatchMode(), value, t.getValue())) {
                    return true;
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Unsupported search restriction " + restriction.getClass().getName());
    }

    private static Set<Object> propertyValues(String property, Object entity, Map<String, Set<String>> attributes) {
        Object value;
        if (entity instanceof InternalUser) {
            InternalUser u = (InternalUser) entity;
            switch (property) {
                case "name": value = u.getName(); break;
                case "email": value = u.getEmailAddress(); break;
                case "displayName": value = u.getDisplayName(); break;
                case "firstName": value = u.getFirstName(); break;
                case "lastName": value = u.getLastName(); break;
                case "externalId": value = u.getExternalId(); break;
                case "active": value = u.isActive(); break;
                case "createdDate": value = u.getCreatedDate(); break;
                case "updatedDate": value = u.getUpdatedDate(); break;
                default: return attributeValues(property, attributes);
            }
        } else {
            GroupTemplate g = (GroupTemplate) entity;
            switch (property) {
                case "name": value = g.getName(); break;
                case "description": value = g.getDescription(); break;
                case "active": value = g.isActive(); break;
                default: return attributeValues(property, attributes);
            }
        }
        Set<Object> result = new HashSet<>();
        if (value != null) {
            result.add(value);
        }
        return result;
    }

    private static Set<Object> attributeValues(String property, Map<String, Set<String>> attributes) {
        Set<String> values = attributes.get(property);
        return values == null ? new HashSet<>() : new HashSet<>(values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matchesTerm(MatchMode mode, Object actual, Object expected) {
        if (expected == null) {
            return false;
        }
        if (actual instanceof String && expected instanceof String) {
            String a = key((String) actual);
            String e = key((String) expected);
            // A GREATER_THAN term, here and for the non-string values below, never matches in this
            // stub, unlike Crowd's directories, which return the entities whose value is greater
            // than the term.
            switch (mode) {
                case EXACTLY_MATCHES: return a.equals(e);
                case STARTS_WITH: return a.startsWith(e);
                case CONTAINS: return a.contains(e);
                case LESS_THAN: return ((String) actual).compareTo((String) expected) < 0;
                default: return false;
            }
        }
        if (actual instanceof Boolean && expected instanceof String) {
            expected = Boolean.valueOf((String) expected);
        }
        switch (mode) {
            case EXACTLY_MATCHES: return actual.equals(expected);
            case LESS_THAN: return ((Comparable) actual).compareTo(expected) < 0;
            default: return false;
        }
    }

    // ---- passwords

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int ITERATIONS = 100_000;

    /** PBKDF2 hash of a password as "iterations:salt:hash", or null for no password. */
    static String hash(String password) {
        if (password == null) {
            return null;
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    static boolean verify(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        String[] parts = stored.split(":");
        byte[] expected = Base64.getDecoder().decode(parts[2]);
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0]));
        return java.security.MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
