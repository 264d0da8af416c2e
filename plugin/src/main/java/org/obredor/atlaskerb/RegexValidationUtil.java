/*
 * Validates a newline-separated list in which only entries starting with '^' must compile as Java
 * regular expressions; other entries pass unchecked, and null counts as valid.
 */
package org.obredor.atlaskerb;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.obredor.atlaskerb.utils.ListParseUtils;

public class RegexValidationUtil {

    public static boolean validRegex(String listRegex) {
        if (listRegex == null) return true;

        for (String regex : ListParseUtils.parseListFromNewlines(listRegex)) {
            // Only entries starting with '^' are treated as regular expressions
            if (regex.startsWith("^")) {
                try {
                    Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    // The first pattern that fails to compile makes the whole list invalid.
                    return false;
                }
            }
        }
        return true;

    }
}
