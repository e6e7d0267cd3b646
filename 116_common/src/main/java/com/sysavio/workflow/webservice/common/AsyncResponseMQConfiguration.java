package com.sysavio.workflow.webservice.common;

import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ configuration of the web services that answer asynchronous messages: the exchange that
 * the workflow engine binds its async response queue to.
 */
@Configuration
public class AsyncResponseMQConfiguration {
  static final String ASYNC_RESPONSE_QUEUE_EXCHANGE = "cms.exchange.async.response";

  @Bean
  public Declarables asyncResponseDeclarables() {
    Exchange asyncResponseExchange = ExchangeBuilder.directExchange(ASYNC_RESPONSE_QUEUE_EXCHANGE)
        .durable(true)
        .build();
    return new Declarables(asyncResponseExchange);
  }
}
