package com.atlassian.mail;

/** Stand-in for the host's mail exception: a mail could not be sent. */
public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
