package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.Chronology;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeUtil {

    public static Option<String> longToIsoTimestamp(long millis) {
        // Any failure while converting or formatting yields an empty Option rather than an
        // exception.
        return Try.of(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()))
            .mapTry(dateTime -> dateTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
            .toOption();
    }

    public static String isoTimestamp() {
        // An OffsetDateTime prints only its offset here, with no bracketed zone ID;
        // isTimestampAfterNow accepts either form.
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    public static long convertDaysToMillis(long days) {
        // TimeUnit saturates at Long.MAX_VALUE instead of overflowing.
        return TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Null or non-numeric input becomes a Failure; e.g. "2" gives 172800000.
     */
    public static Try<Long> convertDaysToMillis(String days) {
        return Try.of(() -> Long.parseLong(days))
            .mapTry(TimeUnit.DAYS::toMillis);
    }

    public static Try<String> convertMillisToDays(long millis) {
        // Truncates toward zero, e.g. 86399999 ms gives "0".
        return Try.of(() -> String.valueOf(TimeUnit.MILLISECONDS.toDays(millis)));
    }

    public static DateTimeFormatter dateTimeFormatter(FormatStyle formatStyle) {
        // Locale and chronology come from the JVM default at call time.
        return DateTimeFormatter.ofLocalizedDateTime(formatStyle)
            .withLocale(Locale.getDefault())
            .withChronology(Chronology.ofLocale(Locale.getDefault()));
    }

    public static Option<String> millisToDateTimeString(long millis) {
        // Goes through an ISO string in the system zone, so the result shows local time in that
        // zone.
        return longToIsoTimestamp(millis)
            .flatMap(DateTimeUtil::getDateTimeString);
    }

    public static Option<ZonedDateTime> parseISOString(String isoString) {
        // Tried in order: zoned, then offset, then local. A string without an offset is read as
        // UTC. Null or unparsable input gives an empty Option.
        return Try.of(() -> ZonedDateTime.parse(isoString))
            .orElse(Try.of(() -> OffsetDateTime.parse(isoString).toZonedDateTime()))
            .orElse(Try.of(() -> LocalDateTime.parse(isoString).atOffset(ZoneOffset.UTC).toZonedDateTime()))
            .toOption();
    }

    /**
     * Use with care when using this method. Some ISO-formatted strings like OffsetDateTime contain offset information,
     * most do not.
     *
     * Handles null as input without throwing any exceptions.
     * @param isoString a string that hopefully complies with the ISO-format, can be null
     * @param dateTimeFormatter the format to apply
     * @return a string formatted date in the correct format
     */
    private static Option<String> formatString(String isoString,
                                               DateTimeFormatter dateTimeFormatter) {

        return parseISOString(isoString).map(dateTime -> dateTime.format(dateTimeFormatter));
    }

    /**
     * @param isoString an iso-compliant string
     * @return a date/time format, e.g. Jul 14, 2022 20:21
     */
    public static Option<String> getDateTimeString(String isoString) {

        // MMM uses the default locale's month names.
        var formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
        return formatString(isoString, formatter);
    }

    /**
     * @param isoString a string that can be formatted to ISODateTimeString,
     *                  may or may not carry additional information as offset
     * @return a date string in the correct format
     */
    public static Option<String> getDateString(String isoString) {

        var formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
        return formatString(isoString, formatter);
    }

    /**
     * Detailed presentation of date and time including the time zone
     *
     * @param isoString a string that hopefully complies with the ISO-format
     * @return a date format where the date is presented with a timezone,
     * e.g. Thu, Jul 14, 2022 20:21:01 CET
     */
    public static Option<String> getDetailedDateTimeString(String isoString) {

        var formatter = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy HH:mm:ss z");
        return formatString(isoString,formatter);
    }

    /**
     * @param isoString a string that hopefully complies with the ISO-format
     * @return a date in the yyyy-MM-dd format
     */
    public static Option<String> getISODateString(String isoString) {
        var formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return formatString(isoString,formatter);
    }

    /**
     * Used in combination with zoned timezone,
     * @see DateTimeFormatter#ISO_ZONED_DATE_TIME
     * @see ZonedDateTime
     * @return current time with a required offset measured in seconds
     */
    public static String getNowWithSecondsOffset(int secondsOffset) {
        // A negative offset gives a time in the past.
        var futureTime = ZonedDateTime.ofInstant(Instant.now().plusSeconds(secondsOffset), ZoneId.systemDefault());
        return futureTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    /**
     * Used in combination with zoned timezone,
     * @param timestamp a string formatted as {@link DateTimeFormatter#ISO_ZONED_DATE_TIME}
     * @see ZonedDateTime
     * @return if the value at the timestamp is still valid
     */
    public static boolean isTimestampAfterNow(String timestamp) {
        // Unlike the Option-returning parsers, this throws on null or malformed input.
        ZonedDateTime givenTime = ZonedDateTime.parse(timestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        return givenTime.isAfter(ZonedDateTime.now());
    }
}
