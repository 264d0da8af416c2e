package standin.host.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.springframework.stereotype.Component;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import standin.host.Settings;

/**
 * Stand-in host: outgoing mail. With the system property host.smtp.host (and host.smtp.port,
 * default 25) mail goes to that SMTP server; else each mail is written as an .eml file to the
 * directory "mail" of the home directory. The sender is host.mail.from (default noreply@localhost).
 */
@Component
public class HostMailServerManager implements MailServerManager, SMTPMailServer {
    private static final AtomicLong COUNTER = new AtomicLong();

    @Override
    public boolean isDefaultSMTPMailServerDefined() {
        // The mail library's manager answers true only when a default SMTP server is configured;
        // this stub always answers true and is itself that server.
        return true;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return this;
    }

    /** The directory mail files go to when no SMTP host is set. */
    public static Path outbox() {
        return Path.of(Settings.home(), "mail");
    }

    @Override
    public void send(Email email) throws MailException {
        final String smtpHost = System.getProperty("host.smtp.host");
        final Properties properties = new Properties();
        if (smtpHost != null) {
            properties.setProperty("mail.smtp.host", smtpHost);
            properties.setProperty("mail.smtp.port", System.getProperty("host.smtp.port", "25"));
        }
        try {
            final MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(email.getFrom() != null ? email.getFrom() : System.getProperty("host.mail.from", "noreply@localhost")));
            message.setRecipients(jakarta.mail.Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
            message.setSubject(email.getSubject() == null ? "" : email.getSubject(), "UTF-8");
            message.setText(email.getBody() == null ? "" : email.getBody(), "UTF-8");
            message.setSentDate(new java.util.Date());
            if (smtpHost != null) {
                Transport.send(message);
            } else {
                // Without host.smtp.host nothing is sent over the network: the message goes to a
                // file named by the current millis and a counter.
                Files.createDirectories(outbox());
                final Path file = outbox().resolve(System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".eml");
                try (OutputStream out = Files.newOutputStream(file)) {
                    message.writeTo(out);
                }
            }
        } catch (MessagingException | IOException e) {
            throw new MailException("Could not send mail to " + email.getTo() + ": " + e.getMessage(), e);
        }
    }
}
