package com.sysavio.workflow.exe.email;

import com.sysavio.workflow.core.service.Service;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * E-mail service of the workflow actions: sends mails through the mail session configured from
 * the settings.
 */
public interface IEmailService extends Service {

    /**
     * @return the current mail session, or null while no mail setting has been received
     */
    Session getSession();

    /**
     * Sends a plain text mail to the recipients.
     */
    void send(Address[] recipients, String subject, String content) throws MessagingException;
}
