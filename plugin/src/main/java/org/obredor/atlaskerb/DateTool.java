/*
 * Formatting helpers for dates, clock times and elapsed durations; an instance holds no state of
 * its own. The "since" and duration methods all end in formatDuration, which reduces milliseconds
 * to one whole unit.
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

import org.jetbrains.annotations.NotNull;

public class DateTool {

    private static final long SECOND = 1000;
    private static final long MINUTE = 60*SECOND;
    private static final long HOUR = 60*MINUTE;
    private static final long DAY = 24*HOUR;

    /**
     * A single formatter can be shared because DateTimeFormatter is immutable. It formats in the
     * JVM default zone, so one instant prints differently on servers set to different zones.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Returns "N/A" instead of throwing when the instant can't be formatted.
     */
    public String formatInstant(Instant instant) {
        try {
            return dtf.format(instant);
        } catch (DateTimeException e) {
            return "N/A";
        }
    }

    public String formatDateFull(Date date) {
        try {
            return dtf.format(date.toInstant());
        } catch (DateTimeException e) {
            return "N/A";
        }
    }

    public String formatDate(Long date) {
        return formatDate(new Date(date));
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe; like the
     * formatter above, it uses the default zone.
     */
    public String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public String formatTime(Long date) {
        return formatTime(new Date(date));
    }
    public String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }

    /**
     * The test is strictly greater: for minutes=5 it turns true only once more than 300,000 ms
     * have passed since the date.
     */
    public boolean moreMinutesSince(int minutes, Date date) {
        return System.currentTimeMillis() - date.getTime() > minutes*SECOND*60;
    }

    public String formatSince(Date date) {
        return formatSince(date.getTime());
    }

    public String formatSince(Long time) {
        return formatDuration(System.currentTimeMillis() - time) + " ago";
    }

    /**
     * Unlike the other two overloads, this one returns the duration without the " ago" suffix.
     */
    public String formatSince(Instant instant) {
        Duration duration = Duration.between(instant, Instant.now());
        return formatDuration(duration.toMillis());
    }

    /**
     * Values are truncated, never rounded. For example, 9,999,000,000 ns is 9,999 ms and gives
     * "9999ms"; 45 s gives "45s"; 125 s gives 2 whole minutes with a 5 s remainder, "2m 5s".
     */
    public String formatShortDurationNanos(Long duration) {
        long millis = TimeUnit.NANOSECONDS.toMillis(duration);
        if (millis < 10000) {
            return millis + "ms";
        }
        if (millis < MINUTE) {
            long seconds = TimeUnit.NANOSECONDS.toSeconds(duration);
            return seconds + "s";
        }
        long minutes = TimeUnit.NANOSECONDS.toMinutes(duration);
        long remainderSeconds = TimeUnit.NANOSECONDS.toSeconds(duration - TimeUnit.MINUTES.toNanos(minutes));
        return String.format("%dm %ds", minutes, remainderSeconds);
    }

    public String formatDurationSeconds(long seconds) {
        return formatDuration(seconds*SECOND);
    }

    /**
     * Picks the largest unit that fits and truncates: 5,400,000 ms gives "1 hour", 59,999 ms gives
     * "59 seconds", and anything under a second, zero included, gives "0 seconds". Only a count of
     * exactly 1 drops the plural s.
     */
    @NotNull
    public String formatDuration(long millis) {
        long number;
        String time;

        StringBuilder sb = new StringBuilder();

        if (millis >= DAY) {
            number = millis / DAY;
            time = "day";
        } else if (millis >= HOUR) {
            number = millis / HOUR;
            time = "hour";
        } else if (millis >= MINUTE) {
            number = millis / MINUTE;
            time = "minute";
        } else {
            number = millis / SECOND;
            time = "second";
        }
        sb.append(number).append(" ").append(time);
        if (number != 1) {
            sb.append("s");
        }
        return sb.toString();
    }

}
