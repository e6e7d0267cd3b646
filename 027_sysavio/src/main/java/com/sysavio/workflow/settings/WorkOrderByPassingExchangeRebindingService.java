/*
 * Keeps RabbitMQ bindings in step with the set of component types whose messages should go to the
 * bypass queue instead of the main queue. updateExchangeBinding turns the given components into
 * routing-key strings. When that set differs from the last one applied, or nothing has been
 * scheduled yet, it hands update to the scheduler, but only on the cluster master. update first
 * returns every component name to the main queue, then moves the bypass names over, and records
 * the new set only after the broker calls succeed. The scheduler is created in start, so
 * updateExchangeBinding and stop rely on start having run first.
 */
package com.sysavio.workflow.settings;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.google.common.collect.Lists;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IWorkOrderByPassingExchangeRebindingService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class WorkOrderByPassingExchangeRebindingService implements IWorkOrderByPassingExchangeRebindingService,Service {
    private static final Logger LOGGER= LoggerFactory.getLogger(WorkOrderByPassingExchangeRebindingService.class);
    private static final String EXCHANGE_BINDING_SERVICE = "RabbitMQ-Exchange-Binding";
    /**
     * Last bypass set applied to the broker; it is replaced in update on a scheduler thread and
     * read in isFilterChanged, both under the instance lock.
     */
    private List<String> byPassFilters=new ArrayList<>();
    /**
     * Forces the first call to schedule even when the requested set equals the empty initial list;
     * for example, a first call with no components compares empty against empty, but the flag
     * still lets it through.
     */
    private volatile boolean bindingInited=false;
    private RabbitTemplate rabbitTemplate;

    private Scheduler<Void> scheduler;

    public WorkOrderByPassingExchangeRebindingService(RabbitTemplate rabbitTemplate){
        this.rabbitTemplate = rabbitTemplate;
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

        List<String> newByPassFilters=getFilters(components);
        // The comparison is by containment, so order and duplicates are ignored: [A,B] and [B,A,A]
        // count as unchanged.
        if (isFilterChanged(newByPassFilters) || !bindingInited){
            try{
                // Non-master nodes skip the broker work but still set bindingInited, so a later
                // call with the same components does nothing on them.
                if (ServiceLookup.findClusterService().isMaster()) {
                    // The new set is recorded only when the scheduled task finishes, so a second
                    // call made before then is compared with the old set and may schedule another
                    // update.
                    scheduler.schedule(() -> update(newByPassFilters));
                }
                bindingInited=true;
            }catch (Exception e){
                LOGGER.error("Failed to create binding for bypass message",e);
            }

        }
    }

    private Void update(List<String> newByPassFilters) {
        // Every enum value is reset first, so a component dropped from the bypass list goes back
        // to the main queue; with previous [A] and new [B], A ends bound to the main queue and B
        // to the bypass queue.
        List<String> allComponents =getAllComponentNames();
        List<String> byPassComponents=newByPassFilters;
        try {
            rabbitTemplate.execute((channel) -> {
                if (isNotEmpty(allComponents)){
                    for (String name:allComponents){
                        channel.queueBind(IRabbitMQDeclarer.QUEUE_NAME, IRabbitMQDeclarer.EXCHANGE_NAME, name);
                        channel.queueUnbind(IRabbitMQDeclarer.BYPASS_QUEUE_NAME,IRabbitMQDeclarer.EXCHANGE_NAME,name);
                    }
                }

                if (isNotEmpty(byPassComponents)){
                    for (String name:byPassComponents){
                        channel.queueBind(IRabbitMQDeclarer.BYPASS_QUEUE_NAME, IRabbitMQDeclarer.EXCHANGE_NAME, name);
                        channel.queueUnbind(IRabbitMQDeclarer.QUEUE_NAME,IRabbitMQDeclarer.EXCHANGE_NAME,name);
                    }
                }
                return null;
            });

        } catch (Exception e) {
            LOGGER.error("Failed to create binding for component type", e);
            return null;
        }

        // Recorded only when the broker calls above succeeded, so a repeat of the same filters is
        // retried after a failure.
        synchronized (this) {
            byPassFilters.clear();
            byPassFilters.addAll(newByPassFilters);
        }
        return null;
    }

    private boolean isNotEmpty(List<?> list){
        return  list!=null && !list.isEmpty();
    }

    private List<String> getAllComponentNames(){
        return getFilters(Lists.newArrayList(ComponentType.values()));
    }

    private List<String> getFilters(List<ComponentType> components){

        List<String> filters = Lists.newArrayList();

        for (ComponentType componentType : components) {
            filters.add(componentType.toString());
        }
        return filters;
    }
    /**
     * Synchronized with the block in update that replaces byPassFilters, so the comparison never
     * sees a half-rebuilt list.
     */
    private synchronized boolean isFilterChanged(List<String> filters){
        boolean isSame=byPassFilters.containsAll(filters) && filters.containsAll(byPassFilters);
        return  !isSame;
    }



    @Override
    public void stop() {
        scheduler.stop();
    }
}
