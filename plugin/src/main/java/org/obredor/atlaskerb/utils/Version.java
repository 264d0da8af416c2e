/*
 * Parses and orders version strings shaped like major.minor.patch. The string may carry an
 * optional fourth dotted part and a dash suffix that is either SNAPSHOT or a platform alias such
 * as p7. The constructor derives every field once from the string. compareTo compares the numeric
 * parts, treating missing ones as zero, and then the platform number. equals and the higher and
 * lower checks are defined through compareTo, and hashCode hashes the same components. Snapshot
 * status and the fourth dotted part never affect ordering or equality.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Version implements Comparable<Version> {

    /**
     * The alias is matched against the text after the first dash, and the number takes part in
     * ordering. UNKNOWN_PLATFORM carries 0, so it sorts below every known platform.
     */
    public enum Platform {
        PLATFORM_6("p6", 6),
        PLATFORM_7("p7", 7),
        PLATFORM_8("p8", 8),
        UNKNOWN_PLATFORM("UNKNOWN", 0);

        private final int number;
        private final String alias;

        Platform(String alias, int number) {
            this.alias = alias;
            this.number = number;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * "1.2.3-p7" gives PLATFORM_7, and "1.2.3-x" gives UNKNOWN_PLATFORM. "1.2.3" and
         * "1.2.3-SNAPSHOT" have no alias part, so the major number decides. Only the second dash
         * part is inspected, so "1.2.3-p7-SNAPSHOT" still gives PLATFORM_7.
         */
        public static Platform fromVersionString(String version) {
            Option<String> maybeVersion =
                    Option.of(version)
                            .filter(ver -> !ver.isEmpty());

            String platformPart =
                    maybeVersion
                            .map(ver -> ver.split("-"))
                            .filter(parts -> parts.length >= 2)
                            .map(parts -> parts[1])
                            .filter(part2 -> !part2.equals("SNAPSHOT"))
                            .getOrElse("");

            if (StringUtils.isNotBlank(platformPart)) {
                for (Platform p : Platform.values()) {
                    if (p.alias.equals(platformPart)) {
                        return p;
                    }
                }
                return UNKNOWN_PLATFORM;
            } else {
                return parseFromPureVersion(version);
            }
        }

        /**
         * A major of 8 or above maps to UNKNOWN_PLATFORM, 7 maps to PLATFORM_7, and anything lower
         * maps to PLATFORM_6. A null, empty or non-numeric version either leaves the list empty,
         * so get(0) throws, or fails in parseInt. The catch turns both cases into
         * UNKNOWN_PLATFORM.
         */
        private static Platform parseFromPureVersion(String version) {
            try {
                Option<String> maybeVersion =
                        Option.of(version)
                                .filter(ver -> !ver.isEmpty());

                List<Integer> numbers =
                        maybeVersion
                                .map(ver -> ver.split("-")[0])
                                .map(numberPart -> numberPart.split("\\."))
                                .map(List::of)
                                .map(n -> n.map(Integer::parseInt))
                                .getOrElse(List.empty());

                int major = numbers.get(0);

                if (major >= 8) {
                    return UNKNOWN_PLATFORM;
                } else if (major == 7) {
                    return PLATFORM_7;
                } else {
                    return PLATFORM_6;
                }
            } catch (Exception e) {
                return UNKNOWN_PLATFORM;
            }
        }
    }

    /**
     * Holds at most three parsed components. It is empty when the input is null or empty, or when
     * any of the first three parts is not an integer.
     */
    public final List<Integer> numbers;
    public final boolean isSnapshot;
    public final int major;
    public final int minor;
    public final int patch;
    /**
     * The fourth dotted part, kept as text. It is an empty string when absent.
     */
    public final String modifier;
    public final Platform platform;
    /**
     * An empty string for null input, so isEmpty covers both null and empty text.
     */
    public final String stringValue;

    public boolean isEmpty() {
        return stringValue.isEmpty();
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
        return String.format("%d.%d.%d", major, minor, patch);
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

    public Version(String version) {
        Option<String> maybeVersion =
                Option.of(version)
                        .filter(ver -> !ver.isEmpty());

        stringValue = maybeVersion.getOrElse("");
        // True only when the text right after the first dash is exactly SNAPSHOT. "1.2.3-SNAPSHOT"
        // is a snapshot, but "1.2.3-p7-SNAPSHOT" is not.
        isSnapshot =
                maybeVersion
                        .map(ver -> ver.split("-"))
                        .filter(parts -> parts.length >= 2)
                        .map(parts -> parts[1].equals("SNAPSHOT"))
                        .getOrElse(false);

        // Only the first three dotted parts are parsed. "8.5.1.beta-p8" gives [8, 5, 1], while
        // "8.x" fails parseInt inside mapTry and gives an empty list.
        numbers =
                maybeVersion
                        // split away '-SNAPSHOT' part and platform identifier
                        .map(ver -> ver.split("-")[0])
                        // split dot separated patch numbers
                        .map(numberPart -> numberPart.split("\\."))
                        .map(List::of)
                        .toTry()
                        .mapTry(n ->
                                n.size() > 3 ? n.slice(0, 3).map(Integer::parseInt) : n.map(Integer::parseInt)
                        )
                        .getOrElse(List.empty());

        // Receives the raw argument, which may be null; fromVersionString maps null to
        // UNKNOWN_PLATFORM.
        platform = Platform.fromVersionString(version);

        // Missing components default to 0, so "2" yields 2.0.0. These lines must run after numbers
        // is assigned.
        major = Try.of(() -> numbers.get(0)).getOrElse(0);
        minor = Try.of(() -> numbers.get(1)).getOrElse(0);
        patch = Try.of(() -> numbers.get(2)).getOrElse(0);
        modifier = extractPlatformModifier(maybeVersion);
    }

    private static String extractPlatformModifier(Option<String> maybeVersion) {
        return maybeVersion
                .toTry()
                // split away '-SNAPSHOT' part and platform identifier
                .map(ver -> ver.split("-")[0])
                // split dot separated patch numbers
                .map(numberPart -> numberPart.split("\\."))
                .map(List::of)
                .filterTry(n -> n.size() > 3)
                .mapTry(n -> n.get(3))
                .getOrElse("");
    }

    public static Version empty() {
        return new Version("");
    }

    public String stringValue() {
        return stringValue;
    }

    /**
     * Joins the components with 00 between them and after the last one, then appends 1 for
     * snapshots. For example, [8, 5, 1] gives 800500100. An empty list gives "00", which is 0. Any
     * parse failure, including a result beyond int range, gives -1.
     */
    public int buildNumber() {
        return Try.of(
                () -> numbers
                        .map(Object::toString)
                        .intersperse("00")
                        .append("00")
                        .foldLeft("", String::concat)
                )
                .map(numbers -> isSnapshot ? numbers + "1" : numbers)
                .mapTry(str -> Integer.parseInt(str))
                .getOrElse(-1);
    }

    public boolean isHigherThanOrEqualTo(Version other) {
        return isHigherThan(other) || equals(other);
    }

    /**
     * Looks at the minor number alone, ignoring major, so 2.1 is not minor-higher than 1.5.
     */
    public boolean isMinorVersionNumberHigherThan(Version other) {
        int otherMinor = other.getMinor();
        int thisMinor = this.getMinor();
        return thisMinor > otherMinor;
    }

    public boolean isMinorVersionNumberLowerThan(Version other) {
        int otherMinor = other.getMinor();
        int thisMinor = this.getMinor();
        return thisMinor < otherMinor;
    }

    public boolean isMajorVersionNumberHigherThan(Version other) {
        int otherMajor = other.getMajor();
        int thisMajor = this.getMajor();
        return thisMajor > otherMajor;
    }

    public boolean isLowerThanOrEqualTo(Version other) {
        return isLowerThan(other) || equals(other);
    }

    public boolean isHigherThan(Version other) { return compareTo(other) > 0; }

    public boolean isLowerThan(Version other) { return compareTo(other) < 0; }

    @Override
    public String toString() {
        return "Version{" +
                "stringValue='" + stringValue + '\'' +
                '}';
    }

    /**
     * Equality means compareTo returns 0. So "1.2" equals "1.2.0" and "1.2.3-SNAPSHOT" equals
     * "1.2.3", but a subclass instance never equals a Version.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version = (Version) o;
        return (compareTo(version) == 0);
    }

    /**
     * Stays consistent with equals. Versions that compare equal share the same zero-padded first
     * three numbers, hence the same major, minor and patch, and the same platform number.
     */
    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, platform.number);
    }

    @Override
    public int compareTo(@NonNull Version another) {
        // Shorter lists are padded with zeros. Comparing "1.2" with "1.2.1" reaches the third
        // position as 0 against 1 and returns -1.
        int maxLength = Math.max(numbers.size(), another.numbers.size());

        for (int i = 0; i < maxLength; i++) {
            int thisVersion = i < numbers.size() ? numbers.get(i) : 0;
            int otherVersion = i < another.numbers.size() ? another.numbers.get(i) : 0;

            if (thisVersion != otherVersion) {
                return thisVersion < otherVersion ? -1 : 1;
            }
        }

        // Ties on the numbers fall to the platform. "1.2.3-p7" is higher than "1.2.3-p6". A plain
        // "1.2.3" resolves to PLATFORM_6 through its major of 1, so it equals "1.2.3-p6".
        if (this.platform.number != another.platform.number) {
            return (this.platform.number < another.platform.number) ? -1 : 1;
        }

        // If all components are equal so far
        return 0;
    }
}
