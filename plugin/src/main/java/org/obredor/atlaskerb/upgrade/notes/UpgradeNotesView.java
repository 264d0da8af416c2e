/*
 * Turns the note catalogue from UpgradeNotes and an UpgradeNotesState into render-ready values and
 * JSON. releases groups notes by the version they appeared in and counts required and verified
 * notes per release. noteChanged and releaseVerified rebuild every release, find one note or one
 * release, and pass it to changed. changed builds a patch holding item states, counts and the
 * newest history row. history maps each event's ids to note titles, newest first. Nothing is
 * cached, so each call reflects the state passed in.
 */
package org.obredor.atlaskerb.upgrade.notes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.utils.Version;

/**
 * Presentation shaping for upgrade notes: which version a note belongs to, the per-release
 * status, the history rows, and the JSON change payloads.
 */
public final class UpgradeNotesView {

    /** One note with everything the notes list renders. */
    public static final class Item {

        private final UpgradeNote note;
        private final boolean required;
        private final UpgradeNotesState.Verification verification;

        Item(UpgradeNote note, boolean required, UpgradeNotesState.Verification verification) {
            this.note = note;
            this.required = required;
            this.verification = verification;
        }

        public UpgradeNote getNote() {
            return note;
        }

        /** Required, or used by the running configuration. */
        public boolean isUsed() {
            // Items with this flag set sort ahead of the others within their release.
            return required || note.isUsedByConfiguration();
        }

        public boolean isVerified() {
            // True for any verification entry, even when the note is not currently required.
            return verification != null;
        }

        public String getVerifiedBy() {
            return verification == null ? null : verification.getBy();
        }

        public String getVerifiedDate() {
            return verification == null ? null : verification.getDate();
        }
    }

    /** One release's group of notes plus its status line. */
    public static final class Release {

        private final String version;
        private final List<Item> items;
        /**
         * True for the first release or while it still has unverified required notes.
         */
        private final boolean open;
        private final int required;
        private final int requiredVerified;

        Release(String version, List<Item> items, boolean open, int required, int requiredVerified) {
            this.version = version;
            this.items = Collections.unmodifiableList(items);
            this.open = open;
            this.required = required;
            this.requiredVerified = requiredVerified;
        }

        public String getVersion() {
            return version;
        }

        public List<Item> getItems() {
            return items;
        }

        public boolean isOpen() {
            return open;
        }

        public int getRequired() {
            return required;
        }

        public int getRequiredVerified() {
            return requiredVerified;
        }
    }

    /** One history row: date, user, action text and the titles of the affected notes. */
    public static final class HistoryRow {

        private final UpgradeNotesState.Event event;
        private final List<String> titles;

        HistoryRow(UpgradeNotesState.Event event, List<String> titles) {
            this.event = event;
            this.titles = Collections.unmodifiableList(titles);
        }

        public String getDate() {
            return event.getDate();
        }

        public String getBy() {
            return event.getBy();
        }

        public String getActionText() {
            // Any other action, including VERIFIED, an empty string from parse or an unknown
            // value, reads as a plain verification.
            switch (event.getAction()) {
                case UpgradeNotesState.VERIFIED_ALL:
                    return "Marked all as verified";
                case UpgradeNotesState.UNVERIFIED:
                    return "Marked as not verified";
                default:
                    return "Marked as verified";
            }
        }

        public List<String> getTitles() {
            return titles;
        }
    }

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private UpgradeNotesView() {
    }

    /**
     * Releases come out in the order UpgradeNotes.releases gives them; a note whose since-version
     * matches none of them appears in no release.
     */
    static List<Release> releases(UpgradeNotes.Instance instance, UpgradeNotesState state) {
        List<UpgradeNote> notes = UpgradeNotes.all(instance);
        List<Release> releases = new ArrayList<>();
        List<Version> versions = UpgradeNotes.releases(instance);
        for (int i = 0; i < versions.size(); i++) {
            String version = versions.get(i).getVersionNumber();
            // Matching is exact string equality on the version number; the sort is stable, so used
            // notes move first and otherwise keep catalogue order.
            List<Item> items = notes.stream()
                    .filter(n -> n.getSinceVersion().equals(version))
                    .map(n -> new Item(n, state.getRequired().contains(n.getId()),
                            state.getVerified().get(n.getId())))
                    .sorted((a, b) -> Boolean.compare(b.isUsed(), a.isUsed()))
                    .collect(Collectors.toList());
            // Required counts only the notes of this release that are required; verified but
            // unrequired notes are excluded from both counts. For example, 3 required with 1
            // verified gives 3 and 1.
            int required = (int) items.stream()
                    .filter(item -> state.getRequired().contains(item.note.getId())).count();
            int requiredVerified = (int) items.stream()
                    .filter(item -> state.getRequired().contains(item.note.getId()))
                    .filter(Item::isVerified).count();
            // Index 0 is always open; later releases open only while required exceeds
            // requiredVerified, e.g. 3 and 1 keeps it open.
            releases.add(new Release(version, items, i == 0 || requiredVerified < required,
                    required, requiredVerified));
        }
        return releases;
    }

    static JSONObject noteChanged(UpgradeNotes.Instance instance, UpgradeNotesState state,
                                  String noteId) {
        // Returns the patch for the first item with this id, or null when no release contains it.
        for (Release release : releases(instance, state)) {
            for (Item item : release.getItems()) {
                if (item.getNote().getId().equals(noteId)) {
                    return changed(instance, state, release,
                            Collections.singletonList(item));
                }
            }
        }
        return null;
    }

    /**
     * Every item in the release is patched, required or not; an unknown version returns null.
     */
    static JSONObject releaseVerified(UpgradeNotes.Instance instance, UpgradeNotesState state,
                                      String version) {
        for (Release release : releases(instance, state)) {
            if (release.getVersion().equals(version)) {
                return changed(instance, state, release, release.getItems());
            }
        }
        return null;
    }

    /**
     * Change payload: the patched items plus the release status and the newest history row.
     */
    private static JSONObject changed(UpgradeNotes.Instance instance, UpgradeNotesState state,
                                      Release release, List<Item> items) {
        JSONArray patchedItems = new JSONArray();
        for (Item item : items) {
            patchedItems.put(new JSONObject()
                    .put("id", item.getNote().getId())
                    .put("verified", item.isVerified())
                    .put("verifiedBy", item.getVerifiedBy())
                    .put("verifiedDate", item.getVerifiedDate()));
        }
        JSONObject json = new JSONObject();
        json.put("notes", patchedItems);
        // toVerify is per release, e.g. 3 required minus 1 verified gives 2, while unverifiedCount
        // covers every required id in the state, including ids with no note in any release.
        json.put("toVerify", release.getRequired() - release.getRequiredVerified());
        json.put("unverifiedCount", state.unverifiedRequired().size());
        List<HistoryRow> history = history(instance, state);
        // Only the newest history row is included.
        if (!history.isEmpty()) {
            // history is reversed before returning, so index 0 is the most recent event.
            HistoryRow newest = history.get(0);
            json.put("history", new JSONObject()
                    .put("date", newest.getDate())
                    .put("by", newest.getBy())
                    .put("actionText", newest.getActionText())
                    .put("titles", new JSONArray(newest.getTitles())));
        }
        return json;
    }

    /** Newest first. */
    static List<HistoryRow> history(UpgradeNotes.Instance instance, UpgradeNotesState state) {
        // Note ids must be unique across the catalogue, since Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, String> titles = UpgradeNotes.all(instance).stream()
                .collect(Collectors.toMap(UpgradeNote::getId, UpgradeNote::getTitle));
        List<HistoryRow> rows = new ArrayList<>();
        for (UpgradeNotesState.Event event : state.getHistory()) {
            rows.add(new HistoryRow(event,
                    event.getIds().stream()
                            .map(id -> titles.getOrDefault(id, id))
                            .collect(Collectors.toList())));
        }
        // The state keeps events oldest-first, so reversing gives the newest-first order changed
        // relies on.
        Collections.reverse(rows);
        return rows;
    }
}
