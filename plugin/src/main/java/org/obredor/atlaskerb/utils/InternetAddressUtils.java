package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * IP restriction lists: one permission per line, each an IPv4/IPv6 address ("10.0.0.1"), a CIDR
 * range ("10.0.0.0/8", "fd00::/8") or a regular expression on the address text that starts with
 * '^' ("^10\.1\..*$"). A regular expression is searched for in the address, so "^10\." matches
 * every address starting with "10.". Since version 6.20 a new regular expression must also end
 * with '$'; older ones are still accepted in stored lists ("existing" permissions).
 */
public final class InternetAddressUtils {

    private static final InetAddressValidator VALIDATOR = InetAddressValidator.getInstance();

    private InternetAddressUtils() {
    }

    /**
     * True when any permission matches the address; false for a null address or list.
     */
    public static boolean isAddressPermissionMatch(String address, String[] permissions) {
        if (address == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (permission != null && matches(address.trim(), permission.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String address, String permission) {
        if (permission.startsWith("^")) {
            try {
                return Pattern.compile(permission).matcher(address).find();
            } catch (PatternSyntaxException e) {
                return false;
            }
        }
        byte[] addr = toBytes(address);
        if (addr == null || !isAddressOrRange(permission)) {
            return false;
        }
        int slash = permission.indexOf('/');
        byte[] net = toBytes(slash < 0 ? permission : permission.substring(0, slash));
        if (net == null || net.length != addr.length) {
            return false;
        }
        int prefix = slash < 0 ? net.length * 8 : Integer.parseInt(permission.substring(slash + 1));
        for (int i = 0; i < prefix; i++) {
            int mask = 0x80 >> (i % 8);
            if ((addr[i / 8] & mask) != (net[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The address bytes of an IP literal; null for anything else (no name lookups).
     */
    private static byte[] toBytes(String literal) {
        String plain = literal.startsWith("[") && literal.endsWith("]") ? literal.substring(1, literal.length() - 1) : literal;
        if (!VALIDATOR.isValid(plain)) {
            return null;
        }
        try {
            return InetAddress.getByName(plain).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static boolean isAddressOrRange(String permission) {
        int slash = permission.indexOf('/');
        if (slash < 0) {
            return toBytes(permission) != null;
        }
        byte[] net = toBytes(permission.substring(0, slash));
        String prefix = permission.substring(slash + 1);
        return net != null && prefix.matches("\\d{1,3}") && Integer.parseInt(prefix) <= net.length * 8;
    }

    private static boolean isRegex(String permission) {
        if (!permission.startsWith("^")) {
            return false;
        }
        try {
            Pattern.compile(permission);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * A permission as the admin pages accept it now: address, range, or "^...$" expression.
     */
    public static boolean isValidNewPermission(String permission) {
        return permission != null && (isAddressOrRange(permission) || (isRegex(permission) && permission.endsWith("$")));
    }

    public static boolean isNotValidPermission(String permission) {
        return !isValidNewPermission(permission);
    }

    /**
     * A permission as stored lists may hold it: also an expression without the closing '$'.
     */
    public static boolean isValidExistingPermission(String permission) {
        return permission != null && (isAddressOrRange(permission) || isRegex(permission));
    }

    public static boolean isNotValidExistingPermission(String permission) {
        return !isValidExistingPermission(permission);
    }

    /**
     * Every non-blank line is a valid new permission; an empty list is valid.
     */
    public static boolean isValidPermissionList(String list) {
        return lines(list).forAll(InternetAddressUtils::isValidNewPermission);
    }

    public static boolean isValidExistingPermissionList(String list) {
        return lines(list).forAll(InternetAddressUtils::isValidExistingPermission);
    }

    /**
     * Removes white space: " 10.0.0.1 " gives "10.0.0.1"; null gives "".
     */
    public static String softNormalizeSingleIpRestriction(String permission) {
        return permission == null ? "" : permission.replaceAll("\\s+", "");
    }

    /**
     * One normalized permission per line, blank lines dropped.
     */
    public static String softNormalizeIpRestrictions(String list) {
        return lines(list).mkString("\n");
    }

    private static List<String> lines(String list) {
        if (list == null) {
            return List.empty();
        }
        return List.of(list.split("\\r?\\n|\\r"))
                .map(InternetAddressUtils::softNormalizeSingleIpRestriction)
                .filter(line -> !line.isEmpty());
    }

    /**
     * One converted line: Right with the permission in the new format, Left with an error text.
     */
    public static class IpRestrictionConversionResult {
        private final String originalRestriction;
        private final Either<String, String> maybeConvertedRestriction;

        IpRestrictionConversionResult(String originalRestriction, Either<String, String> maybeConvertedRestriction) {
            this.originalRestriction = originalRestriction;
            this.maybeConvertedRestriction = maybeConvertedRestriction;
        }

        public String getOriginalRestriction() {
            return originalRestriction;
        }

        public Either<String, String> getMaybeConvertedRestriction() {
            return maybeConvertedRestriction;
        }
    }

    /**
     * Conversions of stored lists from older formats, line by line.
     */
    public static final class Versioning {
        private Versioning() {
        }

        /**
         * Before version 5 a line was a regular expression when it started with '^', else a plain
         * address. Addresses, ranges and compiling expressions are kept as they are.
         */
        public static List<Either<String, String>> convertOldIpRestrictionFormatToVersion5Format(String legacyList) {
            return lines(legacyList).map(line -> isValidExistingPermission(line)
                    ? Either.<String, String>right(line)
                    : Either.<String, String>left(line + " (not an IP address, CIDR range or regular expression starting with ^)"));
        }

        /**
         * Version 6.20 matches expressions to the end of the address: "^10\." becomes "^10\..*$".
         */
        public static List<IpRestrictionConversionResult> convertV5IpRestrictionFormatToV6_20Format(String v5List) {
            return lines(v5List).map(line -> {
                if (isAddressOrRange(line) || isValidNewPermission(line)) {
                    return new IpRestrictionConversionResult(line, Either.right(line));
                } else if (isRegex(line)) {
                    return new IpRestrictionConversionResult(line, Either.right(line + ".*$"));
                }
                return new IpRestrictionConversionResult(line,
                        Either.left(line + " (not an IP address, CIDR range or regular expression starting with ^)"));
            });
        }
    }
}
