package com.atlassian.bitbucket.mail;

/** Stand-in for the git server's mail service. */
public interface MailService {
    /** Whether a mail server is configured. */
    boolean isHostConfigured();

    /** Sends the message. */
    void submit(MailMessage message);
}
