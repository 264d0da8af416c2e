package com.atlassian.mail.server;

/** Stand-in for the host's mail server manager: the host's outgoing mail server. */
public interface MailServerManager {
    boolean isDefaultSMTPMailServerDefined();

    /** The outgoing server, or null when none is defined. */
    SMTPMailServer getDefaultSMTPMailServer();
}
