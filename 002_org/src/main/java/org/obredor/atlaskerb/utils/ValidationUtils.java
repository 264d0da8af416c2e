/*
 * Static checks on raw strings: whether digit-only text parses to an int no smaller than a
 * minimum, and whether markup round-trips unchanged through jsoup's XML parser.
 */
package org.obredor.atlaskerb.utils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class ValidationUtils {

    public static boolean isStrIntInRange(String numStr, int min) {
        // isNumeric rejects null, empty and signed text, so "-3" fails even when min is negative.
        if(! StringUtils.isNumeric(numStr))
            return false;

        int num;
        try {
            num = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            // digits only, but too large for an int
            return false;
        }
        return num >= min;
    }

    public static boolean isValidHtml(String html) {
        try {
            Document document = Jsoup.parse(html, "", Parser.xmlParser());
            String serializedHtml = document.html();
            return serializedHtml.equals(html);
        } catch (Exception e) {
            return false;
        }
    }
}
