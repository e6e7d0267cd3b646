/*
 * Integration test that starts a RabbitMQService on a real broker with a generated mq.properties
 * and a Spring configuration declaring an exchange, a server-named queue and a listener. It then
 * publishes through MessageSender and checks what the listener got. startService writes the
 * settings and starts the service before each test, and stopService stops it after. Messages pass
 * from the listener thread to the test thread through the static RECEIVED queue.
 */
package com.ericsson.cms.neptune.rabbitmq.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A RabbitMQ service of a configuration publishes through its sender and consumes through its
 * listener, on the broker that the setting mq.address.list names (default localhost:5672, guest).
 */
public class MessageSenderTest {

    /**
     * Shared by the configuration's declarations and the sends, so both address the same exchange.
     */
    static final String EXCHANGE = "neptune.test.exchange";
    /**
     * Static because Spring creates the listener, not the test; timed polls keep a lost message
     * from hanging the test, since poll then returns null.
     */
    static final BlockingQueue<Message> RECEIVED = new LinkedBlockingQueue<>();

    private RabbitMQService service;

    @Configuration
    public static class TestConfiguration {

        @Bean
        public Queue testQueue() {
            // AnonymousQueue gets a generated unique name, which the listener finds through the
            // expression #{testQueue.name} instead of a fixed queue name.
            return new AnonymousQueue();
        }

        @Bean
        public Declarables testDeclarables(Queue testQueue) {
            // Not durable and auto-delete, so the broker drops the exchange once nothing is bound
            // to it.
            DirectExchange exchange = new DirectExchange(EXCHANGE, false, true);
            // Routing key "key" is the one both tests send with; another key would leave a message
            // unrouted.
            return new Declarables(exchange, BindingBuilder.bind(testQueue).to(exchange).with("key"));
        }

        @Bean
        public Listener listener() {
            return new Listener();
        }
    }

    public static class Listener {
        @RabbitListener(queues = "#{testQueue.name}")
        public void onMessage(Message message) {
            RECEIVED.add(message);
        }
    }

    @Before
    public void startService() throws Exception {
        File productDir = Files.createTempDirectory("product").toFile();
        // Only set when absent, so a product dir given on the command line wins; the settings file
        // is still written to the new temp dir and passed by its path.
        if (System.getProperty("com.sysavio.cms.product.dir") == null) {
            System.setProperty("com.sysavio.cms.product.dir", productDir.getPath());
        }
        File file = new File(productDir, "mq.properties");
        try (Writer writer = new FileWriter(file)) {
            // The broker address can be overridden with -Dmq.address.list; user and password are
            // fixed to guest.
            writer.write("mq.address.list=" + System.getProperty("mq.address.list", "localhost:5672")
                    + "\nmq.username=guest\nmq.password=guest\npublish.confirm.timeout=5000\n");
        }
        // The service gets both the settings and the configuration class whose beans declare the
        // exchange, queue and listener.
        service = new RabbitMQService(new MQPropertyLoader(file.getPath()), TestConfiguration.class);
        service.start();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void publishesWithConfirmAndTheListenerReceives() throws Exception {
        IMessageSender sender = new MessageSender(service.getRabbitTemplate());
        sender.start();
        // Arguments are exchange, routing key, headers, priority and body; the received message
        // must carry the same body, header and priority 3.
        assertTrue(sender.send(EXCHANGE, "key", Collections.singletonMap("sourceComponent", "TEST"), 3, "<hello/>"));
        Message received = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertEquals("<hello/>", new String(received.getBody(), "UTF-8"));
        assertEquals("TEST", received.getMessageProperties().getHeaders().get("sourceComponent"));
        assertEquals(Integer.valueOf(3), received.getMessageProperties().getPriority());

        // The lambda edits the message properties before publishing; the int 7 is boxed to Integer
        // for the comparison with the header read back.
        assertTrue(sender.sendWithSyncConfirm(EXCHANGE, "key", "object", properties -> {
            properties.setHeader("id", 7);
            return properties;
        }));
        assertEquals(7, RECEIVED.poll(10, TimeUnit.SECONDS).getMessageProperties().getHeaders().get("id"));
    }

    @Test
    public void aMessageToAMissingExchangeIsNotAcknowledged() {
        IMessageSender sender = new MessageSender(service.getRabbitTemplate());
        sender.start();
        // Publishing to an exchange that doesn't exist must return false, not throw.
        assertFalse(sender.send("neptune.test.missing", "key", null, 0, "lost"));
        // The broker closes a channel that publishes to a missing exchange, so the test expects
        // sends to work again only after recoverConnection.
        sender.recoverConnection();
        assertTrue(sender.send(EXCHANGE, "key", null, 0, "after"));
    }
}
