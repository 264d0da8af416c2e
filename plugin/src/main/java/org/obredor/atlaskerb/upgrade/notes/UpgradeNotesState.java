/*
 * Keeps one instance's upgrade-note progress in three parts: the required note ids in insertion
 * order, a verification per note id, and an oldest-first list of close/reopen events. Reads go
 * through unmodifiable views, and the mutators are package-private, so only code in this package
 * changes the state. parse rebuilds the state from the JSON that serialize writes, under the keys
 * required, verified and history. It falls back to an empty state on blank input or any
 * JSONException.
 */
package org.obredor.atlaskerb.upgrade.notes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregate state of one instance's upgrade notes: the notes that are required, the notes closed
 * as verified, and a history of close/reopen events. "Needs verification" is always recomputed
 * from {@code required minus verified} on the fly. Persisted as JSON.
 */
public final class UpgradeNotesState {

    private static final Logger log = LoggerFactory.getLogger(UpgradeNotesState.class);

    /**
     * Values stored in Event.action: unverify always records UNVERIFIED itself, while verify
     * records whatever action string its caller passes.
     */
    public static final String VERIFIED = "verified";
    public static final String UNVERIFIED = "unverified";
    public static final String VERIFIED_ALL = "verifiedAll";

    /** Who closed a note as verified, and when. */
    public static final class Verification {

        private final String by;
        private final String date;

        Verification(String by, String date) {
            this.by = by;
            this.date = date;
        }

        public String getBy() {
            return by;
        }

        public String getDate() {
            return date;
        }
    }

    /** One close/reopen decision. */
    public static final class Event {

        private final String date;
        private final String by;
        private final String action;
        private final List<String> ids;

        Event(String date, String by, String action, List<String> ids) {
            this.date = date;
            this.by = by;
            this.action = action;
            // The list is wrapped, not copied, so its contents are only as fixed as the list the
            // caller hands in; verify passes a fresh copy for this reason.
            this.ids = Collections.unmodifiableList(ids);
        }

        public String getDate() {
            return date;
        }

        public String getBy() {
            return by;
        }

        public String getAction() {
            return action;
        }

        public List<String> getIds() {
            return ids;
        }
    }

    /**
     * Insertion order is kept, so unverifiedRequired and serialize list ids in the order they were
     * first required; adding an id again neither duplicates nor moves it.
     */
    private final Set<String> required = new LinkedHashSet<>();
    /**
     * Keyed by note id; an id may be verified without being required, and such entries never count
     * towards unverifiedRequired.
     */
    private final Map<String, Verification> verified = new LinkedHashMap<>();
    /**
     * Oldest event first; the class only ever appends to it.
     */
    private final List<Event> history = new ArrayList<>();

    /**
     * A live read-only view, so later mutator calls show through it rather than being frozen at
     * call time.
     */
    public Set<String> getRequired() {
        return Collections.unmodifiableSet(required);
    }

    public Map<String, Verification> getVerified() {
        return Collections.unmodifiableMap(verified);
    }

    public List<Event> getHistory() {
        return Collections.unmodifiableList(history);
    }

    /** Required notes that are not (yet) closed as verified, in the order they were required. */
    public Set<String> unverifiedRequired() {
        // A copy is filtered so required itself is untouched; e.g. required [a, b, c] with b
        // verified gives [a, c].
        Set<String> unverified = new LinkedHashSet<>(required);
        unverified.removeAll(verified.keySet());
        return unverified;
    }

    // --- mutators ---

    void require(Collection<String> ids) {
        required.addAll(ids);
    }

    /** Replaces one required id by the given ids, if the old one is required. */
    void replaceRequired(String id, Collection<String> replacements) {
        // Replacements go to the end, not to the old id's position: required [a, b, c] with b
        // replaced by [d] becomes [a, c, d]. Any verification of the old id is left in place.
        if (required.remove(id)) {
            required.addAll(replacements);
        }
    }

    void retainRequired(Collection<String> ids) {
        // Only required shrinks; verifications and history for dropped ids are kept.
        required.retainAll(ids);
    }

    void verify(Collection<String> ids, String by, String date, String action) {
        for (String id : ids) {
            // A repeated verification of the same id overwrites the earlier user and date.
            verified.put(id, new Verification(by, date));
        }
        // One event per call, even for an empty id collection; the ids are copied so later changes
        // to the caller's collection do not alter the event.
        history.add(new Event(date, by, action, new ArrayList<>(ids)));
    }

    void unverify(String id, String by, String date) {
        // An event is recorded only if the id was actually verified, so reopening an open note
        // leaves history unchanged.
        if (verified.remove(id) != null) {
            history.add(new Event(date, by, UNVERIFIED, Collections.singletonList(id)));
        }
    }

    // --- persistence ---

    static UpgradeNotesState parse(String json) {
        UpgradeNotesState state = new UpgradeNotesState();
        // Null or whitespace-only input yields an empty state without touching the JSON parser.
        if (StringUtils.isBlank(json)) {
            return state;
        }
        try {
            JSONObject root = new JSONObject(json);
            // A missing required array gives strings(null), an empty list.
            state.required.addAll(strings(root.optJSONArray("required")));
            JSONObject verified = root.optJSONObject("verified");
            if (verified != null) {
                for (String id : verified.keySet()) {
                    // getJSONObject throws JSONException when an entry is not an object, which
                    // discards the whole document below.
                    JSONObject v = verified.getJSONObject(id);
                    // optString returns an empty string for a missing user or date instead of
                    // failing.
                    state.verified.put(id, new Verification(v.optString("by"), v.optString("date")));
                }
            }
            JSONArray history = root.optJSONArray("history");
            for (int i = 0; history != null && i < history.length(); i++) {
                JSONObject e = history.getJSONObject(i);
                state.history.add(new Event(e.optString("date"), e.optString("by"),
                        e.optString("action"), strings(e.optJSONArray("ids"))));
            }
        } catch (JSONException e) {
            log.warn("Could not read the upgrade notes state", e);
            // A fresh empty state is returned, not the partly filled one, so one bad entry loses
            // all three parts.
            return new UpgradeNotesState();
        }
        return state;
    }

    String serialize() {
        JSONObject verified = new JSONObject();
        this.verified.forEach((id, v) ->
                verified.put(id, new JSONObject().put("by", v.by).put("date", v.date)));
        JSONArray history = new JSONArray();
        for (Event e : this.history) {
            history.put(new JSONObject().put("date", e.date).put("by", e.by)
                    .put("action", e.action).put("ids", new JSONArray(e.ids)));
        }
        return new JSONObject()
                .put("required", new JSONArray(required))
                .put("verified", verified)
                .put("history", history)
                .toString();
    }

    /**
     * A null array yields an empty list, which lets parse treat missing keys as empty.
     */
    private static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }
}
