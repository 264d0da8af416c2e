/*
 * Parses a dotted version string such as "1.2.3-SNAPSHOT" into integer components and a snapshot
 * flag, then derives major, minor and patch lookups, one integer build number and an ordering.
 * Comparison, equality and hashing use only the numeric components, with missing trailing
 * components counted as zero, so the snapshot flag and raw string never affect them.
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

    public final List<Integer> numbers;

    public final boolean isSnapshot;

    /**
     * Holds all three keys, so each getter returns a defined value; a component the string lacks
     * maps to -1.
     */
    private final Map<String, Integer> semanticVersions;

    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    public static final String PATCH = "patch";

    public final String stringValue;

    public Version(String version) {

        var maybeVersion = Option.of(version);

        stringValue = maybeVersion.getOrElse("");

        // True only when the text after the first dash is exactly SNAPSHOT, so "1.0-rc-SNAPSHOT"
        // gives false.
        isSnapshot = maybeVersion
                .map(ver -> ver.split("-"))
                .filter(parts -> parts.length >= 2)
                .map(parts -> parts[1].equals("SNAPSHOT"))
                .getOrElse(false);

        // One unparsable component, as in null, "" or "1.x", leaves the whole list empty rather
        // than partial.
        numbers = maybeVersion
                .map(ver -> ver.split("-")[0])
                .map(numberPart -> numberPart.split("\\."))
                .map(List::of)
                .toTry()
                .mapTry(value -> value.map(Integer::parseInt))
                .getOrElse(List::empty);

        semanticVersions = HashMap.of(MAJOR, Try.of(() -> this.numbers.get(0)).getOrElse(-1),
                MINOR, Try.of(() -> this.numbers.get(1)).getOrElse(-1),
                PATCH, Try.of(() -> this.numbers.get(2)).getOrElse(-1));

    }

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

    public int buildNumber() {

        // Components are joined by "00", "00" is appended, and a snapshot adds "1", so
        // "1.2.3-SNAPSHOT" gives 1002003001. An empty list yields "00", hence 0, and a value past
        // the int range gives -1.
        return Try.of(() -> numbers.map(Object::toString).intersperse("00").append("00").foldLeft("", String::concat))
                .map(numbers -> {
                    if (this.isSnapshot) {
                        return  numbers + "1";
                    } else {
                        return  numbers;
                    }
                })
                .mapTry(Integer::parseInt)
                .getOrElse(-1);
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
        return compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped so "1.2" and "1.2.0", equal under compareTo, also hash alike.
        return Objects.hash(numbers.dropRightWhile(number -> number == 0));
    }


    @Override
    public int compareTo(@NonNull Version another) {

        // The shorter list is padded with zeros, so "1.2" compares equal to "1.2.0".
        int maxLength = Math.max(numbers.size(), another.numbers.size());

        for (var i =0; i < maxLength; i++) {
            int thisVersion = i < numbers.size() ? numbers.get(i) : 0;
            int otherVersion = i < another.numbers.size() ? another.numbers.get(i) : 0;

            if (thisVersion != otherVersion) {
                return thisVersion < otherVersion ? -1 : 1;
            }
        }

        return 0;

    }

}
