package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

/** Stand-in for the host's outgoing mail server. */
public interface SMTPMailServer {
    void send(Email email) throws MailException;
}
