package com.atlassian.mail;

/** Stand-in for the host's mail API: a plain-text email to one or more recipients (comma separated). */
public class Email {
    private final String to;
    private String subject;
    private String body;
    private String from;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }
}
