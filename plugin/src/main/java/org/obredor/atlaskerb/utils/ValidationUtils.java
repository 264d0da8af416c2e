package org.obredor.atlaskerb.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Input validation functions
 */
public class ValidationUtils {

    /**
     * @param numStr        String to be parsed into an int.
     * @param min           Minimum reference value to compare to.
     * @return              False if numStr could not be parsed as a valid int or if it's < min.
     */
    public static boolean isStrIntInRange(String numStr, int min) {
        // isNumeric rejects null, blank and signed input, so negative numbers never pass. Values
        // beyond int range pass this check but fail parseInt below.
        if (!StringUtils.isNumeric(numStr))
            return false;

        final int num;
        try {
            num = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return false;
        }

        return (num >= min);
    }

    public static boolean isValidHtml(String html) {
        try {
            // Valid only if the XML-parsed document serialises back to exactly the input text. Any
            // difference the serialiser introduces makes it false, and any exception also gives
            // false.
            Document document = Jsoup.parse(html, "", Parser.xmlParser());
            String serializedHtml = document.html();
            return serializedHtml.equals(html);
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        return EmailValidator.getInstance().isValid(email);
    }

    /**
     * Parses a string to an integer clamped within min and max (inclusive).
     * Returns defaultValue if the string is null, blank, or not a valid integer.
     */
    public static int parseClampedInt(String value, int min, int max, int defaultValue) {
        if (StringUtils.isBlank(value))
            return defaultValue;
        try {
            // Surrounding whitespace is allowed. With min 1 and max 10, "15" gives 10 and "-3"
            // gives 1. Text beyond int range gives defaultValue, not a clamped value.
            int parsed = Integer.parseInt(value.trim());
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
