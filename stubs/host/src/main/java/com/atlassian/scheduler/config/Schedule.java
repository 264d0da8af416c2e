package com.atlassian.scheduler.config;

import java.util.Date;

/** Stand-in for the host's scheduler API: when a job runs, at a fixed interval or on a cron expression. */
public final class Schedule {
    /** The kind of schedule. */
    public enum Type {
        INTERVAL, CRON_EXPRESSION
    }

    private final Type type;
    private final long intervalInMillis;
    private final Date firstRunTime;
    private final String cronExpression;

    private Schedule(Type type, long intervalInMillis, Date firstRunTime, String cronExpression) {
        this.type = type;
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
        this.cronExpression = cronExpression;
    }

    /** Every intervalInMillis (0: once), first at firstRunTime (null: now). */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(Type.INTERVAL, intervalInMillis, firstRunTime, null);
    }

    /** On a cron expression: seconds, minutes, hours, day of month, month, day of week. */
    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(Type.CRON_EXPRESSION, 0, null, cronExpression);
    }

    public Type getType() {
        return type;
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return type == Type.INTERVAL ? "every " + intervalInMillis + " ms from " + firstRunTime : "cron " + cronExpression;
    }
}
