package standin.host.crowd;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;

/**
 * Stand-in for the host's remote Crowd directory synchronisation: one full round for a CROWD-type directory. It reads
 * users, groups and memberships from the Crowd REST API at the directory's "crowd.server.url", as application
 * "application.name" with "application.password" (HTTP Basic), then makes the directory's copy match them.
 */
final class RemoteCrowdSync {
    private static final Logger log = LoggerFactory.getLogger(RemoteCrowdSync.class);
    private final EmbeddedDirectoryManager directories;
    private final Directory directory;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    RemoteCrowdSync(EmbeddedDirectoryManager directories, Directory directory) {
        this.directories = directories;
        this.directory = directory;
    }

    /** True when the round completed; the round is recorded either way. */
    boolean run() {
        final long start = System.currentTimeMillis();
        try {
            final Map<String, Element> users = byName(get("search?entity-type=user&expand=user"), "user", "name");
            final Map<String, Element> groups = byName(get("search?entity-type=group&expand=group"), "group", "name");
            final Map<String, Element> memberships = byName(get("group/membership"), "membership", "group");
            apply(users, groups, memberships);
            directories.recordRound(directory.getId(), start, "directory.caching.sync.completed.FULL");
            return true;
        } catch (Exception e) {
            log.warn("Synchronisation of directory '{}' failed", directory.getName(), e);
            directories.recordRound(directory.getId(), start, "directory.caching.sync.failure");
            return false;
        }
    }

    private NodeList get(String path) throws Exception {
        final Map<String, String> attributes = directory.getAttributes();
        final String base = attributes.get("crowd.server.url").replaceFirst("/+$", "");
        final String credentials = attributes.get("application.name") + ":" + attributes.get("application.password");
        final HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(base + "/rest/usermanagement/1/" + path))
                .header("Accept", "application/xml")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Crowd server answered " + response.statusCode() + " to " + path + ": "
                    + new String(response.body(), StandardCharsets.UTF_8));
        }
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body())).getDocumentElement().getChildNodes();
    }

    private static Map<String, Element> byName(NodeList nodes, String tag, String nameAttribute) {
        final Map<String, Element> found = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element element && element.getTagName().equals(tag)) {
                found.put(element.getAttribute(nameAttribute), element);
            }
        }
        return found;
    }

    private static String text(Element parent, String tag) {
        final NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private void apply(Map<String, Element> users, Map<String, Element> groups, Map<String, Element> memberships) throws Exception {
        final long id = directory.getId();
        final List<String> existingUsers = directories.searchUsers(id, QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS));
        for (String name : existingUsers) {
            if (!users.containsKey(name)) {
                directories.removeUser(id, name);
            }
        }
        for (Map.Entry<String, Element> entry : users.entrySet()) {
            final Element e = entry.getValue();
            final UserTemplate user = new UserTemplate(entry.getKey(), id);
            user.setFirstName(text(e, "first-name"));
            user.setLastName(text(e, "last-name"));
            user.setDisplayName(text(e, "display-name"));
            user.setEmailAddress(text(e, "email"));
            user.setExternalId(text(e, "key"));
            user.setActive(!"false".equals(text(e, "active")));
            if (existingUsers.contains(entry.getKey())) {
                directories.updateUser(id, user);
            } else {
                directories.addUser(id, user, null);
            }
        }
        final List<String> existingGroups = directories.searchGroups(id, QueryBuilder.queryFor(String.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS));
        for (String name : existingGroups) {
            if (!groups.containsKey(name)) {
                directories.removeGroup(id, name);
            }
        }
        for (Map.Entry<String, Element> entry : groups.entrySet()) {
            if (!existingGroups.contains(entry.getKey())) {
                final GroupTemplate group = new GroupTemplate(entry.getKey(), id, GroupType.GROUP);
                group.setDescription(text(entry.getValue(), "description"));
                directories.addGroup(id, group);
            }
            final Set<String> wanted = new HashSet<>();
            final Element membership = memberships.get(entry.getKey());
            if (membership != null) {
                final NodeList members = membership.getElementsByTagName("user");
                for (int i = 0; i < members.getLength(); i++) {
                    wanted.add(((Element) members.item(i)).getAttribute("name"));
                }
            }
            final List<String> current = directories.searchDirectGroupRelationships(id, QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .childrenOf(EntityDescriptor.group()).withName(entry.getKey()).returningAtMost(EntityQuery.ALL_RESULTS));
            for (String member : current) {
                if (!wanted.contains(member)) {
                    directories.removeUserFromGroup(id, member, entry.getKey());
                }
            }
            for (String member : wanted) {
                if (!current.contains(member) && users.containsKey(member)) {
                    directories.addUserToGroup(id, member, entry.getKey());
                }
            }
        }
    }
}
