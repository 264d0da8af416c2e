/*
 * Maps each SameSite cookie setting to the text used for its attribute, plus any extra cookie
 * attributes that setting needs. It also turns a stored or posted string back into a constant,
 * falling back to DEFAULT when nothing matches.
 */
package org.obredor.atlaskerb.security;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum SameSiteCookiePolicy {

    STRICT("Strict", Collections.emptyList()),
    LAX("Lax", Collections.emptyList()),
    /**
     * None is the only setting with an extra attribute, so additionalAttributes() gives "; Secure"
     * for it.
     */
    NONE("None", Collections.singletonList("Secure")),
    DEFAULT("default", Collections.emptyList());

    public final String value;
    private final List<String> additionalAttributes;

    SameSiteCookiePolicy(String value, List<String> additionalAttributes) {
        this.value = value;
        this.additionalAttributes = additionalAttributes;
    }

    public String value() {
        return value;
    }

    public String additionalAttributes() {
        if (this.additionalAttributes.isEmpty()) {
            return "";
        }

        // Joins the extra attributes with "; " and prefixes the result with "; ". For example,
        // ["Secure"] becomes "; Secure".
        return "; " + io.vavr.collection.List.ofAll(this.additionalAttributes)
            .intersperse("; ").foldLeft("", String::concat);
    }

    public static SameSiteCookiePolicy parse(String valueToParse) {

        for (SameSiteCookiePolicy enumValue : SameSiteCookiePolicy.values()) {
            if (StringUtils.equalsIgnoreCase(enumValue.value, valueToParse)) {
                return enumValue;
            }
        }

        // Matching ignores case, so "lax" gives LAX. Null or unknown text gives DEFAULT.
        return DEFAULT;
    }

    public static SameSiteCookiePolicy parse(Object valueToParse) {

        for (SameSiteCookiePolicy enumValue : SameSiteCookiePolicy.values()) {
            // The argument must be a String or null. Any other type fails the cast with a
            // ClassCastException.
            if (StringUtils.equalsIgnoreCase(enumValue.value, (String) valueToParse)) {
                return enumValue;
            }
        }

        return DEFAULT;
    }
}
