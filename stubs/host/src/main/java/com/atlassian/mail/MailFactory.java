package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

import standin.host.HostContext;

/** Stand-in for the host's static access to its mail servers. */
public final class MailFactory {
    /** The host's mail server manager (a host bean). */
    public static MailServerManager getServerManager() {
        return HostContext.getComponent(MailServerManager.class);
    }

    private MailFactory() {
    }
}
