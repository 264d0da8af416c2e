/*
 * Parses version strings such as "7.2.1", "7.2.1-SNAPSHOT" or "8.0.0-p8" into dot-separated
 * integers, a snapshot flag and a platform, and orders versions by those integers. The constructor
 * splits on "-": the first segment gives the numbers and major/minor/patch, and the second segment
 * sets the snapshot flag and, through Platform.fromVersionString, the platform. compareTo pads the
 * shorter number list with zeros, and equals, hashCode and every isHigher/isLower helper rest on
 * it, so "7.0" and "7.0.0" count as equal. All fields are final and set once in the constructor.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Version implements Comparable<Version> {

    public final List<Integer> numbers;
    public final String stringValue;
    public final boolean isSnapshot;
    public final int major;
    public final int minor;
    public final int patch;
    public final Platform platform;

    public enum Platform {
        PLATFORM_6("p6"),
        PLATFORM_7("p7"),
        PLATFORM_8("p8"),
        UNKNOWN_PLATFORM("UNKNOWN");

        private final String alias;

        Platform(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Takes the second "-" segment as an alias: "7.1.0-p7" gives PLATFORM_7 and "7.1.0-xyz"
         * gives UNKNOWN_PLATFORM. "7.1.0", "7.1.0-SNAPSHOT", null and "" leave it blank, so the
         * platform is inferred from the major number instead.
         */
        public static Platform fromVersionString(String version) {
            final String platformPart = Option.of(version)
                .filter(v -> !v.isEmpty())
                .map(v -> v.split("-"))
                .filter(a -> a.length >= 2)
                .map(a -> a[1])
                .filter(platformPart2 -> !platformPart2.equals("SNAPSHOT"))
                .getOrElse("");

            if (StringUtils.isNotBlank(platformPart)) {
                for (Platform p : Platform.values()) {
                    if (p.alias.equals(platformPart)) {
                        return p;
                    }
                }
                return UNKNOWN_PLATFORM;
            }
            else {
                return parseFromPureVersion(version);
            }
        }

        /**
         * Uses the major number alone: 6 or below gives PLATFORM_6, 7 gives PLATFORM_7, and 8 or
         * more gives UNKNOWN_PLATFORM. Null, empty or non-numeric input throws inside the try and
         * also yields UNKNOWN_PLATFORM.
         */
        private static Platform parseFromPureVersion(String version) {
            try {
                Option<String> maybeVersion = Option.of(version).filter(v -> !v.isEmpty());
                List<Integer> numbers = maybeVersion
                    .map(v -> v.split("-")[0])
                    .map(s -> s.split("\\."))
                    .map(List::of)
                    .map(l -> l.map(Integer::parseInt))
                    .getOrElse(List::empty);

                // get(0) on an empty list throws, and the catch below turns that into
                // UNKNOWN_PLATFORM.
                int major = numbers.get(0);
                if (major >= 8) {
                    return UNKNOWN_PLATFORM;
                }
                else if (major == 7) {
                    return PLATFORM_7;
                }
                else {
                    return PLATFORM_6;
                }
            }
            catch(Exception ignore) {
                return UNKNOWN_PLATFORM;
            }
        }
    }

    public Version(String version) {
        // Null and "" both become None, so both end up with stringValue "" and isEmpty() true.
        Option<String> maybeVersion = Option.of(version).filter(v -> !v.isEmpty());
        this.stringValue = maybeVersion.getOrElse("");
        // Only an exact "SNAPSHOT" as the second segment counts, so "1.0-p7-SNAPSHOT" is not a
        // snapshot.
        this.isSnapshot = maybeVersion
            .map(v -> v.split("-"))
            .filter(a -> a.length >= 2)
            .map(a -> a[1].equals("SNAPSHOT"))
            .getOrElse(false);
        // mapTry catches the parse failure, so a non-numeric part such as "1.x.0" empties the
        // whole list instead of throwing, and that version then compares equal to the empty
        // version.
        this.numbers = maybeVersion
            .map(v -> v.split("-")[0])
            .map(s -> s.split("\\."))
            .map(List::of)
            .toTry()
            .mapTry(l -> l.map(Integer::parseInt))
            .getOrElse(List::empty);
        // Gets the raw argument; fromVersionString handles null and "" itself.
        this.platform = Platform.fromVersionString(version);
        // Missing components default to 0, so "7.2" gets patch 0.
        this.major = Try.of(() -> numbers.get(0)).getOrElse(0);
        this.minor = Try.of(() -> numbers.get(1)).getOrElse(0);
        this.patch = Try.of(() -> numbers.get(2)).getOrElse(0);
    }

    public boolean isEmpty() {
        return this.stringValue.isEmpty();
    }

    public static Version of(String version) {
        return new Version(version);
    }

    public static Version of(int majorVersion, int minorVersion, int patchVersion) {
        return new Version(String.format("%d.%d.%d", majorVersion, minorVersion, patchVersion));
    }

    public static Version snapshotOf(int majorVersion, int minorVersion, int patchVersion) {
        return new Version(String.format("%d.%d.%d-SNAPSHOT", majorVersion, minorVersion, patchVersion));
    }

    public String getVersionNumber() {
        return String.format("%d.%d.%d", this.major, this.minor, this.patch);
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
        return this.stringValue;
    }

    // Joins the numbers with "00", appends "00" and, for snapshots, "1"; -1 if the result is no valid int.
    public int buildNumber() {
        // For "7.2.1-SNAPSHOT" the fold yields "70020100" and the snapshot suffix makes it
        // 700201001. "10.20.300" gives a string too long for an int, so parsing fails and the
        // result is -1.
        return Try.of(() -> numbers.map(Object::toString)
                .intersperse("00")
                .append("00")
                .foldLeft("", String::concat))
            .map(
                n -> {
                    if (this.isSnapshot) {
                        return n + "1";
                    }
                    else {
                        return n;
                    }
                }
            )
            .mapTry(Integer::parseInt)
            .getOrElse(-1);
    }

    public boolean isHigherThanOrEqualTo(Version other) {
        // equals also uses compareTo, so this is the same as compareTo(other) >= 0.
        return isHigherThan(other) || this.equals(other);
    }

    /**
     * Compares minor numbers only and ignores major, so 1.5 counts as minor-higher than 2.3.
     */
    public boolean isMinorVersionNumberHigherThan(Version other) {
        return this.getMinor() > other.getMinor();
    }

    public boolean isMinorVersionNumberLowerThan(Version other) {
        return this.getMinor() < other.getMinor();
    }

    public boolean isMajorVersionNumberHigherThan(Version other) {
        return this.getMajor() > other.getMajor();
    }

    public boolean isLowerThanOrEqualTo(Version other) {
        return isLowerThan(other) || this.equals(other);
    }

    public boolean isHigherThan(Version other) {
        return this.compareTo(other) > 0;
    }

    public boolean isLowerThan(Version other) {
        return this.compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return "Version{" +
            "stringValue='" + stringValue + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass, so an instance of a subclass never equals a plain Version.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Version version = (Version) o;
        // isSnapshot, platform and stringValue are ignored, so "7.0.0-SNAPSHOT" equals "7.0".
        return this.compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped to match compareTo's zero padding, so [7, 0, 0] and [7] hash
        // alike.
        return Objects.hash(numbers.dropRightWhile(number -> number == 0));
    }

    @Override
    public int compareTo(@NonNull Version another) {
        // Missing positions count as 0: for "7.1" against "7.0.5", index 1 compares 1 with 0 and
        // returns 1.
        final int maxLength = Math.max(numbers.size(), another.numbers.size());
        for (int i = 0; i < maxLength; ++i) {
            final int thisVersion = i < numbers.size() ? numbers.get(i) : 0;
            final int otherVersion = i < another.numbers.size() ? another.numbers.get(i) : 0;

            if (thisVersion != otherVersion) {
                return thisVersion < otherVersion ? -1 : 1;
            }
        }
        return 0;
    }
}
