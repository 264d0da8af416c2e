package com.obtetro.cron;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.springframework.scheduling.support.CronExpression;

/**
 * A cron expression in Spring's six-field form (second minute hour day-of-month month
 * day-of-week), evaluated in the server's time zone.
 */
public class CronExpressionHandler {

    private final CronExpression expression;

    /** Throws IllegalArgumentException for an expression that cannot be parsed. */
    public CronExpressionHandler(String expression) {
        this.expression = CronExpression.parse(expression);
    }

    public static CronExpressionHandler parse(String expression) {
        return new CronExpressionHandler(expression);
    }

    /** The first time after the given one that matches, or null if there is none. */
    public Date next(Date after) {
        ZonedDateTime next = expression.next(ZonedDateTime.ofInstant(after.toInstant(), ZoneId.systemDefault()));
        return next == null ? null : Date.from(next.toInstant());
    }
}
