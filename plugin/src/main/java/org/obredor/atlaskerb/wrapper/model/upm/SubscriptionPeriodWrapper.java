/*
 * Plugin-owned list of the subscription periods a license can report.
 */
package org.obredor.atlaskerb.wrapper.model.upm;

public enum SubscriptionPeriodWrapper {
    MONTHLY,
    ANNUAL;
}
