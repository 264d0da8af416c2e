/*
 * Regex-aware helpers over vavr CharSeq. The predicates test whether text compiles as a pattern
 * and is anchored with ^ and $, the remove functions strip whitespace from CharSeq or String, and
 * the StringLiteral enum supplies values that callers use either as literal separators or as
 * regular expressions.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.Function1;
import io.vavr.Predicates;
import io.vavr.collection.CharSeq;
import io.vavr.control.Try;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * <p>Extra string utils for using io.vavr.collection.CharSeq instead of strings</p>
 */
public class KssoStringUtils {
    /**
     * Try catches any failure from Pattern.compile, so an invalid pattern yields false instead of
     * throwing.
     */
    public static final Predicate<CharSeq> isCompilingRegex        = cs -> Try.of(() -> Pattern.compile(cs.mkString())).isSuccess();
    public static final Predicate<CharSeq> isPrefixedRegex         = cs -> cs.startsWith(StringLiteral.REGEX_PREFIX.charSeq());
    public static final Predicate<CharSeq> isSuffixedRegex         = cs -> cs.endsWith(StringLiteral.REGEX_SUFFIX.charSeq());
    /**
     * All three tests must pass. For example, "^ab+$" passes, while "ab+$" fails the prefix test.
     */
    public static final Predicate<CharSeq> isValidPrefixAndSuffixRegex = Predicates.allOf(
            isCompilingRegex,
            isPrefixedRegex,
            isSuffixedRegex
    );

    public static CharSeq removeAllSpaces(CharSeq charSeq) {
        return removeAllSpaces.apply(charSeq);
    }

    public static String removeAllSpaces(String string) {
        return removeAllSpacesFromString.apply(string);
    }

    /**
     * The lookup value is a regex, so runs of spaces, tabs and line breaks are all removed. For
     * example, "a b\tc" becomes "abc".
     */
    public static final Function1<CharSeq, CharSeq> removeAllSpaces =
            (charSeq) -> charSeq.replaceAll(StringLiteral.MULTIPLE_WHITESPACE_LOOKUP.value, StringLiteral.EMPTY_STRING.value);
    public static final Function1<String, String> removeAllSpacesFromString =
            (string) -> {
                CharSeq stringsAsCharseq = CharSeq.of(string);
                CharSeq spacesRemoved    = removeAllSpaces.apply(stringsAsCharseq);
                return spacesRemoved.mkString();
            };

    /**
     * MULTIPLE_WHITESPACE_LOOKUP and LINE_SEPARATOR_LOOKUP hold regexes, while the other values
     * are used literally. COMMA_AND_SPACE reads COMMA and SINGLE_SPACE in its constructor
     * argument, so those two constants must be declared above it.
     */
    public enum StringLiteral {
        EMPTY_STRING(""),
        MULTIPLE_WHITESPACE_LOOKUP("\\s+"),
        COMMA(","),
        LINE_SEPARATOR_LOOKUP("\\R+"),
        /**
         * Taken from the running platform, so text joined with this separator differs between
         * operating systems.
         */
        NEW_LINE_SEPARATOR(System.lineSeparator()),
        SINGLE_SPACE(" "),
        COMMA_AND_SPACE(COMMA.value + SINGLE_SPACE.value),
        REGEX_PREFIX("^"),
        REGEX_SUFFIX("$"),
        PUNCTUATION("."),
        LDAP_ESCAPE_CHARACTER("\\");

        public final String value;

        StringLiteral(String value) {
            this.value = value;
        }

        CharSeq charSeq () {
            return CharSeq.of(value);
        }

        /**
         * Returns the first character of the value.
         */
        Character character() {
            return CharSeq.of(value).get();
        }
    }
}
