/*
 * Parses a dotted version string such as "1.2.3" or "1.2.3-SNAPSHOT" into integer components, a
 * snapshot flag and the first three parts, all fixed at construction. Ordering and equality
 * compare only the numeric components, padding the shorter list with zeros. buildNumber packs
 * those components into a single int.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Version implements Comparable<Version> {

    public final List<Integer> numbers;
    public final boolean isSnapshot;
    public final int major;
    public final int minor;
    public final int patch;
    public final String stringValue;

    public Version(String version) {
        // Null and "" are treated alike, so both produce an empty stringValue, no numbers and 0
        // for major, minor and patch.
        var maybeVersion = Option.of(version).filter(ver -> !ver.isEmpty());
        this.stringValue = maybeVersion.getOrElse("");

        // Only the second dash-separated part counts: "1.2.3-SNAPSHOT" is a snapshot, but
        // "1.2.3-rc-SNAPSHOT" gives parts[1] = "rc" and so is not.
        this.isSnapshot = maybeVersion
                .map(ver -> ver.split("-"))
                .filter(parts -> parts.length >= 2)
                .map(parts -> parts[1].equals("SNAPSHOT"))
                .getOrElse(false);

        // Takes the text before the first dash and splits it on dots. A single unparseable part
        // turns the whole list empty: "1.2.x" yields no numbers and major 0.
        this.numbers = maybeVersion.map(ver -> ver.split("-")[0])
                .map(numberPart -> numberPart.split("\\."))
                .map(List::of)
                .toTry()
                .mapTry(numberStrings -> numberStrings.map(Integer::parseInt))
                .getOrElse(List::empty);

        // A missing index throws inside Try and falls back to 0, so "4" gives major 4, minor 0 and
        // patch 0.
        this.major = Try.of(() -> numbers.get(0)).getOrElse(0);
        this.minor = Try.of(() -> numbers.get(1)).getOrElse(0);
        this.patch = Try.of(() -> numbers.get(2)).getOrElse(0);
    }

    public boolean isEmpty() {
        return stringValue.isEmpty();
    }

    public static Version of(String version) {
        return new Version(version);
    }

    public static Version of(int majorVersion, int minorVersion, int patchVersion) {
        return new Version( String.format("%d.%d.%d", majorVersion, minorVersion, patchVersion));
    }

    public static Version snapshotOf(int majorVersion, int minorVersion, int patchVersion) {
        return new Version( String.format("%d.%d.%d-SNAPSHOT", majorVersion, minorVersion, patchVersion));
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public static Version empty() {
        return new Version("");
    }

    public String stringValue() {
        return stringValue;
    }

    /**
     * Joins the components with "00", appends "00", and then appends "1" for snapshots. For
     * example, "1.2.3" becomes 100200300 and "1.2.3-SNAPSHOT" becomes 1002003001. An empty list
     * gives "00", which is 0. Text that overflows int fails parseInt and returns -1.
     */
    public int buildNumber() {
        return Try.of(() ->
                        numbers
                                .map(Object::toString)
                                .intersperse("00")
                                .append("00")
                                .foldLeft("", String::concat))
                .map(numbers -> isSnapshot ? numbers + "1" : numbers)
                .mapTry(Integer::parseInt)
                .getOrElse(-1);
    }

    public boolean isHigherThanOrEqualTo(Version other) {
        return isHigherThan(other) || this.equals(other);
    }

    /**
     * Compares only the minor parts, so 1.5.0 counts as higher than 2.3.0 here.
     */
    public boolean isMinorVersionNumberHigherThan(Version other) {
        int otherMinor = other.getMinor();
        int thisMinor = this.getMinor();
        return thisMinor > otherMinor;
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
        // Equality follows compareTo, so "1.2" equals "1.2.0", and "1.2.3" equals
        // "1.2.3-SNAPSHOT".
        return compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        // Consistent with compareTo: trailing zeros and the snapshot flag do not affect equality
        return Objects.hash(numbers.dropRightWhile(number -> number == 0));
    }

    @Override
    public int compareTo(@NonNull Version another) {
        // Missing positions count as 0, so trailing zeros never change the result. The first
        // differing component decides the order, returning -1 or 1.
        int maxLength = Math.max(this.numbers.size(), another.numbers.size());

        for (int i = 0; i < maxLength; i++) {
            int thisVersion = i < this.numbers.size() ? this.numbers.get(i) : 0;
            int otherVersion = i < another.numbers.size() ? another.numbers.get(i) : 0;

            if (thisVersion != otherVersion) {
                return thisVersion < otherVersion ? -1 : 1;
            }
        }

        return 0;
    }
}
