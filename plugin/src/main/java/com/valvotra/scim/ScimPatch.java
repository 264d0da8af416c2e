/*
 * Changes a resource's JSON object in place from a SCIM PATCH body. With an "Operations" array,
 * each operation's name is checked and the operation is sent to the private apply; otherwise
 * applyV1 merges the body. The private apply uses resolve to choose the target object, either the
 * resource or an extension object inside it. It then splits the path into attribute, bracket
 * filter and sub-attribute, and changes a plain value, an object or the array elements that
 * ScimFilter selects. Names are matched ignoring case through keyOf, so existing keys keep their
 * stored spelling.
 */
package com.valvotra.scim;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PATCH applied to the JSON form of a resource. SCIM 2.0: "Operations" of add / replace / remove
 * (any case) with paths such as {@code active}, {@code name.givenName},
 * {@code emails[type eq "work"].value}, {@code members[value eq "id"]} or none. SCIM 1.1: a
 * partial resource whose multi-valued elements carry {@code "operation": "delete"} and whose
 * {@code meta.attributes} lists attributes to clear.
 */
public final class ScimPatch {

    /**
     * Matches a filter of the form attr eq "text"; used to seed a new element when add or replace
     * finds no matching one.
     */
    private static final Pattern SIMPLE_EQ = Pattern.compile("^\\s*(\\S+)\\s+eq\\s+\"(.*)\"\\s*$", Pattern.CASE_INSENSITIVE);

    private ScimPatch() {
    }

    public static void apply(JSONObject resource, JSONObject patch) {
        if (!patch.has("Operations")) {
            applyV1(resource, patch);
            return;
        }
        // Operations run in order, each on the result of the one before; an unknown op throws with
        // the earlier changes already made.
        for (Object o : patch.getJSONArray("Operations")) {
            JSONObject op = (JSONObject) o;
            String name = op.optString("op", "").toLowerCase();
            if (!name.equals("add") && !name.equals("replace") && !name.equals("remove")) {
                throw new ScimException(400, "invalidSyntax", "Unknown PATCH op '" + op.optString("op") + "'");
            }
            apply(resource, name, op.optString("path", ""), op.opt("value"));
        }
    }

    private static void apply(JSONObject resource, String op, String path, Object value) {
        if (path.isEmpty()) {
            if (op.equals("remove") || !(value instanceof JSONObject)) {
                // remove without a path fails as noTarget; add or replace without a path needs an
                // object and otherwise fails as invalidValue.
                throw new ScimException(400, op.equals("remove") ? "noTarget" : "invalidValue", "PATCH " + op + " without path needs an object value");
            }
            JSONObject values = (JSONObject) value;
            for (String key : values.keySet()) {
                // A non-core URN key holding an object is split into its sub-attributes, each
                // applied with the path key + ":" + sub, so resolve places it in that extension
                // object.
                if (key.startsWith("urn:") && values.get(key) instanceof JSONObject ext && !key.contains(":core:")) {
                    for (String sub : ext.keySet()) {
                        apply(resource, op, key + ":" + sub, ext.get(sub));
                    }
                } else {
                    apply(resource, op, key, values.get(key));
                }
            }
            return;
        }
        // remove passes create false, so removing from an absent extension works on a detached
        // object and leaves the resource as it was.
        Object[] target = resolve(resource, path, !op.equals("remove"));
        JSONObject container = (JSONObject) target[0];
        String attrPath = (String) target[1];
        String attr;
        String filter = null;
        String sub = null;
        int bracket = attrPath.indexOf('[');
        if (bracket >= 0) {
            int close = attrPath.lastIndexOf(']');
            if (close < bracket) {
                throw new ScimException(400, "invalidPath", "Invalid path " + path);
            }
            attr = attrPath.substring(0, bracket);
            filter = attrPath.substring(bracket + 1, close);
            // A sub-attribute needs a dot and at least one character after the bracket:
            // emails[type eq "work"].value gives attr emails, filter type eq "work" and sub value.
            if (attrPath.length() > close + 2 && attrPath.charAt(close + 1) == '.') {
                sub = attrPath.substring(close + 2);
            }
        } else {
            int dot = attrPath.indexOf('.');
            attr = dot < 0 ? attrPath : attrPath.substring(0, dot);
            // Without brackets only the first dot splits, so name.givenName gives attr name and
            // sub givenName.
            sub = dot < 0 ? null : attrPath.substring(dot + 1);
        }
        String key = keyOf(container, attr);
        Object current = container.opt(key);

        if (filter == null && sub == null) {
            if (op.equals("remove")) {
                // remove with a value drops just the listed elements, e.g. members with
                // [{"value":"id1"}]; without a value a multi-valued attribute becomes [] and any
                // other attribute is deleted.
                if (value != null && current instanceof JSONArray array) {
                    removeElements(array, asArray(value));
                } else if (current instanceof JSONArray) {
                    container.put(key, new JSONArray());
                } else {
                    container.remove(key);
                }
            } else if (op.equals("add") && current instanceof JSONArray array) {
                for (Object element : asArray(value)) {
                    // An equal element is removed first, so add does not duplicate it; the new
                    // element goes at the end.
                    removeElements(array, new JSONArray().put(element));
                    array.put(element);
                }
            } else if (current instanceof JSONObject object && value instanceof JSONObject add) {
                // An object value is merged key by key into an existing object instead of
                // replacing it.
                add.keySet().forEach(k -> object.put(keyOf(object, k), add.get(k)));
            } else {
                container.put(key, value);
            }
            return;
        }
        if (filter == null) {
            // A missing or non-object attribute is replaced by a new object before the
            // sub-attribute is set.
            JSONObject object = current instanceof JSONObject o ? o : new JSONObject();
            setLeaf(object, op, sub, value);
            container.put(key, object);
            return;
        }
        Predicate<JSONObject> matcher = ScimFilter.parse(filter);
        JSONArray array = current instanceof JSONArray a ? a : new JSONArray();
        List<JSONObject> matched = new ArrayList<>();
        // Walks backwards so array.remove(i) does not shift indexes still to be visited; matched
        // therefore holds the elements last first.
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) instanceof JSONObject element && matcher.test(element)) {
                matched.add(element);
                if (op.equals("remove") && sub == null) {
                    array.remove(i);
                }
            }
        }
        if (op.equals("remove")) {
            if (sub != null) {
                for (JSONObject element : matched) {
                    element.remove(keyOf(element, sub));
                }
            }
        } else {
            // add or replace with no match creates one element; for a simple eq filter it starts
            // with that pair, so emails[type eq "work"].value adds {"type":"work","value":...}.
            if (matched.isEmpty()) {
                JSONObject element = new JSONObject();
                Matcher eq = SIMPLE_EQ.matcher(filter);
                if (eq.matches()) {
                    element.put(eq.group(1), eq.group(2));
                }
                array.put(element);
                matched.add(element);
            }
            for (JSONObject element : matched) {
                if (sub != null) {
                    setLeaf(element, op, sub, value);
                } else if (value instanceof JSONObject replacement) {
                    // Without a sub-attribute only an object value is merged into each matched
                    // element; other values leave them unchanged.
                    replacement.keySet().forEach(k -> element.put(keyOf(element, k), replacement.get(k)));
                }
            }
        }
        // Stored back because array may be the new one created above.
        container.put(key, array);
    }

    private static void setLeaf(JSONObject object, String op, String sub, Object value) {
        if (op.equals("remove")) {
            object.remove(keyOf(object, sub));
        } else {
            object.put(keyOf(object, sub), value);
        }
    }

    private static JSONArray asArray(Object value) {
        return value instanceof JSONArray a ? a : new JSONArray().put(value);
    }

    /**
     * Removes the elements equal to one of the given ones, comparing their "value" when both are
     * objects.
     */
    private static void removeElements(JSONArray array, JSONArray toRemove) {
        // Backwards again so removals skip nothing; break stops after the first equal entry.
        for (int i = array.length() - 1; i >= 0; i--) {
            Object element = array.opt(i);
            for (Object r : toRemove) {
                Object a = element instanceof JSONObject o ? o.opt("value") : element;
                Object b = r instanceof JSONObject o ? o.opt("value") : r;
                // Compared as text, so 5 and "5" are equal; a null on either side never matches.
                if (a != null && b != null && a.toString().equals(b.toString())) {
                    array.remove(i);
                    break;
                }
            }
        }
    }

    private static void applyV1(JSONObject resource, JSONObject patch) {
        JSONObject meta = patch.optJSONObject("meta");
        // meta.attributes clears whole attributes before the rest of the body is applied, so the
        // body can set them again.
        if (meta != null && meta.optJSONArray("attributes") != null) {
            for (Object attr : meta.getJSONArray("attributes")) {
                resource.remove(keyOf(resource, attr.toString()));
            }
        }
        for (String key : patch.keySet()) {
            if (key.equals("schemas") || key.equals("meta")) {
                continue;
            }
            Object value = patch.get(key);
            String k = keyOf(resource, key);
            if (value instanceof JSONArray changes && resource.opt(k) instanceof JSONArray current) {
                for (Object change : changes) {
                    removeElements(current, new JSONArray().put(change));
                    // An element marked "operation":"delete" is only removed; any other element
                    // replaces its equal and is appended.
                    if (!(change instanceof JSONObject c && "delete".equalsIgnoreCase(c.optString("operation")))) {
                        current.put(change);
                    }
                }
            } else {
                // Non-array values, or arrays where the resource holds no array, replace the
                // attribute wholesale.
                resource.put(k, value);
            }
        }
    }

    /**
     * Splits a path into the object it applies to and the path inside it. A schema URN prefix
     * selects the extension object of that name; core schema URNs select the resource itself.
     */
    static Object[] resolve(JSONObject resource, String path, boolean create) {
        if (path.regionMatches(true, 0, "urn:", 0, 4)) {
            int end = path.indexOf('[') < 0 ? path.length() : path.indexOf('[');
            // The schema ends at the last colon before any '[', so urn:x:User:userName gives
            // schema urn:x:User and rest userName.
            int colon = path.lastIndexOf(':', end);
            String schema = path.substring(0, colon);
            String rest = path.substring(colon + 1);
            if (schema.contains(":core:")) {
                return new Object[]{resource, rest};
            }
            String key = keyOf(resource, schema);
            if (!(resource.opt(key) instanceof JSONObject)) {
                if (!create) {
                    // Without create, a missing extension resolves to a new empty object that is
                    // not attached to the resource.
                    return new Object[]{new JSONObject(), rest};
                }
                resource.put(key, new JSONObject());
            }
            return new Object[]{resource.getJSONObject(key), rest};
        }
        return new Object[]{resource, path};
    }

    /**
     * The key already in the object that equals the name ignoring case, else the name itself.
     */
    static String keyOf(JSONObject object, String name) {
        // Linear scan; when several keys differ only by case, the first one in keySet order wins.
        for (String key : object.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }
}
