/*
 * Defines two Prometheus summaries, registered in the default registry when the class first loads,
 * for timing how long login takes to resolve a user and to update one from a directory.
 */
package org.obredor.atlaskerb.diagnostics.metrics;

import io.prometheus.client.Summary;

public class KSSOPluginMetrics {

    /**
     * The name ends in _seconds, so recorded values are meant to be seconds, the unit Summary
     * timers report.
     */
    public static final Summary resolveUserInDirectoryLatency =
            Summary.build().
                    name("ksso_resolve_user_in_directory_latency_seconds").
                    help("Time to resolve (and update) username in a directory when logging in.").
                    register();

    public static Summary optionalUserUpdateLatency =
            Summary.build().
                    name("ksso_optional_user_update_latency_seconds").
                    help("Time to update a user and groups from a remote directory during login.").
                    register();
}
