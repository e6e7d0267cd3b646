package com.sysavio.workflow.exe.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Session;

import org.junit.After;
import org.junit.Test;

/**
 * The e-mail service has no mail session until the mail settings arrive; the settings listener
 * then builds it from mail_smtp_host, mail_smtp_port and mail_from.
 */
public class EmailServiceSettingUpdateListenerTest {

    private final SimpleEmailService service = new SimpleEmailService();

    @After
    public void unregister() {
        ServiceRegistry.getDefault().unregister(service);
    }

    @Test
    public void mailSettingsCreateTheSession() {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        assertNull(service.getSession());

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("mail_smtp_host", "localhost");
        settings.put("mail_smtp_port", "2525");
        settings.put("mail_from", "workflow@localhost");
        new EmailServiceSettingUpdateListener().changed(settings);

        Session session = ServiceRegistry.getDefault().lookup(IEmailService.class).getSession();
        assertEquals("localhost", session.getProperty("mail.smtp.host"));
        assertEquals("workflow@localhost", session.getProperty("mail.from"));
        assertEquals(2525, session.getProperties().get("mail.smtp.port"));
    }
}
