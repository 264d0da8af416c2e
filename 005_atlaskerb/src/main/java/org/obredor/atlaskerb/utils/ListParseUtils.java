/*
 * Splits delimited text into trimmed, non-empty pieces and joins string collections back into
 * delimited text. Every parsing variant runs through the two-argument splitter held in the first
 * field. It then converts the resulting vavr sequence of CharSeq into a Java set, array or list,
 * or into a vavr list. Every joining variant runs through the field that trims, intersperses and
 * concatenates. The public static methods delegate to the function fields of the same name. The
 * fields built with andThen read earlier fields while the class initializes, so their declaration
 * order matters.
 */
package org.obredor.atlaskerb.utils;

import com.google.common.collect.Lists;

import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils.StringLiteral;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class ListParseUtils {

    // Null or blank input short-circuits to an empty list. Otherwise the separator's value is used
    // as a regular expression for the split, each piece is trimmed, and empty pieces are dropped.
    // For example, "a, ,b ,," with COMMA gives the pieces a and b.
    private static final Function2<String, StringLiteral, Seq<CharSeq>> parseFromStringWithSeparator =
            (separatedString, separator) -> Option.of(separatedString)
                    .filter(StringUtils::isNotBlank)
                    .map(CharSeq::of)
                    .map(cs -> cs.split(separator.value))
                    .getOrElse(List.empty())
                    .map(CharSeq::trim)
                    .filter(cs -> !cs.isEmpty());

    // Fixes the separator to a single comma, so " x , y " yields x and y.
    private static final Function1<String, Seq<CharSeq>> parseFromCommaSeparated =
            commaSeparated -> parseFromStringWithSeparator(commaSeparated, StringLiteral.COMMA);

    // Repeated entries collapse into one because the pieces land in a Java Set, so "a,b,a" gives
    // the two elements a and b.
    private static final Function1<String, Set<String>> parseSetFromCommaSeparated =
            parseFromCommaSeparated
                    .andThen(seq -> seq
                            .map(CharSeq::toString)
                            .toJavaSet()
                    );

    // Unlike the set variant, this keeps the input order and any duplicates.
    private static final Function1<String, String[]> parseArrayFromCommaSeparated =
            parseFromCommaSeparated
                    .andThen(seq -> seq
                            .map(CharSeq::toString)
                            .toJavaList()
                            .toArray(new String[0])
                    );

    // Built from the set variant rather than from the sequence. The returned mutable ArrayList
    // therefore has duplicates removed, and its order follows the set's iteration rather than the
    // input text.
    private static final Function1<String, java.util.List<String>> parseListFromCommaSeparated =
            parseSetFromCommaSeparated
                    .andThen(Lists::newArrayList);

    // The pattern \R+ matches any run of line breaks. CRLF, LF and blank lines therefore all act
    // as one separator and never produce empty items.
    private static final Function1<String, Seq<CharSeq>> parseFromNewlines =
            lineSeparated -> parseFromStringWithSeparator.apply(
                    lineSeparated,
                    StringLiteral.LINE_SEPARATOR_LOOKUP
            );

    // Goes through a Java Set like the comma variant, so repeated lines collapse into one element.
    public static final Function1<String, Set<String>> parseSetFromNewlines =
            parseFromNewlines
                    .andThen(seq -> seq
                            .map(CharSeq::toString)
                            .toJavaSet()
                    );

    @SuppressWarnings("unused")
    private static final Function1<String, String[]> parseArrayFromNewlines =
            parseFromNewlines
                    .andThen(seq -> seq
                            .map(CharSeq::toString)
                            .toJavaList()
                            .toArray(new String[0])
                    );

    // Trims each item, puts the separator between neighbours, concatenates left to right and then
    // trims the whole result. With COMMA_AND_SPACE, [" a", "b "] gives "a, b", and an empty list
    // gives "". The final trim also removes a newline separator left at either end when the first
    // or last item is blank.
    private static final Function2<List<String>, StringLiteral, String> listToSeparatedString =
            (items, separator) -> items
                    .map(String::trim)
                    .intersperse(separator.value)
                    .foldLeft("", String::concat)
                    .trim();

    private static final Function1<String[], String> arrayToStringWithNewlines =
            array -> listToSeparatedString.apply(List.of(array), StringLiteral.NEW_LINE_SEPARATOR);

    // A null iterable yields an empty string instead of reaching the joiner.
    private static final Function1<Iterable<String>, String> iterableToCommaSeparatedString =
            iterable -> Option.of(iterable)
                    .map(itr -> listToSeparatedString.apply(List.ofAll(itr), StringLiteral.COMMA))
                    .getOrElse("");

    public static final Function1<Iterable<String>, String> iterableToLineSeparatedString =
            iterable -> Option.of(iterable)
                    .map(itr -> listToSeparatedString.apply(List.ofAll(itr), StringLiteral.NEW_LINE_SEPARATOR))
                    .getOrElse("");

    private static final Function1<Iterable<String>, String> iterableToCommaSeparatedAndSpacedString =
            iterable -> Option.of(iterable)
                    .map(itr -> listToSeparatedString.apply(List.ofAll(itr), StringLiteral.COMMA_AND_SPACE))
                    .getOrElse("");

    // Returns false when either list is null. Otherwise it returns true as soon as one element of
    // the first list is found in the second, and each element is checked against the whole second
    // list.
    public static boolean isListIntersection(io.vavr.collection.List<String> oneList, io.vavr.collection.List<String> otherList) {
        if ((oneList == null) || (otherList == null))
            return false;

        return oneList.exists(item -> otherList.contains(item));
    }

    public static Seq<CharSeq> parseFromStringWithSeparator(String separatedString, StringLiteral separator) {
        return parseFromStringWithSeparator.apply(separatedString, separator);
    }

    public static Seq<CharSeq> parseFromCommaSeparated(String commaSeparated) {
        return parseFromCommaSeparated.apply(commaSeparated);
    }

    public static Set<String> parseSetFromCommaSeparated(String commaSeparated) {
        return parseSetFromCommaSeparated.apply(commaSeparated);
    }

    public static String[] parseArrayFromCommaSeparated(String commaSeparated) {
        return parseArrayFromCommaSeparated.apply(commaSeparated);
    }

    // TODO this is not consistent with other methods, because ListParseUtils returns List from module io.vavr,
    // TODO but we have here List from java.util. The first one is immutable, this one is not
    public static java.util.List<String> parseListFromCommaSeparated(String commaSeparated) {
        return parseListFromCommaSeparated.apply(commaSeparated);
    }

    public static Seq<CharSeq> parseFromNewlines(String lineSeparated) {
        return parseFromNewlines.apply(lineSeparated);
    }

    public static Set<String> parseSetFromNewlines(String newlineseparated) {
        return parseSetFromNewlines.apply(newlineseparated);
    }

    // Keeps the input order and duplicates, unlike the set variant. It composes a new function on
    // each call instead of using a stored field.
    public static io.vavr.collection.List<String> parseListFromNewlines(String newLines) {
        return parseFromNewlines
                .andThen(seq -> seq
                        .map(CharSeq::toString)
                        .toList()
                )
                .apply(newLines);
    }

    public static String[] parseArrayFromNewlines(String newlines) {
        return parseArrayFromNewlines.apply(newlines);
    }

    public static String listToSeparatedString(io.vavr.collection.List<String> items, StringLiteral separator) {
        return listToSeparatedString.apply(items, separator);
    }

    public static String listToStringWithNewlines(io.vavr.collection.List<String> items) {
        return listToSeparatedString.apply(items, StringLiteral.NEW_LINE_SEPARATOR);
    }

    public static String arrayToStringWithNewlines(String[] items) { return arrayToStringWithNewlines.apply(items); }

    // The null check here repeats the one inside the field, so null input still gives an empty
    // string.
    public static String iterableToCommaSeparatedString(Iterable<String> iterable) {
        return Option.of(iterable)
                .map(iterableToCommaSeparatedString)
                .getOrElse("");
    }

    public static String iterableToCommaSeparatedAndSpacedString(Iterable<String> iterable) {
        return iterableToCommaSeparatedAndSpacedString.apply(iterable);
    }

}
