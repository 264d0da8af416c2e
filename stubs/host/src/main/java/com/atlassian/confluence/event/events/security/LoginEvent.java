/*
 * Unlike the wiki's login event, this stub gives no getters for the values it stores.
 */
package com.atlassian.confluence.event.events.security;

/** Stand-in for the wiki's login event. */
public class LoginEvent {
    private final Object source;
    private final String username;
    private final String sessionId;
    private final String remoteHost;
    private final String remoteIP;
    private final LoginDetails loginDetails;

    public LoginEvent(Object source, String username, String sessionId, String remoteHost, String remoteIP, LoginDetails loginDetails) {
        this.source = source;
        this.username = username;
        this.sessionId = sessionId;
        this.remoteHost = remoteHost;
        this.remoteIP = remoteIP;
        this.loginDetails = loginDetails;
    }
}
