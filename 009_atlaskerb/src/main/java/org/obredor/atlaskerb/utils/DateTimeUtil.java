/*
 * Converts between epoch milliseconds, day counts and ISO-8601 strings, and renders ISO strings in
 * fixed display patterns. Most methods return failures as vavr Try or Option values instead of
 * throwing. Display formatting always goes through parseISOString, which accepts zoned, offset or
 * plain local date-times. millisToDateTimeString first turns epoch milliseconds into an ISO string
 * in the system default zone and then sends that string down the same path.
 */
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

    /**
     * The instant is placed in the JVM default zone, so the output carries that zone's offset,
     * plus a bracketed region id when the default zone is not a plain offset.
     */
    public static Option<String> longToIsoTimestamp(long epochMillis) {
        return Try.of(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()))
                .mapTry(zonedDateTime -> zonedDateTime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME))
                .toOption();
    }

    /**
     * Uses the system default offset. An OffsetDateTime has no region, so the optional bracketed
     * zone id of the formatter is left out and only the offset appears.
     */
    public static String isoTimestamp() {
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    /**
     * TimeUnit saturates instead of wrapping, returning Long.MAX_VALUE or Long.MIN_VALUE on
     * overflow. For example, 2 days gives 172800000.
     */
    public static long convertDaysToMillis(long days) {
        return TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Null or non-numeric input fails with NumberFormatException. Whitespace is not trimmed, so "
     * 3" fails too.
     */
    public static Try<Long> convertDaysToMillis(String days) {
        return Try.of(() -> Long.parseLong(days)).mapTry(TimeUnit.DAYS::toMillis);
    }

    /**
     * The result is truncated toward zero, so 129600000 ms (1.5 days) gives "1".
     */
    public static Try<String> convertMillisToDays(long millis) {
        return Try.of(() -> String.valueOf(TimeUnit.MILLISECONDS.toDays(millis)));
    }


    /**
     * The FULL and LONG styles need a zone in the value being formatted, so using them on a
     * LocalDateTime throws.
     */
    public static DateTimeFormatter dateTimeFormatter(FormatStyle formatStyle) {
        return DateTimeFormatter.ofLocalizedDateTime(formatStyle)
                .withLocale(Locale.getDefault())
                .withChronology(Chronology.ofLocale(Locale.getDefault()));

    }

    /**
     * The value goes from epoch to a default-zone ISO string, is parsed back, and is then printed
     * as "MMM dd, yyyy HH:mm". The shown time is therefore in the system default zone, and the
     * result is empty if any step fails.
     */
    public static Option<String> millisToDateTimeString(long inputEpochMillis) {

        return DateTimeUtil.longToIsoTimestamp(inputEpochMillis)
                .flatMap(DateTimeUtil::getDateTimeString);
    }

    /**
     * Each fallback runs only when the previous parse threw. Null or unparseable input fails all
     * three and gives an empty Option.
     */
    public static Option<ZonedDateTime> parseISOString(String isoUtcDateTimeString) {

        // Tries a zoned, then an offset, then a local date-time (taken as UTC)
        return Try.of(() -> ZonedDateTime.parse(isoUtcDateTimeString))
                .orElse(Try.of(() -> OffsetDateTime.parse(isoUtcDateTimeString).toZonedDateTime()))
                .orElse(Try.of(() -> LocalDateTime.parse(isoUtcDateTimeString).atOffset(ZoneOffset.UTC).toZonedDateTime()))
                .toOption();
    }

    /**
     * The parsed value keeps the zone written in the input and the formatter does no conversion,
     * so times print in the input's own zone.
     */
    private static Option<String> formatString(String isoString, DateTimeFormatter dateTimeFormatter) {
        return parseISOString(isoString).map(localDate -> localDate.format(dateTimeFormatter));
    }

    public static Option<String> getDateTimeString(String isoDate) {
        // ofPattern uses the default locale, so month names follow the JVM locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
        return formatString(isoDate, formatter);
    }

    public static Option<String> getDateString(String isoDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
        return formatString(isoDate, formatter);
    }

    /**
     * The z field needs a zone, and parseISOString always supplies one, so this pattern cannot
     * fail for lack of a zone.
     */
    public static Option<String> getDetailedDateTimeString(String isoDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy HH:mm:ss z");
        return formatString(isoDate, formatter);

    }

    /**
     * Keeps the calendar date as written in the input. A time of 23:30 at offset -05:00 keeps that
     * local date, not the UTC one.
     */
    public static Option<String> getISODateString(String isoDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return formatString(isoDate, formatter);
    }
}
