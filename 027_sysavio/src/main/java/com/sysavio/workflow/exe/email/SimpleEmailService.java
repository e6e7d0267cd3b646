package com.sysavio.workflow.exe.email;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.core.util.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Simple implementation of email service. This implementation use in-memory queue to store email.
 */
public class SimpleEmailService implements IEmailService {

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(SimpleEmailService.class));

    // the mail session. Use volatile to ensure visibility
    private volatile Session session;

    /**
     * Bounded at 10000 messages. add throws IllegalStateException when the queue is full, so send
     * fails for callers.
     */
    private LinkedBlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>(10000);

    /**
     * A single worker thread drains the queue, so messages are sent one at a time.
     */
    private Scheduler<Void> senderScheduler = new Scheduler<Void>("simple-email-service", 1, 1);

    private boolean stopped = false;

    private long schduleDelayTime = 5000L; //5 seconds

    @Override
    public String getServiceName() {
        return SimpleEmailService.class.getName();
    }

    @Override
    public void start() {
        LOGGER.info("SimpleEmailService started");
        stopped = false;
        // Starts one long-running drain loop after the delay, 5000 ms unless changed beforehand.
        senderScheduler.schedule(() -> pullMessage(), schduleDelayTime);
    }

    private Void pullMessage() {
        while (!stopped) {
            try {
                Message msg = messageQueue.take();
                // Without a session, the message goes back to the tail and the worker sleeps 5 s.
                // This can change the send order.
                if (session == null) {
                    messageQueue.add(msg); //retry
                    LOGGER.warn("Email session is not created, sleep 5 seconds for retring");
                    Thread.sleep(5000L);
                    continue;
                }
                sendMessage(msg);
            } catch (InterruptedException e) {
                // ignored, the loop ends once the service is stopped
            } catch (Exception e) {
                LOGGER.warn("Failed to send message : ", e);
                // Log the exception but go back to sending process.
            }
        }
        return null;
    }

    @Override
    public void stop() {
        stopped = true;
        senderScheduler.stop();
        // Messages still pending are discarded on stop.
        messageQueue.clear();
        LOGGER.info("SimpleEmailService stopped");
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public void send(Address[] recipients, String subject, String content) throws MessagingException {
        // Built with the session current at enqueue time. Transport.send uses the message's own
        // session, so a later updateSetting does not change already queued messages, save those
        // queued before any session, which sendMessage builds again on the current one.
        Message message = new MimeMessage(session);
        // The sender comes from the session's mail.from property.
        message.setFrom();
        message.setRecipients(MimeMessage.RecipientType.TO, recipients);
        message.setSubject(subject);
        message.setText(content);

        addIntoQueue(message);
    }

    void addIntoQueue(Message message) {
        messageQueue.add(message);
    }

    void sendMessage(Message message) throws MessagingException {
        // A message sent before the settings arrived has no session: it is built again on the
        // session they made, with that session's sender.
        if (message.getSession() == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                message.writeTo(bytes);
            } catch (IOException e) {
                throw new MessagingException("Failed to rebuild message", e);
            }
            message = new MimeMessage(session, new ByteArrayInputStream(bytes.toByteArray()));
            message.setFrom();
        }
        Transport.send(message);
        LOGGER.debug("One message has been delived. sub:" + message.getSubject() + " from:" + Arrays.toString(message.getFrom()));
    }

    public void updateSetting(Map<String, String> settings) {
        Properties props = new Properties();

        props.put("mail.smtp.host", settings.get("mail_smtp_host"));
        // 25 is passed as the fallback port.
        props.put("mail.smtp.port", Configuration.toInteger(settings.get("mail_smtp_port"), 25));
        props.put("mail.from", settings.get("mail_from"));
        // A new session replaces the old one in one write. The volatile field makes it visible to
        // the worker thread.
        session = Session.getInstance(props);
    }

    /**
     * Sets the mail session.
     * @param session
     */
    protected void setSession(Session session) {
        this.session = session;
    }

    /**
     * Only affects a later start().
     */
    public void setSchduleDelayTime(long schduleDelayTimeInMS) {
        this.schduleDelayTime = schduleDelayTimeInMS;
    }
}
