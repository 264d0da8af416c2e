/*
 * Serves one tenant's SCIM users and groups as JSON objects backed by a single host directory,
 * turning each read, create, replace and delete into DirectoryManager calls, with writes run
 * through the host's transaction template. SCIM ids, externalIds and timestamps live as entry
 * attributes. userCache maps user names to those attributes and is the only path from a SCIM id or
 * externalId to a user name; it is filled lazily from the directory or, on request, from a zipped
 * JSON cache file that considerCacheFileWrite writes back after changes. Groups are read from the
 * directory on every request, and the group policy can keep a protected group under a shadow name
 * while its SCIM name stays in an attribute. Soft-cleaned memberships are recorded on both the
 * user and the group, so SCIM listings still show them and they can be restored later.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimException;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One tenant's users and groups, kept in its host directory. The SCIM id, the IdP's externalId
 * and the timestamps are user and group attributes ({@code ksso.scim.*}); only entries with a
 * SCIM id are SCIM resources. The SCIM attributes of users are cached in memory, and in the
 * tenant's cache file when it uses one.
 */
public class AtlassianUserRepository {

    private static final Logger log = LoggerFactory.getLogger(AtlassianUserRepository.class);

    public static final String ID = "ksso.scim.id";
    public static final String EXT_ID = "ksso.scim.extId";
    public static final String CREATED = "ksso.scim.created";
    public static final String LAST_MODIFIED = "ksso.scim.lastModified";
    public static final String SHADOW_NAME = "ksso.scim.shadow.displayName";
    public static final String SHADOW_REASON = "ksso.scim.shadow.reason";
    public static final String SOFT_CLEANED = "ksso.scim.softCleaned";
    /**
     * Only these four keys are copied into the user cache; shadow and soft-clean attributes never
     * are.
     */
    private static final List<String> SCIM_ATTRS = List.of(ID, EXT_ID, CREATED, LAST_MODIFIED);
    static final String USER_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";
    static final String GROUP_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:Group";

    private final TransactionTemplate txTemplate;
    private final Directory directory;
    private final ScimHostApp hostApp;
    private final String tenantId;
    private final File cacheFile;
    /**
     * When true, createUser adopts an existing host user without a SCIM id instead of answering
     * 409.
     */
    private final boolean linkUsersOnCreate;
    private final ScimGroupPolicy groupPolicy;

    /**
     * user name → its SCIM attributes
     */
    private final Map<String, Map<String, String>> userCache = new ConcurrentHashMap<>();
    /**
     * Set once the cache has been filled, whether from the directory or from the file;
     * clearUserAttributeCache resets it.
     */
    private volatile boolean cacheLoaded;
    /**
     * True while the cache holds content not yet written to the cache file; considerCacheFileWrite
     * checks and resets it.
     */
    private volatile boolean cacheDirty;

    @FunctionalInterface
    private interface HostCall<T> {
        T call() throws Exception;
    }

    /**
     * cacheFile may be null, in which case no cache file is read or written.
     */
    public AtlassianUserRepository(TransactionTemplate txTemplate, Directory directory, ScimHostApp hostApp, String tenantId,
                                   CacheManager cacheManager, File cacheFile, boolean linkUsersOnCreate, ScimGroupPolicy groupPolicy) {
        this.txTemplate = txTemplate;
        this.directory = directory;
        this.hostApp = hostApp;
        this.tenantId = tenantId;
        this.cacheFile = cacheFile;
        this.linkUsersOnCreate = linkUsersOnCreate;
        this.groupPolicy = groupPolicy;
    }

    private DirectoryManager dm() {
        return hostApp.getDirectoryManager();
    }

    private long dirId() {
        return directory.getId();
    }

    /**
     * Runs a host call; not-found becomes 404, already-exists 409, anything else unchecked.
     */
    private static <T> T host(HostCall<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            // Unchecked exceptions, ScimException among them, pass through untouched, so the
            // status of an inner call is kept.
            throw e;
        } catch (Exception e) {
            // Checked host exceptions are told apart by class name only, so any exception whose
            // simple name contains NotFound, such as a user-not-found exception, becomes 404.
            String kind = e.getClass().getSimpleName();
            if (kind.contains("NotFound")) {
                throw new ScimException(404, null, e.getMessage());
            }
            if (kind.contains("AlreadyExists")) {
                throw new ScimException(409, "uniqueness", e.getMessage());
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A host lookup that gives null for not-found.
     */
    private static <T> T find(HostCall<T> call) {
        try {
            return host(call);
        } catch (ScimException e) {
            // Other statuses, such as 409, still propagate.
            if (e.getStatus() == 404) {
                return null;
            }
            throw e;
        }
    }

    private <T> T inTransaction(HostCall<T> call) {
        // The call runs inside the transaction, so host exceptions are already translated when
        // they leave it.
        return txTemplate.execute(() -> host(call));
    }

    private static Map<String, Set<String>> attrs(String... keyValues) {
        Map<String, Set<String>> attrs = new HashMap<>();
        // Reads the arguments as key-value pairs and ignores a trailing key without a value; pairs
        // with a null value are left out, e.g. attrs(ID, "a", EXT_ID, null) gives only {ID=[a]},
        // so a missing externalId never stores an attribute.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                attrs.put(keyValues[i], Collections.singleton(keyValues[i + 1]));
            }
        }
        return attrs;
    }

    private static String now() {
        // Timestamps are stored as epoch milliseconds in decimal text.
        return Long.toString(System.currentTimeMillis());
    }

    private static String iso(String millis) {
        // Turns stored millis into ISO-8601 for meta, e.g. "0" becomes 1970-01-01T00:00:00Z; a
        // non-numeric value throws NumberFormatException.
        return millis == null ? null : Instant.ofEpochMilli(Long.parseLong(millis)).toString();
    }

    private static JSONObject meta(String resourceType, String created, String lastModified) {
        JSONObject meta = new JSONObject().put("resourceType", resourceType);
        // org.json drops a key that is put with null, so meta leaves out created or lastModified
        // when they are unknown.
        meta.put("created", iso(created));
        meta.put("lastModified", iso(lastModified));
        return meta;
    }

    // ---------------------------------------------------------------- users

    public List<JSONObject> listUsers() {
        // Loads the cache first, so that scimAttrs below mostly answers from memory instead of
        // making one lookup per user.
        ensureCache();
        List<JSONObject> result = new ArrayList<>();
        for (User user : host(() -> dm().searchUsers(dirId(), QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS)))) {
            Map<String, String> scim = scimAttrs(user.getName());
            // Host users without a SCIM id are not SCIM resources and are not listed.
            if (scim.get(ID) != null) {
                result.add(toUserJson(user, scim));
            }
        }
        return result;
    }

    public JSONObject getUser(String id) {
        // Throws 404 when the id maps to no user.
        String name = nameForId(id);
        return toUserJson(host(() -> dm().findUserByName(dirId(), name)), scimAttrs(name));
    }

    public JSONObject createUser(JSONObject json) {
        String userName = requireText(json.optString("userName"), "userName");
        UserWithAttributes existing = find(() -> dm().findUserWithAttributesByName(dirId(), userName));
        // A user that already has a SCIM id is a conflict even with linking on.
        if (existing != null && (existing.getValue(ID) != null || !linkUsersOnCreate)) {
            throw new ScimException(409, "uniqueness", "User " + userName + " already exists");
        }
        // A fresh random id is drawn on every call, so a user deleted and created again gets a new
        // SCIM id.
        String id = UUID.randomUUID().toString();
        String time = now();
        inTransaction(() -> {
            if (existing == null) {
                dm().addUser(dirId(), template(userName, json), PasswordCredential.NONE);
            } else {
                // Linking overwrites the host user's names, email and active flag with those from
                // the request.
                dm().updateUser(dirId(), template(userName, json));
            }
            // CREATED and LAST_MODIFIED share one timestamp at creation.
            dm().storeUserAttributes(dirId(), userName, attrs(ID, id, EXT_ID, json.optString("externalId", null), CREATED, time, LAST_MODIFIED, time));
            return null;
        });
        // Reads the stored user back, so the response and the cache show what the host actually
        // kept.
        return reloadUser(userName);
    }

    public JSONObject replaceUser(String id, JSONObject json) {
        String name = nameForId(id);
        String userName = requireText(json.optString("userName"), "userName");
        inTransaction(() -> {
            // A changed userName renames the host user before the update, and the old cache entry
            // is dropped so the old name no longer resolves the id.
            if (!userName.equals(name)) {
                dm().renameUser(dirId(), name, userName);
                userCache.remove(name);
            }
            dm().updateUser(dirId(), template(userName, json));
            // CREATED is not passed, so the creation time stays; storing only the given keys also
            // leaves an existing externalId in place when the request has none.
            dm().storeUserAttributes(dirId(), userName, attrs(ID, id, EXT_ID, json.optString("externalId", null), LAST_MODIFIED, now()));
            return null;
        });
        return reloadUser(userName);
    }

    public void deleteUser(String id) {
        String name = nameForId(id);
        inTransaction(() -> {
            dm().removeUser(dirId(), name);
            return null;
        });
        // The cache changes only after the host removal has succeeded.
        userCache.remove(name);
        cacheDirty = true;
    }

    private JSONObject reloadUser(String userName) {
        UserWithAttributes user = host(() -> dm().findUserWithAttributesByName(dirId(), userName));
        Map<String, String> scim = new HashMap<>();
        // Only values that are present are copied, so missing attributes stay absent from the map
        // instead of mapping to null.
        SCIM_ATTRS.forEach(key -> {
            if (user.getValue(key) != null) {
                scim.put(key, user.getValue(key));
            }
        });
        userCache.put(userName, scim);
        cacheDirty = true;
        return toUserJson(user, scim);
    }

    private UserTemplateWithAttributes template(String userName, JSONObject json) {
        JSONObject name = json.optJSONObject("name") == null ? new JSONObject() : json.getJSONObject("name");
        String first = name.optString("givenName", "");
        String last = name.optString("familyName", "");
        // Display name falls back from displayName to name.formatted, then to given plus family
        // name, then to userName; e.g. only givenName Ann with userName ann gives Ann.
        String display = StringUtils.firstNonBlank(json.optString("displayName"), name.optString("formatted"),
                (first + " " + last).trim(), userName);
        UserTemplateWithAttributes template = new UserTemplateWithAttributes(userName, dirId());
        template.setFirstName(first);
        template.setLastName(last);
        template.setDisplayName(display);
        template.setEmailAddress(primaryEmail(json));
        // Users are active unless the request sends active false.
        template.setActive(json.optBoolean("active", true));
        return template;
    }

    private static String primaryEmail(JSONObject json) {
        JSONArray emails = json.optJSONArray("emails");
        String email = "";
        // The first email is taken, and any later entry marked primary replaces it, so the last
        // primary wins: [a, b primary, c] gives b, [a, b] gives a, and no emails gives an empty
        // string.
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject e = emails.optJSONObject(i);
            if (e != null && (email.isEmpty() || e.optBoolean("primary"))) {
                email = e.optString("value", email);
            }
        }
        return email;
    }

    private static String requireText(String value, String attribute) {
        // Blank values are rejected as well as missing ones, since optString yields an empty
        // string for a missing key.
        if (StringUtils.isBlank(value)) {
            throw new ScimException(400, "invalidValue", attribute + " is required");
        }
        return value;
    }

    private JSONObject toUserJson(User user, Map<String, String> scim) {
        JSONObject json = new JSONObject();
        json.put("schemas", new JSONArray().put(USER_SCHEMA));
        // As with meta, a null id or externalId leaves the key out of the JSON.
        json.put("id", scim.get(ID));
        json.put("externalId", scim.get(EXT_ID));
        json.put("userName", user.getName());
        json.put("name", new JSONObject().put("givenName", user.getFirstName()).put("familyName", user.getLastName())
                .put("formatted", user.getDisplayName()));
        json.put("displayName", user.getDisplayName());
        // The host keeps a single email, returned as the one primary work address; without one the
        // emails key is left out.
        if (StringUtils.isNotEmpty(user.getEmailAddress())) {
            json.put("emails", new JSONArray().put(new JSONObject().put("value", user.getEmailAddress()).put("type", "work").put("primary", true)));
        }
        json.put("active", user.isActive());
        json.put("meta", meta("User", scim.get(CREATED), scim.get(LAST_MODIFIED)));
        return json;
    }

    /**
     * The SCIM attributes of a user, from the cache or else from the directory.
     */
    private Map<String, String> scimAttrs(String userName) {
        // The cached map itself is returned, so a caller changing it would change the cache.
        Map<String, String> cached = userCache.get(userName);
        if (cached != null) {
            return cached;
        }
        UserWithAttributes user = find(() -> dm().findUserWithAttributesByName(dirId(), userName));
        Map<String, String> scim = new HashMap<>();
        if (user != null) {
            SCIM_ATTRS.forEach(key -> {
                if (user.getValue(key) != null) {
                    scim.put(key, user.getValue(key));
                }
            });
            // Missing users are not cached and get an empty map; a found user without SCIM
            // attributes is cached with an empty map, so later calls skip the lookup.
            userCache.put(userName, scim);
        }
        return scim;
    }

    private String nameForId(String id) {
        String cached = cachedNameFor(ID, id);
        String name = cached;
        // A cached name is checked against the directory because the user may have been renamed or
        // removed outside SCIM; on a miss or a stale entry, the whole cache is reread from the
        // directory, ignoring the file, and the lookup is tried once more.
        if (cached == null || find(() -> dm().findUserByName(dirId(), cached)) == null) {
            readAllUsersIntoCache(true, false);
            name = cachedNameFor(ID, id);
        }
        if (name == null) {
            throw new ScimException(404, null, "User " + id + " not found");
        }
        return name;
    }

    private String cachedNameFor(String key, String value) {
        ensureCache();
        for (Map.Entry<String, Map<String, String>> entry : userCache.entrySet()) {
            // A linear scan that matches ids and externalIds ignoring case and returns the first
            // hit; a null value never matches.
            if (value != null && value.equalsIgnoreCase(entry.getValue().get(key))) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void ensureCache() {
        if (!cacheLoaded) {
            // Never reads the cache file, only the directory.
            readAllUsersIntoCache(false, false);
        }
    }

    public com.atlassian.crowd.embedded.api.User lookupExistingUserFromIdpExternalId(String externalId, long directoryId) {
        // Only answers for this repository's own directory; any other directory id gives null.
        if (directoryId != dirId()) {
            return null;
        }
        String name = cachedNameFor(EXT_ID, externalId);
        return name == null ? null : find(() -> dm().findUserByName(dirId(), name));
    }

    /**
     * Fills the cache from the cache file (when used and present) or from the directory. Without
     * force, a loaded cache is kept.
     */
    public synchronized void readAllUsersIntoCache(boolean force, boolean useCacheFile) {
        if (cacheLoaded && !force) {
            return;
        }
        File zip = zipFile();
        // The file is used only when asked for and when it exists and parses; reading it does not
        // mark the cache dirty, since the file already holds that content.
        if (useCacheFile && zip != null && zip.isFile() && readCacheFile(zip)) {
            cacheLoaded = true;
            return;
        }
        Map<String, Map<String, String>> fresh = new HashMap<>();
        for (User user : host(() -> dm().searchUsers(dirId(), QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS)))) {
            // One attribute lookup per user, so a reload costs one host call per user on top of
            // the search.
            UserWithAttributes withAttrs = find(() -> dm().findUserWithAttributesByName(dirId(), user.getName()));
            if (withAttrs != null && withAttrs.getValue(ID) != null) {
                Map<String, String> scim = new HashMap<>();
                SCIM_ATTRS.forEach(key -> {
                    if (withAttrs.getValue(key) != null) {
                        scim.put(key, withAttrs.getValue(key));
                    }
                });
                fresh.put(user.getName(), scim);
            }
        }
        // putAll and then retainAll replace the content in place, so concurrent readers never see
        // an empty cache mid-reload; users gone from the directory drop out.
        userCache.putAll(fresh);
        userCache.keySet().retainAll(fresh.keySet());
        cacheLoaded = true;
        // Marked dirty so the next considerCacheFileWrite saves what was read from the directory.
        cacheDirty = true;
        log.debug("SCIM tenant {}: {} users read into the cache", tenantId, fresh.size());
    }

    public void clearUserAttributeCache() {
        userCache.clear();
        // The file is left as it is; the next access rereads the directory, because ensureCache
        // never uses the file.
        cacheLoaded = false;
    }

    /**
     * Writes the cache file when the cache changed since the last write.
     */
    public synchronized void considerCacheFileWrite() {
        File zip = zipFile();
        if (!cacheDirty || !cacheLoaded || zip == null) {
            return;
        }
        // Reset before writing and set again on an I/O error, so a later call tries again.
        cacheDirty = false;
        JSONObject json = new JSONObject();
        userCache.forEach((name, scim) -> json.put(name, new JSONObject(scim)));
        // The content is written to a sibling file whose name is prefixed with an underscore and
        // then renamed over the zip; if the rename fails, the old zip is deleted and the rename
        // tried once more.
        File tmp = new File(zip.getParentFile(), "_" + zip.getName());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            // The single entry is named after the cache file, but readCacheFile reads the first
            // entry whatever its name.
            out.putNextEntry(new ZipEntry(cacheFile.getName()));
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Could not write SCIM cache file {}", zip, e);
            cacheDirty = true;
            return;
        }
        if (!tmp.renameTo(zip)) {
            zip.delete();
            tmp.renameTo(zip);
        }
    }

    private File zipFile() {
        // e.g. a cache file named users is kept as users.zip.
        return cacheFile == null ? null : new File(cacheFile.getPath() + ".zip");
    }

    private boolean readCacheFile(File zip) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // An empty zip counts as unreadable, so the caller falls back to the directory.
            if (in.getNextEntry() == null) {
                return false;
            }
            JSONObject json = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            Map<String, Map<String, String>> fresh = new HashMap<>();
            for (String name : json.keySet()) {
                Map<String, String> scim = new HashMap<>();
                JSONObject attrs = json.getJSONObject(name);
                // getString throws for a non-string value; like a parse error, this is caught and
                // makes the caller read the directory instead.
                attrs.keySet().forEach(key -> scim.put(key, attrs.getString(key)));
                fresh.put(name, scim);
            }
            userCache.putAll(fresh);
            userCache.keySet().retainAll(fresh.keySet());
            return true;
        } catch (IOException | RuntimeException e) {
            log.warn("Could not read SCIM cache file {}", zip, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- groups

    private List<GroupWithAttributes> scimGroups() {
        List<GroupWithAttributes> result = new ArrayList<>();
        // Groups are never cached: each group call scans every group with one attribute lookup
        // each, and only groups with a SCIM id count.
        for (Group group : host(() -> dm().searchGroups(dirId(), QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS)))) {
            GroupWithAttributes withAttrs = find(() -> dm().findGroupWithAttributesByName(dirId(), group.getName()));
            if (withAttrs != null && withAttrs.getValue(ID) != null) {
                result.add(withAttrs);
            }
        }
        return result;
    }

    private GroupWithAttributes groupForId(String id) {
        // Group ids match case-sensitively, unlike user ids, which are resolved through the cache
        // ignoring case.
        return scimGroups().stream().filter(g -> id.equals(g.getValue(ID))).findFirst()
                .orElseThrow(() -> new ScimException(404, null, "Group " + id + " not found"));
    }

    public List<JSONObject> listGroups() {
        List<JSONObject> result = new ArrayList<>();
        scimGroups().forEach(group -> result.add(toGroupJson(group)));
        return result;
    }

    public JSONObject getGroup(String id) {
        return toGroupJson(groupForId(id));
    }

    public JSONObject createGroup(JSONObject json) {
        String displayName = requireText(json.optString("displayName"), "displayName");
        // A non-null reason means the policy protects this display name; the group is then stored
        // under the policy's shadow name, or refused with 403 when there is none.
        String reason = groupPolicy.protectionReason(displayName);
        String hostName = hostGroupName(displayName, reason);
        GroupWithAttributes existing = find(() -> dm().findGroupWithAttributesByName(dirId(), hostName));
        // A host group of the same name without a SCIM id is adopted instead of refused.
        if (existing != null && existing.getValue(ID) != null) {
            throw new ScimException(409, "uniqueness", "Group " + displayName + " already exists");
        }
        String id = UUID.randomUUID().toString();
        String time = now();
        inTransaction(() -> {
            if (existing == null) {
                dm().addGroup(dirId(), new GroupTemplate(hostName, dirId(), GroupType.GROUP));
            }
            Map<String, Set<String>> attrs = attrs(ID, id, EXT_ID, json.optString("externalId", null), CREATED, time, LAST_MODIFIED, time);
            if (reason != null) {
                // Keeping the requested name and reason lets toGroupJson return the SCIM name and
                // makes applyGroupPolicy skip this group.
                attrs.putAll(attrs(SHADOW_NAME, displayName, SHADOW_REASON, reason));
            }
            dm().storeGroupAttributes(dirId(), hostName, attrs);
            return null;
        });
        // Members are set outside the creation transaction, so a failure there leaves the group
        // created.
        setMembers(hostName, json.optJSONArray("members"));
        // Re-reading the group scans all groups once more.
        return getGroup(id);
    }

    public JSONObject replaceGroup(String id, JSONObject json) {
        GroupWithAttributes group = groupForId(id);
        String displayName = requireText(json.optString("displayName"), "displayName");
        String reason = groupPolicy.protectionReason(displayName);
        String hostName = hostGroupName(displayName, reason);
        inTransaction(() -> {
            if (!hostName.equals(group.getName())) {
                dm().renameGroup(dirId(), group.getName(), hostName);
            }
            Map<String, Set<String>> attrs = attrs(EXT_ID, json.optString("externalId", null), LAST_MODIFIED, now());
            if (reason != null) {
                attrs.putAll(attrs(SHADOW_NAME, displayName, SHADOW_REASON, reason));
            } else if (group.getValue(SHADOW_NAME) != null) {
                dm().removeGroupAttributes(dirId(), hostName, SHADOW_NAME);
                dm().removeGroupAttributes(dirId(), hostName, SHADOW_REASON);
            }
            dm().storeGroupAttributes(dirId(), hostName, attrs);
            return null;
        });
        // A request without a members array keeps the current members.
        setMembers(hostName, json.optJSONArray("members"));
        return getGroup(id);
    }

    public void deleteGroup(String id) {
        GroupWithAttributes group = groupForId(id);
        inTransaction(() -> {
            dm().removeGroup(dirId(), group.getName());
            return null;
        });
    }

    private String hostGroupName(String displayName, String reason) {
        if (reason == null) {
            return displayName;
        }
        String shadow = groupPolicy.shadowName(displayName);
        if (shadow == null) {
            throw new ScimException(403, null, "Group " + displayName + " is protected (" + reason + ") in this host");
        }
        return shadow;
    }

    private List<String> directMembers(String groupName) {
        // Only direct members are listed, by user name.
        return host(() -> dm().searchDirectGroupRelationships(dirId(),
                QueryBuilder.queryFor(String.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(groupName).returningAtMost(EntityQuery.ALL_RESULTS)));
    }

    /**
     * Makes the SCIM users among the group's direct members exactly the given ones (no list: no
     * change). Users
     * soft-cleaned from the group are not added again; those no longer wanted are forgotten.
     */
    private void setMembers(String groupName, JSONArray members) {
        if (members == null) {
            return;
        }
        // Insertion order keeps additions in the order of the request.
        Set<String> wanted = new LinkedHashSet<>();
        boolean reread = false;
        for (Object m : members) {
            // A member may be an object with a value or a bare id.
            String value = m instanceof JSONObject o ? o.optString("value") : String.valueOf(m);
            String name = cachedNameFor(ID, value);
            // The cache is reread from the directory at most once per call, however many members
            // are unknown; unknown ids are logged and skipped, not rejected.
            if (name == null && !reread) {
                readAllUsersIntoCache(true, false);
                reread = true;
                name = cachedNameFor(ID, value);
            }
            if (name != null) {
                wanted.add(name);
            } else {
                log.debug("SCIM tenant {}: member {} of group {} is no user of this tenant", tenantId, value, groupName);
            }
        }
        Set<String> softCleaned = softCleanedUsers(groupName);
        Set<String> current = new HashSet<>();
        for (String name : directMembers(groupName)) {
            // Host users without a SCIM id are left in the group untouched.
            if (scimAttrs(name).get(ID) != null) {
                current.add(name);
            }
        }
        for (String name : wanted) {
            // Soft-cleaned users stay out even when listed; e.g. wanted {a,b}, current {a,c},
            // soft-cleaned {b}: nothing is added, c is removed, and b stays recorded.
            if (!current.contains(name) && !softCleaned.contains(name)) {
                // Each change runs in its own transaction, so a failure part way keeps the earlier
                // changes.
                inTransaction(() -> {
                    dm().addUserToGroup(dirId(), name, groupName);
                    return null;
                });
            }
        }
        for (String name : current) {
            if (!wanted.contains(name)) {
                inTransaction(() -> {
                    dm().removeUserFromGroup(dirId(), name, groupName);
                    return null;
                });
            }
        }
        for (String name : softCleaned) {
            if (!wanted.contains(name)) {
                // A soft-cleaned user the request no longer lists loses the record, so
                // restoreSoftCleanedMembership will not add them back.
                forgetSoftCleaned(name, groupName);
            }
        }
    }

    /**
     * The users soft-cleaned from the group; the group remembers them under the same attribute
     * name as the users do.
     */
    private Set<String> softCleanedUsers(String groupName) {
        GroupWithAttributes group = find(() -> dm().findGroupWithAttributesByName(dirId(), groupName));
        Set<String> names = group == null ? null : group.getValues(SOFT_CLEANED);
        // Returns a copy, so callers can change the set without touching the group's value.
        return names == null ? new HashSet<>() : new HashSet<>(names);
    }

    private JSONObject toGroupJson(GroupWithAttributes group) {
        JSONArray members = new JSONArray();
        Set<String> names = new LinkedHashSet<>(directMembers(group.getName()));
        // Soft-cleaned users are listed as members although the host removed them, so SCIM clients
        // still see them in the group.
        names.addAll(softCleanedUsers(group.getName()));
        for (String name : names) {
            String id = scimAttrs(name).get(ID);
            if (id != null) {
                members.put(new JSONObject().put("value", id).put("display", name).put("type", "User"));
            }
        }
        JSONObject json = new JSONObject();
        json.put("schemas", new JSONArray().put(GROUP_SCHEMA));
        json.put("id", group.getValue(ID));
        json.put("externalId", group.getValue(EXT_ID));
        // A shadowed group is shown under its original SCIM name.
        json.put("displayName", StringUtils.defaultIfEmpty(group.getValue(SHADOW_NAME), group.getName()));
        json.put("members", members);
        json.put("meta", meta("Group", group.getValue(CREATED), group.getValue(LAST_MODIFIED)));
        return json;
    }

    /**
     * Renames every SCIM group whose name the policy now protects to its shadow name; returns the
     * names of the groups moved.
     */
    public io.vavr.collection.List<String> applyGroupPolicy() {
        List<String> moved = new ArrayList<>();
        for (GroupWithAttributes group : scimGroups()) {
            String name = group.getName();
            // Groups that are already shadowed are skipped; a protected name without a shadow name
            // stays where it is.
            String reason = group.getValue(SHADOW_NAME) == null ? groupPolicy.protectionReason(name) : null;
            String shadow = reason == null ? null : groupPolicy.shadowName(name);
            if (shadow == null) {
                continue;
            }
            // The move is skipped when the shadow name is taken, since the rename would clash.
            if (find(() -> dm().findGroupByName(dirId(), shadow)) != null) {
                log.warn("SCIM group {} not moved: group {} exists already", name, shadow);
                continue;
            }
            inTransaction(() -> {
                dm().renameGroup(dirId(), name, shadow);
                // The old name becomes SHADOW_NAME, so the group keeps its SCIM display name.
                dm().storeGroupAttributes(dirId(), shadow, attrs(SHADOW_NAME, name, SHADOW_REASON, reason, LAST_MODIFIED, now()));
                return null;
            });
            moved.add(name);
        }
        return io.vavr.collection.List.ofAll(moved);
    }

    // ---------------------------------------------------------------- soft-cleaned memberships

    /**
     * The groups the user was soft-cleaned from: removed from them, but restored at the next SSO
     * login.
     */
    public io.vavr.collection.List<String> findSoftCleanedGroupNames(String userName) {
        UserWithAttributes user = find(() -> dm().findUserWithAttributesByName(dirId(), userName));
        Set<String> groups = user == null ? null : user.getValues(SOFT_CLEANED);
        // Sorted for a stable order; an unknown user gives an empty list.
        return groups == null ? io.vavr.collection.List.empty() : io.vavr.collection.List.ofAll(groups).sorted();
    }

    public boolean isSoftCleaned(String userName) {
        return !findSoftCleanedGroupNames(userName).isEmpty();
    }

    public boolean isSoftCleanedFrom(String userName, String groupName) {
        // Group names match ignoring case.
        return findSoftCleanedGroupNames(userName).exists(groupName::equalsIgnoreCase);
    }

    /**
     * Removes the user from the group and remembers it; false when the user was no member.
     */
    public boolean softCleanMembership(String userName, String groupName) {
        try {
            inTransaction(() -> {
                // Throws not-found when the user is no direct member, and the catch below turns
                // this into false; user and group records are then updated in the same
                // transaction, keeping them in step.
                dm().removeUserFromGroup(dirId(), userName, groupName);
                Set<String> groups = new HashSet<>(findSoftCleanedGroupNames(userName).toJavaList());
                groups.add(groupName);
                dm().storeUserAttributes(dirId(), userName, Collections.singletonMap(SOFT_CLEANED, groups));
                // Called directly rather than through find, so a missing group fails the whole
                // step and gives false.
                GroupWithAttributes group = dm().findGroupWithAttributesByName(dirId(), groupName);
                Set<String> users = new HashSet<>(group.getValues(SOFT_CLEANED) == null ? Set.of() : group.getValues(SOFT_CLEANED));
                users.add(userName);
                dm().storeGroupAttributes(dirId(), groupName, Collections.singletonMap(SOFT_CLEANED, users));
                return null;
            });
            return true;
        } catch (RuntimeException e) {
            log.debug("Membership of {} in {} not soft-cleaned: {}", userName, groupName, e.getMessage());
            return false;
        }
    }

    public boolean restoreSoftCleanedMembership(String userName, String groupName) {
        // Only the user's own record counts; the group's record is not consulted.
        if (!isSoftCleanedFrom(userName, groupName)) {
            return false;
        }
        try {
            inTransaction(() -> {
                // If the group no longer exists, nothing is added, but the record is still
                // forgotten and true is returned.
                if (find(() -> dm().findGroupByName(dirId(), groupName)) != null) {
                    try {
                        dm().addUserToGroup(dirId(), userName, groupName);
                    } catch (Exception e) {
                        // An existing membership counts as restored.
                        if (!e.getClass().getSimpleName().contains("AlreadyExists")) {
                            throw e;
                        }
                    }
                }
                return null;
            });
        } catch (RuntimeException e) {
            log.warn("Soft-cleaned membership of {} in {} not restored: {}", userName, groupName, e.getMessage());
            return false;
        }
        // Forgotten in a separate transaction after the add.
        forgetSoftCleaned(userName, groupName);
        return true;
    }

    public io.vavr.collection.List<String> restoreSoftCleanedMemberships(String userName) {
        // Returns the groups actually restored; groups that failed stay recorded for a later try.
        return findSoftCleanedGroupNames(userName).filter(group -> restoreSoftCleanedMembership(userName, group));
    }

    private void forgetSoftCleaned(String userName, String groupName) {
        // The group is dropped from the user's record ignoring case, while the user's name is
        // removed from the group's record only on an exact match.
        Set<String> groups = new HashSet<>(findSoftCleanedGroupNames(userName).filter(g -> !g.equalsIgnoreCase(groupName)).toJavaList());
        inTransaction(() -> {
            if (groups.isEmpty()) {
                // The attribute is removed when no group is left, so isSoftCleaned turns false.
                dm().removeUserAttributes(dirId(), userName, SOFT_CLEANED);
            } else {
                dm().storeUserAttributes(dirId(), userName, Collections.singletonMap(SOFT_CLEANED, groups));
            }
            GroupWithAttributes group = find(() -> dm().findGroupWithAttributesByName(dirId(), groupName));
            if (group != null && group.getValues(SOFT_CLEANED) != null) {
                Set<String> users = new HashSet<>(group.getValues(SOFT_CLEANED));
                users.remove(userName);
                if (users.isEmpty()) {
                    dm().removeGroupAttributes(dirId(), groupName, SOFT_CLEANED);
                } else {
                    dm().storeGroupAttributes(dirId(), groupName, Collections.singletonMap(SOFT_CLEANED, users));
                }
            }
            return null;
        });
    }
}
