package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's licence entity: the billing period of a subscription. */
public enum SubscriptionPeriod {
    MONTHLY, ANNUAL
}
