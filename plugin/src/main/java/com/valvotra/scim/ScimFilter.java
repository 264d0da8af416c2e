/*
 * Compiles a SCIM filter string into a Predicate over a resource's JSON. tokenize splits the text
 * into words, bracket characters and Quoted literals. A recursive-descent parser then walks that
 * list with the cursor pos: or binds looser than and, and and looser than not, parentheses and
 * value paths. Each comparison becomes a lambda that gathers the attribute's values with values
 * and matches when any one of them passes compare. Each ScimFilter instance serves a single parse,
 * since pos is never reset.
 */
package com.valvotra.scim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SCIM filter expressions (RFC 7644 3.4.2.2) evaluated on the JSON form of a resource: the
 * operators eq ne co sw ew gt ge lt le pr, and / or / not, parentheses and value paths such as
 * {@code emails[type eq "work" and value co "@example.org"]}. Strings compare ignoring case.
 */
public final class ScimFilter {

    /**
     * Marks a token that came from a quoted string, so a quoted "and" is a value and not the
     * keyword.
     */
    private record Quoted(String value) {
    }

    private final List<Object> tokens;
    /**
     * Index of the next unread token, advanced by next, expect and the parse methods.
     */
    private int pos;

    private ScimFilter(List<Object> tokens) {
        this.tokens = tokens;
    }

    /**
     * Throws ScimException 400 invalidFilter for a malformed filter.
     */
    public static Predicate<JSONObject> parse(String filter) {
        ScimFilter parser = new ScimFilter(tokenize(filter));
        Predicate<JSONObject> result = parser.parseOr();
        // Tokens left over mean the text continues past a complete expression, e.g. a eq 1 ).
        if (parser.pos != parser.tokens.size()) {
            throw invalid("unexpected '" + parser.tokens.get(parser.pos) + "'");
        }
        return result;
    }

    private static ScimException invalid(String detail) {
        return new ScimException(400, "invalidFilter", "Invalid filter: " + detail);
    }

    private static List<Object> tokenize(String s) {
        List<Object> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("()[]".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    // A backslash makes the next character literal, so \" yields a quote; a
                    // backslash that is the last character is appended as is, and the string then
                    // counts as unterminated.
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                if (i >= s.length()) {
                    throw invalid("unterminated string");
                }
                i++;
                tokens.add(new Quoted(sb.toString()));
            } else {
                int start = i;
                // Bare words end at whitespace, a bracket or a quote, so name.givenName and eq are
                // single tokens.
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "()[]\"".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(s.substring(start, i));
            }
        }
        return tokens;
    }

    private Object next() {
        if (pos >= tokens.size()) {
            throw invalid("unexpected end");
        }
        return tokens.get(pos++);
    }

    private boolean peekWord(String word) {
        // Ignores case, so AND and and both match; Quoted tokens never match.
        return pos < tokens.size() && tokens.get(pos) instanceof String t && t.equalsIgnoreCase(word);
    }

    private void expect(String word) {
        if (!peekWord(word)) {
            throw invalid("expected '" + word + "'");
        }
        pos++;
    }

    private Predicate<JSONObject> parseOr() {
        Predicate<JSONObject> left = parseAnd();
        while (peekWord("or")) {
            pos++;
            // Left-associative: a or b or c becomes (a or b) or c.
            left = left.or(parseAnd());
        }
        return left;
    }

    private Predicate<JSONObject> parseAnd() {
        Predicate<JSONObject> left = parseUnary();
        while (peekWord("and")) {
            pos++;
            left = left.and(parseUnary());
        }
        return left;
    }

    private Predicate<JSONObject> parseUnary() {
        if (peekWord("not")) {
            pos++;
            // Parentheses must follow not, so not a eq 1 is rejected.
            expect("(");
            Predicate<JSONObject> inner = parseOr();
            expect(")");
            return inner.negate();
        }
        if (peekWord("(")) {
            pos++;
            Predicate<JSONObject> inner = parseOr();
            expect(")");
            return inner;
        }
        Object attrToken = next();
        // Rejects a quoted token or a bracket where an attribute name belongs.
        if (!(attrToken instanceof String attr) || "()[]".contains(attr)) {
            throw invalid("attribute expected");
        }
        if (peekWord("[")) {
            pos++;
            Predicate<JSONObject> inner = parseOr();
            expect("]");
            // Value path: the inner filter is tried on each object element of the attribute;
            // emails[type eq "work"] matches when any email object has type work, and non-object
            // elements are skipped.
            return resource -> values(resource, attr).stream().anyMatch(v -> v instanceof JSONObject o && inner.test(o));
        }
        String op = String.valueOf(next()).toLowerCase();
        if (!List.of("eq", "ne", "co", "sw", "ew", "gt", "ge", "lt", "le", "pr").contains(op)) {
            throw invalid("unknown operator '" + op + "'");
        }
        if (op.equals("pr")) {
            // Present means at least one value that is neither absent, JSON null nor the empty
            // string.
            return resource -> values(resource, attr).stream().anyMatch(v -> v != null && v != JSONObject.NULL && !"".equals(v));
        }
        Object value = literal(next());
        // op and value are fixed at parse time, so evaluating the predicate only compares.
        return resource -> values(resource, attr).stream().anyMatch(v -> compare(op, v, value));
    }

    private static Object literal(Object token) {
        if (token instanceof Quoted q) {
            return q.value();
        }
        // Unquoted values must be true, false, null or a number; a bare word such as abc is
        // rejected.
        String word = (String) token;
        switch (word.toLowerCase()) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                try {
                    return new BigDecimal(word);
                } catch (NumberFormatException e) {
                    throw invalid("bad value '" + word + "'");
                }
        }
    }

    private static boolean compare(String op, Object actual, Object expected) {
        // An element object with a "value" key is compared through that value, so emails eq "x"
        // can match {"value":"x"}.
        if (actual instanceof JSONObject o && o.has("value")) {
            actual = o.get("value");
        }
        if (actual == JSONObject.NULL) {
            actual = null;
        }
        int cmp;
        if (expected == null || actual == null) {
            // With null on exactly one side, gt and ge return false here because cmp 1 below would
            // count as greater; the other operators get cmp 1, so only ne is true. Both null gives
            // cmp 0, so eq, ge and le hold.
            if (expected != actual && (op.equals("gt") || op.equals("ge"))) {
                return false;
            }
            cmp = expected == actual ? 0 : 1;
        } else if (expected instanceof BigDecimal n && actual instanceof Number) {
            // Both sides go through BigDecimal.compareTo, so 1 and 1.0 are equal.
            cmp = new BigDecimal(actual.toString()).compareTo(n);
        } else if (expected instanceof Boolean b) {
            // Booleans compare as text ignoring case, so a stored "TRUE" string matches true.
            cmp = b.toString().equalsIgnoreCase(actual.toString()) ? 0 : 1;
        } else {
            // All other cases compare lowercased text: co, sw and ew answer directly, and the rest
            // use lexicographic order, so a numeric filter value against a string attribute also
            // lands here: "10" gt 9 compares "10" with "9" and is false.
            String a = actual.toString().toLowerCase();
            String e = expected.toString().toLowerCase();
            switch (op) {
                case "co": return a.contains(e);
                case "sw": return a.startsWith(e);
                case "ew": return a.endsWith(e);
                default: cmp = a.compareTo(e);
            }
        }
        switch (op) {
            case "eq": return cmp == 0;
            case "ne": return cmp != 0;
            case "gt": return cmp > 0;
            case "ge": return cmp >= 0;
            case "lt": return cmp < 0;
            case "le": return cmp <= 0;
            // Reached when a number or boolean comparison produced cmp for co, sw or ew; those
            // never match.
            case "co": case "sw": case "ew": return false;
            default: throw invalid("unknown operator '" + op + "'");
        }
    }

    /**
     * All values at an attribute path such as "userName", "name.givenName", "emails.value" or
     * "urn:...:User:userName"; multi-valued attributes give one value per element.
     */
    static List<Object> values(JSONObject resource, String path) {
        // resolve with create false leaves the resource unchanged; a missing extension gives an
        // empty object and so no values.
        Object[] target = ScimPatch.resolve(resource, path, false);
        List<Object> current = new ArrayList<>();
        current.add(target[0]);
        // Each dot step replaces every current node with its child and flattens arrays, so
        // emails.value yields one entry per email object.
        for (String part : ((String) target[1]).split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object node : current) {
                if (node instanceof JSONObject o) {
                    Object v = o.opt(ScimPatch.keyOf(o, part));
                    if (v instanceof JSONArray a) {
                        a.forEach(next::add);
                    } else if (v != null) {
                        next.add(v);
                    }
                }
            }
            current = next;
        }
        return current;
    }
}
