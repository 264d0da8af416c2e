/*
 * Parses a dotted version string such as "1.2.3-SNAPSHOT" into integer parts plus a snapshot flag,
 * then compares, orders and hashes versions by those parts alone. The constructor does all the
 * parsing once, and every other method reads the immutable fields it fills. Comparison pads the
 * shorter list with zeros, so "1.2" and "1.2.0" are equal and hash alike; the snapshot flag and
 * the raw string play no part in ordering.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Version implements Comparable<Version> {
    /**
     * Empty when the input is null or empty, or when any dot-separated part before the first dash
     * is not an integer, e.g. "1.x.3".
     */
    public final List<Integer> numbers;
    public final boolean isSnapshot;
    private final Map<String, Integer> semanticVersions;

    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    public static final String PATCH = "patch";

    public final String stringValue;

    public Version(String version) {
        var maybeVersion = Option.of(version).filter(ver -> !ver.isEmpty());
        this.stringValue = maybeVersion.getOrElse("");
        // True only when the text after the first dash, up to any second dash, is exactly
        // "SNAPSHOT": "1.0-SNAPSHOT" gives true, "1.0-rc-SNAPSHOT" gives false.
        this.isSnapshot = maybeVersion
                .map(ver -> ver.split("-"))
                .filter(parts -> parts.length >= 2)
                .map(parts -> parts[1].equals("SNAPSHOT"))
                .getOrElse(false);

        this.numbers = maybeVersion
                .map(ver -> ver.split("-")[0])
                .map(numberPart -> numberPart.split("\\."))
                .map(List::of)
                .toTry().mapTry(numberStrings -> numberStrings.map(Integer::parseInt))
                .getOrElse(List::empty);

        // Index lookups past the end of numbers throw inside Try, so "2.5" yields major 2, minor
        // 5, patch -1.
        semanticVersions = HashMap.of(
                MAJOR, Try.of(() -> numbers.get(0)).getOrElse(-1),
                MINOR, Try.of(() -> numbers.get(1)).getOrElse(-1),
                PATCH, Try.of(() -> numbers.get(2)).getOrElse(-1)
        );
    }

    public static Version of(String version) {
        return new Version(version);
    }

    // N.B.: missing version parts are reported as -1.
    public Option<Integer> getMajor() {
        return semanticVersions.get(MAJOR);
    }

    public Option<Integer> getMinor() {
        return semanticVersions.get(MINOR);
    }

    public Option<Integer> getPatch() {
        return semanticVersions.get(PATCH);
    }

    public static Version empty() {
        return new Version("");
    }

    public String stringValue() {
        return stringValue;
    }

    /**
     * Tracing [1, 2, 3]: the parts are joined with "00" and a final "00" is appended, giving
     * "100200300"; a snapshot appends "1", giving "1002003001". An empty list gives "00", which
     * parses to 0, and digits too long for an int give -1.
     */
    public int buildNumber() {
        return Try.of(() -> numbers
                .map(Object::toString)
                .intersperse("00")
                .append("00")
                .foldLeft("", String::concat))
                .map(numbers -> {
                    if (isSnapshot) {
                        return numbers + "1";
                    } else {
                        return numbers;
                    }
                })
                .mapTry(Integer::parseInt)
                .getOrElse(-1);
    }

    public boolean isHigherThanOrEqualTo(Version other) {
        return isHigherThan(other) || this.equals(other);
    }

    public boolean isLowerThanOrEqualTo(Version other) {
        return isLowerThan(other) || this.equals(other);
    }

    public boolean isHigherThan(Version other) {
        return compareTo(other) > 0;
    }

    public boolean isLowerThan(Version other) {
        return compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return "Version{" +
                "stringValue='" + stringValue + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version = (Version) o;
        return this.compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped so that versions equal under compareTo, such as 1.2 and
        // 1.2.0, get the same hash.
        return Objects.hash(numbers.dropRightWhile(number -> number == 0));
    }

    @Override
    public int compareTo(@NonNull Version another) {
        int maxLength = Math.max(numbers.size(), another.numbers.size());
        for (int i = 0; i < maxLength; i++) {
            int thisVersion = i < numbers.size() ? numbers.get(i) : 0;
            int otherVersion = i < another.numbers.size() ? another.numbers.get(i) : 0;
            if (thisVersion != otherVersion) {
                return thisVersion < otherVersion ? -1 : 1;
            }
        }
        return 0;
    }
}
