/*
 * Helpers that turn dates, instants, epoch milliseconds and durations into display strings. Full
 * timestamps go through one shared formatter in the JVM default zone, and the date-only and
 * time-only forms use a new SimpleDateFormat on each call. Every elapsed-time method ends in
 * formatDuration, which keeps only the largest whole unit.
 */
package org.obredor.atlaskerb;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTool {

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * 60 * 1000;
    private static final long DAY = 24 * 60 * 60 * 1000;

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves all callers.
     * The zone is required because an Instant carries none, and formatting one without a zone
     * would fail.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    public String formatInstant(final Instant instant) {
        try {
            // A value the formatter can't render raises DateTimeException, and the method returns
            // N/A instead of passing it on.
            return dtf.format(instant);
        } catch (DateTimeException e) {
            return "N/A";
        }
    }

    public String formatDateFull(final Date date) {
        try {
            return dtf.format(date.toInstant());
        } catch (DateTimeException e) {
            return "N/A";
        }
    }

    public String formatDate(long date) {
        return formatDate(new Date(date));
    }

    public String formatDate(Date date) {
        // SimpleDateFormat isn't thread-safe, so each call builds its own instance. It formats in
        // the JVM default zone, the same as dtf.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public String formatTime(long date) {
        return formatTime(new Date(date));
    }

    public String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }

    public boolean moreMinutesSince(int minutes, Date date) {
        // Multiplying by SECOND widens minutes to long, so the product can't overflow int. For
        // example, 5 minutes is 300000 ms, and the comparison is strictly greater.
        return ((System.currentTimeMillis() - date.getTime()) > (minutes * SECOND * 60));
    }

    public String formatSince(Date date) {
        return formatSince(date.getTime());
    }

    public String formatSince(long time) {
        long l = System.currentTimeMillis() - time;
        return formatDuration(l) + " ago";
    }

    public String formatSince(Instant instant) {
        Duration duration = Duration.between(instant, Instant.now());
        // Unlike the long and Date overloads, this one appends no ago suffix. An instant in the
        // future gives a negative duration, which falls into the seconds branch.
        return formatDuration(duration.toMillis());
    }

    public String formatShortDurationNanos(final long duration) {
        final long millis = TimeUnit.NANOSECONDS.toMillis(duration);

        // Under ten seconds only the whole milliseconds are printed, e.g. 9999ms.
        if (millis < 10_000) {
            return millis + "ms";
        }

        final long seconds = TimeUnit.NANOSECONDS.toSeconds(duration);
        // Subtracting the whole seconds leaves the fraction. For example, 12,345,678,901 ns gives
        // 12 seconds and 345 ms, printed as 12s 345ms.
        final long millisInSecond = TimeUnit.NANOSECONDS.toMillis(duration - TimeUnit.SECONDS.toNanos(seconds));
        return String.format("%ds %dms", seconds, millisInSecond);

    }

    public String formatDurationSeconds(long seconds) {
        return formatDuration(seconds * 1000);
    }

    /**
     * Every threshold is inclusive. Exactly one hour (3600000) prints "1 hour", and exactly one
     * minute prints "1 minute". Division truncates, so 90 minutes prints "1 hour".
     * Anything other than 1, including 0, is pluralised.
     */
    public String formatDuration(long l) {
        StringBuilder sb = new StringBuilder();
        long number;
        String time;
        if (l >= DAY) {
            number = l / DAY;
            time = "day";
        } else if (l >= HOUR) {
            number = l / HOUR;
            time = "hour";
        } else if (l >= MINUTE) {
            number = l / MINUTE;
            time = "minute";
        } else {
            // Zero, negative and sub-minute values end up here. 999 truncates to 0 seconds, and
            // -5000 gives -5 seconds.
            number = l / SECOND;
            time = "second";
        }

        sb.append(number).append(" ").append(time);
        if (number != 1) {
            sb.append("s");
        }
        return sb.toString();
    }
}
