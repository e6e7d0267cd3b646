/*
 * Publishes resource state messages to the "cms.exchange.resource.status" exchange, waiting for a
 * broker confirm on each send. A caller's notify only queues the message on a scheduler. The
 * scheduled StateChangeHandlerCallable then calls publish, which calls sendMessage. When a send
 * throws AmqpException, retryPublish runs on a five-thread pool and resubmits itself with one
 * fewer attempt each time it fails. lastPublishTimeMap holds, per message id, the timestamp of the
 * last confirmed publish, so a message older than that is dropped. start must run before notify,
 * and stop shuts the pool, the scheduler and the RabbitMQ service down in that order.
 */
package com.sysavio.workflow.message.producer;

import com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender;
import com.ericsson.cms.neptune.rabbitmq.sender.MessageSender;
import com.ericsson.cms.neptune.rabbitmq.sender.support.ConfirmTimeoutException;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.message.ResourceStateMessage;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class ResourceStatusNotifier implements Service, IResourceStatusNotifier {
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(ResourceStatusNotifier.class));
    private static final String RESOURCE_STATUS_SERVICE_NAME = "resource-status-Message-Producer";
    private static final String DEFAULT_ROUTING_KEY = "";
    private static final String RESOURCE_STATUS_QUEUE_EXCHANGE = "cms.exchange.resource.status";
    private static final int POOL_SIZE = 5;
    private static final int PERIOD = 1000;
    private static final int RETRY_COUNT = 3;

    private RabbitMQService service;
    private IMessageSender messageSender;
    private ScheduledExecutorService executorService;
    /**
     * Maps message id to the timestamp of its last confirmed publish; it is written only by
     * sendMessage and never cleared, so it holds one entry per id ever published.
     */
    private ConcurrentHashMap<Long, Long> lastPublishTimeMap;

    private static final String SCHEDULER_NAME = "resource-status-change-notify";
    private ISchedulerService<Void> statusChangeScheduler;

    public ResourceStatusNotifier(RabbitMQService service) {
        this.service = service;
        this.lastPublishTimeMap = new ConcurrentHashMap<>();
    }

    @Override
    public void start() {
        service.start();
        RabbitTemplate rabbitTemplate = service.getRabbitTemplate();
        messageSender = new MessageSender(rabbitTemplate);
        // Notifications run off the caller's thread; notify returns as soon as the callable is
        // scheduled.
        statusChangeScheduler = new Scheduler(SCHEDULER_NAME, 1, 1);
        statusChangeScheduler.start();
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("resource-status-messasge-retryJob-%d").build();
        // The retry pool is only used through submit, so retries wait by sleeping inside the task
        // rather than by scheduling a delay.
        executorService = Executors.newScheduledThreadPool(POOL_SIZE, namedThreadFactory);
    }

    @Override
    public void stop() {
        executorService.shutdown();
        executorService = null;

        statusChangeScheduler.stop();
        statusChangeScheduler = null;

        service.stop();
    }

    @Override
    public void notify(ResourceStateMessage message) throws MessagePublishException {
        // Fails with a NullPointerException if start has not run or stop has cleared the
        // scheduler.
        statusChangeScheduler.schedule(new StateChangeHandlerCallable(message));
    }

    public boolean publish(ResourceStateMessage message) {
        LOGGER.info(String.format("Publish resource %s status:%s", message.getName(), message.getStatus()));
        // The same empty header map is passed to the first attempt and to every retry of this
        // message.
        final Map<String, Object> headers = Maps.newHashMap();
            try {
                return sendMessage(message, headers);
            } catch (AmqpException e) {
                LOGGER.warn("Failed to deliver the resource status message exception and to retry.");
                // A result of false from sendMessage is returned without any retry; only a thrown
                // AmqpException, including a wrapped confirm timeout, starts the retry chain of
                // RETRY_COUNT attempts.
                executorService.submit(() -> retryPublish(message, headers, RETRY_COUNT, PERIOD));
                return false;
            }
    }

    private boolean isTimeoutMessage(ResourceStateMessage message) {
        Long lastPublishTime = lastPublishTimeMap.get(message.getId());
        // Only a strictly newer stored time marks the message stale: with 2000 stored, a message
        // stamped 1500 is dropped, while one stamped 2000 is sent again.
        return lastPublishTime != null && lastPublishTime > message.getTimestamp();
    }

    public boolean retryPublish(ResourceStateMessage message, final Map<String, Object> headers, int maxRetryCount, int interval) {
        LOGGER.info(String.format("Retry Publish resource %s status:%s", message.getName(), message.getStatus()));
        // A count of zero or less ends the chain without sending.
        if (maxRetryCount <= 0) {
            return false;
        }
        try {
            // Sleeping before the send spaces each attempt PERIOD milliseconds after the previous
            // failure, so three failing retries take about three seconds.
            Thread.currentThread().sleep(interval);
            return sendMessage(message, headers);
        } catch (AmqpException e) {
            LOGGER.warn("Failed to deliver the resource status message on retry", e);
            // With RETRY_COUNT 3, the counts run 3, 2, 1 and the chain stops after the attempt at
            // 1 fails, giving at most three retries after the first send.
            if (maxRetryCount > 1) {
                executorService.submit(() -> retryPublish(message,
                        headers, maxRetryCount - 1, PERIOD));
            }
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and no further retry is submitted.
            Thread.currentThread().interrupt();
        } catch (Exception e1) {
            LOGGER.error("Retry error.", e1);
        }
        return false;
    }

    /**
     * Synchronized so the staleness check and the map update happen together, even though the
     * scheduler thread and the retry threads can send at the same time.
     */
    public synchronized boolean sendMessage(ResourceStateMessage message, final Map<String, Object> headers) {
            if (isTimeoutMessage(message)) {
                // A stale message returns false without logging, so publish treats it like an
                // unconfirmed send and does not retry.
                return false;
            }
        try {
            boolean result = messageSender.sendWithSyncConfirm(RESOURCE_STATUS_QUEUE_EXCHANGE, DEFAULT_ROUTING_KEY,
                    message,
                    (mp) -> {
                        // The post-processor attaches the caller's headers to every outgoing
                        // message.
                        mp.setHeaders(headers);
                        return mp;
                    });
            if (!result) {
                LOGGER.warn("Failed to deliver the resource status message on retry");
            } else {
                // The timestamp is recorded only after a positive confirm, so a failed or
                // unconfirmed send never blocks a later attempt of the same message.
                lastPublishTimeMap.put(message.getId(), message.getTimestamp());
            }

            return result;
        } catch (ConfirmTimeoutException e) {
            // Converting the timeout to AmqpException lets publish and retryPublish handle it
            // through their AmqpException catch and retry it.
            throw new AmqpException(e);
        } catch (AmqpException e) {
            throw e;
        }
    }

    @Override
    public String getServiceName() {
        return RESOURCE_STATUS_SERVICE_NAME;
    }

    private class StateChangeHandlerCallable implements Callable<Void> {
        private final ResourceStateMessage message;

        public StateChangeHandlerCallable(ResourceStateMessage message) {
            this.message = message;
        }

        @Override
        public Void call() throws Exception {
            try {
                publish(message);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to deliver the resource status  message", e);
            }
            return null;
        }
    }
}
