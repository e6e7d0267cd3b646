/*
 * Keeps RabbitMQ exchange bindings for bypass messages in line with a set of component types.
 * updateExchangeBinding turns the components into name strings and compares them with the last
 * applied set. On a change, or on the first call, it schedules an asynchronous update, but only on
 * the cluster master. The scheduler is created in start, so start must run before
 * updateExchangeBinding or stop. The scheduled task sends every component name plus the new
 * filters, then records the new filters; a closed connection triggers a recovery loop of up to 30
 * minutes and one retry.
 */
package com.sysavio.workflow.settings;

import com.ericsson.cms.neptune.rabbitmq.service.IRabbitMQService;
import com.google.common.collect.Lists;
import com.rabbitmq.client.AlreadyClosedException;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMQExchangeBindingService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MQExchangeBindingService implements IMQExchangeBindingService, Service {

    private static final Logger LOGGER = Logger.getLogger(MQExchangeBindingService.class);

    private static final String EXCHANGE_BINDING_SERVICE = "RabbitMQ-Exchange-Binding";
    private List<String> byPassFilters = new ArrayList<>();
    /**
     * Set to true after the first call, even on non-master nodes and before the scheduled task
     * runs, so later calls act only when the filters differ from byPassFilters.
     */
    private volatile boolean bindingInited = false;

    private IRabbitMQService rabbitMQService;

    private Scheduler<Void> scheduler;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the limit for the whole recovery loop in handleRecovery, with
     * 5,000 ms between attempts.
     */
    private long connectionTimeout = 30 * 60 * 1000;
    private long retryInterval = 5000;

    public MQExchangeBindingService(IRabbitMQService rabbitMQService) {
        this.rabbitMQService = rabbitMQService;
    }

    @Override
    public String getServiceName() {
        return EXCHANGE_BINDING_SERVICE;
    }

    @Override
    public void start() {
        scheduler = new Scheduler<>(EXCHANGE_BINDING_SERVICE, 2, 2);
    }

    @Override
    public void updateExchangeBinding(List<ComponentType> components) {

        List<String> newByPassFilters = getFilters(components);

        // The try below covers only the master lookup and the scheduling call; errors inside the
        // scheduled update happen later on the scheduler thread.
        if (isFilterChanged(newByPassFilters) || !bindingInited) {
            try {
                // update binding only on the master node
                if (ServiceLookup.findClusterService().isMaster()) {
                    scheduler.schedule(() -> update(newByPassFilters));
                }

                bindingInited = true;

            } catch (Exception e) {
                LOGGER.error("Failed to create binding for bypass message", e);
            }
        }
    }

    /**
     * Returns Void to fit Scheduler<Void>. Any failure other than a closed channel, including a
     * failed retry after recovery, ends the task with an exception.
     */
    private Void update(List<String> newByPassFilters) {
        try {
            executeUpdateBinding(newByPassFilters);
        } catch (AlreadyClosedException e) {
            // if this connection is closed, try to recovery the connection
            handleRecovery(e);
            // and try to update by-pass  binding again.
            executeUpdateBinding(newByPassFilters);
        } catch (Exception e) {
            LOGGER.error("Failed to update by-pass binding to  RabbitMQ", e);
            throw new IllegalStateException(e);
        }

        return null;
    }

    /**
     * Synchronized with isFilterChanged so a comparison never sees a half-replaced list. The
     * filters are recorded only after the service call returns, so a failed call leaves the old
     * set and the next update tries again.
     */
    private synchronized void executeUpdateBinding(List<String> newByPassFilters) {

        rabbitMQService.updateExchangBinding(getAllComponentNames(), newByPassFilters);

        byPassFilters.clear();
        byPassFilters.addAll(newByPassFilters);
    }

    private List<String> getAllComponentNames() {
        return getFilters(Lists.newArrayList(ComponentType.values()));
    }

    private List<String> getFilters(List<ComponentType> components) {

        List<String> filters = Lists.newArrayList();

        for (ComponentType componentType : components) {
            filters.add(componentType.toString());
        }

        return filters;
    }

    private synchronized boolean isFilterChanged(List<String> filters) {
        // Checking containsAll both ways ignores order and duplicates: [A, B] matches [B, A, A].
        // Two empty lists also match, which is why the first call depends on bindingInited.
        boolean isSame = byPassFilters.containsAll(filters) && filters.containsAll(byPassFilters);
        return !isSame;
    }

    private void handleRecovery(AlreadyClosedException e) {
        String msg = "During update by-pass binding, cannot connect to RabbitMQ due to error:" + e.getMessage() + ", try to re-setup the connection.";
        LOGGER.error(msg);

        Boolean started = ServiceLookup.forceExecute(() -> {
            this.rabbitMQService.recoverConnection();
            return true;
        }, "creat the connection to RabbitMQ ", connectionTimeout, retryInterval);

        if (started != null && started) {
            LOGGER.info("Re-Connected to RabbitMQ after last failure, try to update by-pass binding now");
            return;
        }

        throw new IllegalStateException("Failed to connect to RabbitMQ after a few retries in " + connectionTimeout + " ms.");

    }

    @Override
    public void stop() {
        scheduler.stop();
    }

}
