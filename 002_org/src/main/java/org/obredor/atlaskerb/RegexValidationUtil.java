package org.obredor.atlaskerb;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexValidationUtil {

    /**
     * Null counts as valid. Entries not starting with '^' are plain values and are never rejected.
     */
    public static boolean validRegex(String listRegex) {
        if (listRegex == null) return true;

        for (String regex : KerbConfManager.parseList(listRegex)) {
            // Only entries starting with '^' are treated as regular expressions
            if (regex.startsWith("^")) {
                try {
                    Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    return false;
                }
            }
        }
        return true;

    }
}
