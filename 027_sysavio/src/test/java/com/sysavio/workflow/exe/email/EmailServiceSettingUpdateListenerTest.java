/*
 * Each test registers the service in the registry before any settings arrive, so that the
 * registry's IEmailService lookup returns this same instance. Settings reach the service only
 * through the listener's changed() call. The first test reads the resulting session's properties.
 * The other two send a notification and check the mail that a local SMTP server receives, once
 * with the settings given before the send and once after it.
 */
package com.sysavio.workflow.exe.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

/**
 * The e-mail service has no mail session until the mail settings arrive; the settings listener
 * then builds it from mail_smtp_host, mail_smtp_port and mail_from, and the service delivers the
 * notifications that the handlers hand it to that SMTP server.
 */
public class EmailServiceSettingUpdateListenerTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets a fresh service that
     * starts without a session.
     */
    private final SimpleEmailService service = new SimpleEmailService();

    /**
     * This runs after every test, including failed ones, so no registered or started service is
     * left over for the next test.
     */
    @After
    public void unregister() {
        service.stop();
        ServiceRegistry.getDefault().unregister(service);
    }

    @Test
    public void mailSettingsCreateTheSession() {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        // Nothing has created a session yet at this point.
        assertNull(service.getSession());

        // All setting values are strings, including the port.
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("mail_smtp_host", "localhost");
        settings.put("mail_smtp_port", "2525");
        settings.put("mail_from", "workflow@localhost");
        new EmailServiceSettingUpdateListener().changed(settings);

        Session session = ServiceRegistry.getDefault().lookup(IEmailService.class).getSession();
        assertEquals("localhost", session.getProperty("mail.smtp.host"));
        assertEquals("workflow@localhost", session.getProperty("mail.from"));
        // The port is stored as the Integer 2525 rather than as text. Properties.getProperty
        // returns null for values that are not strings, so the port is read through get(), and the
        // boxed 2525 matches only an Integer.
        assertEquals(2525, session.getProperties().get("mail.smtp.port"));
    }

    @Test
    public void notificationReachesTheSmtpServerOfTheSettings() throws Exception {
        GreenMail smtp = startSmtp();
        try {
            ServiceRegistry.getDefault().register(service.getServiceName(), service);
            sendSettingsOf(smtp);
            // The delay is set to zero before start(), so the 10-second wait below does not also
            // have to cover a scheduling delay.
            service.setSchduleDelayTime(0);
            service.start();

            ServiceRegistry.getDefault().lookup(IEmailService.class).send(
                    new Address[] { new InternetAddress("operator@localhost") }, "Task assigned", "review");
            // This waits up to 10000 ms for exactly one message.
            assertTrue("no mail arrived", smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("Task assigned", mail.getSubject());
            assertEquals("workflow@localhost", mail.getFrom()[0].toString());
            assertEquals("operator@localhost", mail.getAllRecipients()[0].toString());
            assertEquals("review", mail.getContent().toString().trim());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void aNotificationSentBeforeTheSettingsGoesToTheirSmtpServer() throws Exception {
        GreenMail smtp = startSmtp();
        try {
            ServiceRegistry.getDefault().register(service.getServiceName(), service);
            service.setSchduleDelayTime(0);
            service.start();
            // This notification is sent while the service still has no session. The test expects
            // it to be kept and delivered once the settings below arrive.
            service.send(new Address[] { new InternetAddress("operator@localhost") }, "Task assigned", "review");

            sendSettingsOf(smtp);

            // The limit here is longer than the 10 seconds in the previous test, because delivery
            // can only start after the late settings.
            assertTrue("no mail arrived", smtp.waitForIncomingEmail(15000, 1));
            // The sender comes from settings that were given after the send call.
            assertEquals("workflow@localhost", smtp.getReceivedMessages()[0].getFrom()[0].toString());
        } finally {
            smtp.stop();
        }
    }

    /** An SMTP server on a free port of this machine. */
    private static GreenMail startSmtp() throws IOException {
        // Binding to port 0 makes the operating system pick a free port. The try-with-resources
        // block closes the socket, which releases that port for the SMTP server.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        return smtp;
    }

    /** Hands the service the mail settings of that server, as the settings service does. */
    private static void sendSettingsOf(GreenMail smtp) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("mail_smtp_host", "127.0.0.1");
        // The port is read back from the running server rather than chosen a second time.
        settings.put("mail_smtp_port", String.valueOf(smtp.getSmtp().getPort()));
        settings.put("mail_from", "workflow@localhost");
        new EmailServiceSettingUpdateListener().changed(settings);
    }
}
