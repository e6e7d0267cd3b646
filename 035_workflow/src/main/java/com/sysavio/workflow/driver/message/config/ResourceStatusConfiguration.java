/*
 * Declares one durable direct exchange for resource status messages as a Declarables bean; no
 * queue or binding is declared here, so anything reading from this exchange has to bind its own
 * queue.
 */
package com.sysavio.workflow.driver.message.config;

import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ResourceStatusConfiguration {
    private static final String RESOURCE_STATUS_QUEUE_EXCHANGE = "cms.exchange.resource.status";

    @Bean
    public Declarables resourceStatusDeclarables() {
        Exchange resourceStatusExchange = ExchangeBuilder.directExchange(RESOURCE_STATUS_QUEUE_EXCHANGE)
                .durable(true)
                .build();
        return new Declarables(resourceStatusExchange);
    }
}
