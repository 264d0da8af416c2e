package com.atlassian.seraph.config;

/** Stand-in for the host's security API: SecurityConfigFactory. */
public final class SecurityConfigFactory {
    private static final SecurityConfig INSTANCE = new SecurityConfig();

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return INSTANCE;
    }
}
