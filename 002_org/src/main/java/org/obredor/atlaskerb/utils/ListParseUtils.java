/*
 * Converts between delimited strings and collections. The set and list parsers share one path:
 * split on commas, trim, drop empty entries and collect into a TreeSet, so results are
 * de-duplicated and sorted in natural string order. The array parsers keep input order and
 * duplicates. The join methods go the other way, newline-separated for arrays and comma-separated
 * for any iterable.
 */
package org.obredor.atlaskerb.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public final class ListParseUtils {

    /**
     * Parse a comma-separated list into a set, trimming whitespace characters
     */
    public static Set<String> parseSetFromCommaseparated(String commaseparatedList) {
        // TreeSet sorts and removes duplicates: "b, a ,a" gives [a, b]; null gives an empty set.
        Set<String> result = new TreeSet<>();
        if (commaseparatedList != null) {
            for (String item : commaseparatedList.split(",")) {
                item = item.trim();
                if (!item.isEmpty()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static String[] parseArrayFromCommaseparated(String commaseparatedList) {
        if (!StringUtils.isEmpty(commaseparatedList)) {
            // Unlike the set parser, this keeps inner empty entries and lowercases: "A,,B " gives
            // ["a", "", "b"]. split drops trailing empty strings, so "a,b," gives ["a", "b"].
            String[] result = commaseparatedList.split(",");
            for (int i = 0; i < result.length; i++) {
                result[i] = result[i].trim().toLowerCase();
            }
            return result;
        } else {
            return new String[]{};
        }
    }

    public static List<String> parseListFromCommaSeparated(String commaseparatedList) {
        Set<String> parsedSet = parseSetFromCommaseparated(commaseparatedList);
        // The list follows the set's sorted, de-duplicated order, not the input order.
        return Lists.newArrayList(parsedSet);
    }

    /**
     * Splits on commas and newlines, trimming entries and dropping empty ones.
     */
    public static String[] parseArrayFromNewlines(String listString) {
        if (listString == null) {
            // Null input returns null here, while the comma parsers return an empty collection.
            return null;
        }
        List<String> comps = new ArrayList<>();
        // Splits on commas, LF and CRLF: "a,b\r\nc\n\n" gives [a, b, c].
        for (String split : listString.split(",|(\\r?\n)")) {
            split = split.trim();
            if (!split.isEmpty()) {
                comps.add(split);
            }
        }
        return comps.toArray(new String[]{});
    }

    public static String arrayToStringWithNewlines(String[] array) {
        return StringUtils.join(array, "\n");
    }

    public static String iterableToCommaSeparatedString(Iterable<String> iterable) {
        return StringUtils.join(iterable, ",");
    }

}
