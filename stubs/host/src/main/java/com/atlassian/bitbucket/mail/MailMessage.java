package com.atlassian.bitbucket.mail;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the git server's mail message. */
public final class MailMessage {
    private final List<String> to;
    private final String subject;
    private final String text;

    private MailMessage(List<String> to, String subject, String text) {
        this.to = to;
        this.subject = subject;
        this.text = text;
    }

    public List<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    /** Builds a message. */
    public static class Builder {
        private List<String> to = List.of();
        private String subject;
        private String text;

        public Builder to(String... to) {
            this.to = Arrays.asList(to);
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public MailMessage build() {
            return new MailMessage(to, subject, text);
        }
    }
}
