/*
 * Converts between delimited strings and collections: it splits text on a separator into trimmed,
 * non-empty pieces, and it joins trimmed items back into one string. Each operation is held as a
 * vavr function value, built by composing the core splitter or joiner with a conversion to a Java
 * Set, array, List or a vavr List, and the static methods forward to those values. Null or blank
 * input gives an empty result when parsing, and a null Iterable gives an empty string when
 * joining.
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
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public final class ListParseUtils {

    /**
     * The separator value goes to CharSeq.split, which treats it as a regular expression. Null or
     * blank input short-circuits to an empty list; otherwise each piece is trimmed and empty
     * pieces are dropped, so with a comma separator " a, ,b," gives [a, b].
     */
    @SuppressWarnings("java:S1192")
    private static final Function2<String, KssoStringUtils.StringLiteral, Seq<CharSeq>> parseFromStringWithSeparator =
            (separatedString, separator) ->
                    Option.of(separatedString)
                            .filter(StringUtils::isNotBlank)
                            .map(CharSeq::of)
                            .map(charSeq -> charSeq.split(separator.value))
                            .getOrElse(List.empty()) // <- Seq<CharSeq>
                            .map(CharSeq::trim)
                            .filter(Predicate.not(CharSeq::isEmpty))
            ;

    private static final Function1<String, Seq<CharSeq>> parseFromCommaSeparated =
            commaSeparated -> parseFromStringWithSeparator(commaSeparated, KssoStringUtils.StringLiteral.COMMA);

    /**
     * Collecting into a Set drops duplicate entries.
     */
    private static final Function1<String, Set<String>> parseSetFromCommaSeparated =
            parseFromCommaSeparated.andThen(seq -> seq.map(CharSeq::toString).toJavaSet());

    private static final Function1<String, String[]> parseArrayFromCommaSeparated =
            parseFromCommaSeparated.andThen(seq -> seq.map(CharSeq::toString).toJavaList().toArray(new String[]{}));

    /**
     * Built from the Set, not from the sequence, so the list has no duplicates and its order is
     * that of the set rather than the input.
     */
    private static final Function1<String, java.util.List<String>> parseListFromCommaSeparated =
            parseSetFromCommaSeparated.andThen(Lists::newArrayList);

    private static final Function1<String, Seq<CharSeq>> parseFromNewlines =
            lineSeparated -> parseFromStringWithSeparator.apply(lineSeparated, KssoStringUtils.StringLiteral.LINE_SEPARATOR_LOOKUP);

    /**
     * Public as a function value so callers can compose it; parseSetFromNewlines(String) applies
     * this same function.
     */
    public static final Function1<String, Set<String>> parseSetFromNewlines =
            parseFromNewlines.andThen(seq -> seq.map(CharSeq::toString).toJavaSet());

    private static final Function1<String, String[]> parseArrayFromNewlines =
            parseFromNewlines.andThen(seq -> seq.map(CharSeq::toString).toJavaList().toArray(new String[]{}));

    /**
     * Each item is trimmed before joining and the whole result is trimmed again, so a separator
     * made only of whitespace never remains at either end. Blank items still leave adjacent
     * separators, e.g. [" a", "", "b "] joined with a comma gives "a,,b".
     */
    private static final Function2<List<String>, KssoStringUtils.StringLiteral, String> listToSeparatedString =
            (items, separator) ->
                    items
                            .map(String::trim)
                            .intersperse(separator.value)
                            .foldLeft("", String::concat)
                            .trim();

    private static final Function1<String[], String> arrayToStringWithNewlines =
        array -> listToSeparatedString.apply(List.of(array), KssoStringUtils.StringLiteral.NEW_LINE_SEPARATOR);

    private static final Function1<String[], String> arrayToCommaSeparatedString =
        array -> listToSeparatedString.apply(List.of(array), KssoStringUtils.StringLiteral.COMMA);

    /**
     * A null iterable yields an empty string instead of reaching List.ofAll.
     */
    private static final Function1<Iterable<String>, String> iterableToCommaSeparatedString =
        iterable -> Option.of(iterable)
                .map(itr -> listToSeparatedString.apply(List.ofAll(itr), KssoStringUtils.StringLiteral.COMMA))
                .getOrElse("");

    public static final Function1<Iterable<String>, String> iterableToLineSeparatedString =
            iterable -> Option.of(iterable)
                    .map(itr -> listToSeparatedString.apply(List.ofAll(itr), KssoStringUtils.StringLiteral.NEW_LINE_SEPARATOR))
                    .getOrElse("");

    private static final Function1<Iterable<String>, String> iterableToCommaSeparatedAndSpacedString =
        iterable -> Option.of(iterable)
                .map(itr -> listToSeparatedString.apply(List.ofAll(itr), KssoStringUtils.StringLiteral.COMMA_AND_SPACE))
                .getOrElse("");

    /**
     * Checks whether the two lists share at least one element.
     * <p>
     * N.B.: Stops at the first match, but if there is no intersection it is O(n^2).
     *
     * @param oneList        - first list
     * @param otherList      - second list
     * @return True if there is an intersection, false if not.
     */
    public static boolean isListIntersection(List<String> oneList, List<String> otherList) {
        // Elements are matched with equals, so string matching is case-sensitive.
        return oneList.exists(oneElement ->
                List.ofAll(otherList)
                        .exists(otherElement -> oneElement.equals(otherElement)));
    }

    /**
     * Public entry to the core splitter; every parse variant routes through it.
     */
    public static Seq<CharSeq> parseFromStringWithSeparator(String separatedString, KssoStringUtils.StringLiteral separator) {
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

    public static java.util.List<String> parseListFromCommaSeparated(String commaSeparated) {
        return parseListFromCommaSeparated.apply(commaSeparated);
    }

    public static Seq<CharSeq> parseFromNewlines(String lineSeparated) {
        return parseFromNewlines.apply(lineSeparated);
    }

    public static Set<String> parseSetFromNewlines(String newlineseparated) {
        return parseSetFromNewlines.apply(newlineseparated);
    }

    /**
     * Unlike the set-based variants, this keeps the input order and any duplicate lines.
     */
    public static List<String> parseListFromNewlines(String newLines) {
        return parseFromNewlines
                .andThen(seq -> seq.map(CharSeq::toString).toList())
                .apply(newLines);
    }

    public static String[] parseArrayFromNewlines(String newlines) {
        return parseArrayFromNewlines.apply(newlines);
    }

    public static String listToSeparatedString(List<String> items, KssoStringUtils.StringLiteral separator) {
        return listToSeparatedString.apply(items, separator);
    }

    public static String listToStringWithNewlines(List<String> items) {
        return listToSeparatedString.apply(items, KssoStringUtils.StringLiteral.NEW_LINE_SEPARATOR);
    }

    public static String arrayToStringWithNewlines(String[] items) {
        return arrayToStringWithNewlines.apply(items);
    }

    public static String arrayToCommaSeparatedString(String[] array) {
        return arrayToCommaSeparatedString.apply(array);
    }

    /**
     * Null returns "" here, before the function value is applied.
     */
    public static String iterableToCommaSeparatedString(Iterable<String> iterable) {
        return Option.of(iterable)
                .map(iterableToCommaSeparatedString)
                .getOrElse("");
    }

    /**
     * Same null handling as the comma variant; items are joined with the COMMA_AND_SPACE literal.
     */
    public static String iterableToCommaSeparatedAndSpacedString(Iterable<String> iterable) {
        return iterableToCommaSeparatedAndSpacedString.apply(iterable);
    }
}
