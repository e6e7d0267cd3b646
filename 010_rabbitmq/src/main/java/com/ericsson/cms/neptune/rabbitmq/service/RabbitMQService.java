/*
 * The template, channel, reconnect and rebinding calls need start first and otherwise throw
 * ServiceNotReadyException through started(). The context and channel are guarded by the instance
 * lock, while policies sit in a copy-on-write list. That list may be added to at any time, but
 * additions reach only channels opened later. The shared channel is separate from the template's
 * channels; stop and recoverConnection both close it before touching the connection.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;
import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.amqp.rabbit.support.RabbitExceptionTranslator;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A RabbitMQ component: a Spring context of the given @Configuration classes over one connection
 * to the broker that the settings (IMQConfiguration) name. The context holds the connection
 * factory (publisher confirms on), a RabbitAdmin that declares the exchanges, queues and bindings
 * of the configurations each time the connection opens, the RabbitTemplate, and the listener
 * container factory of their @RabbitListener beans (a MessageConverter bean of a configuration
 * is used by both). Starting builds the context; the broker is reached on first use. Clients
 * that work on a channel itself get one channel of the connection, set up by their policies.
 */
public class RabbitMQService implements IRabbitMQService {

    private static final Logger LOGGER = Logger.getLogger(RabbitMQService.class);

    private final IMQConfiguration configuration;
    /**
     * Never null: null varargs become an empty array, which keeps the register guard and the log
     * messages working.
     */
    private final Class<?>[] configurationClasses;
    private final List<ChannelConfiguationPolicy> channelPolicies = new CopyOnWriteArrayList<>();
    /**
     * Null until a refresh succeeds and again after stop; its presence is what marks the service
     * as started.
     */
    private AnnotationConfigApplicationContext context;
    /**
     * Opened lazily by getChannel and replaced once it is found closed.
     */
    private Channel channel;

    /**
     * A service over the settings of the product's mq.properties.
     */
    public RabbitMQService(Class<?>... configurationClasses) {
        this(new MQPropertyLoader(), configurationClasses);
    }

    public RabbitMQService(IMQConfiguration configuration, Class<?>... configurationClasses) {
        this.configuration = configuration;
        this.configurationClasses = configurationClasses == null ? new Class<?>[0] : configurationClasses;
    }

    /**
     * Builds the context; does nothing when it is already started.
     *
     * @throws ServiceNotReadyException when the context can't be built
     */
    public synchronized void start() {
        // Repeated starts keep the running context.
        if (context != null) {
            return;
        }
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // Registered before refresh so that the ConnectionConfiguration bean methods can receive
        // the settings as their IMQConfiguration parameter.
        ctx.getBeanFactory().registerSingleton("mqConfiguration", configuration);
        ctx.register(ConnectionConfiguration.class);
        // Without extra classes, only the common beans of ConnectionConfiguration are built.
        if (configurationClasses.length > 0) {
            ctx.register(configurationClasses);
        }
        try {
            ctx.refresh();
        } catch (RuntimeException e) {
            // The half-built context is closed and not kept, so context stays null and start can
            // be tried again.
            ctx.close();
            throw new ServiceNotReadyException("Failed to start the RabbitMQ service of "
                    + Arrays.toString(configurationClasses) + ": " + e.getMessage(), e);
        }
        context = ctx;
        LOGGER.info("RabbitMQ service of " + Arrays.toString(configurationClasses) + " started");
    }

    /**
     * Stops the listeners and closes the connection.
     */
    public synchronized void stop() {
        // The channel is closed before the context, whose shutdown closes the connection under it;
        // the channel is reset even when there is no context.
        closeChannel();
        if (context != null) {
            context.close();
            context = null;
            LOGGER.info("RabbitMQ service of " + Arrays.toString(configurationClasses) + " stopped");
        }
    }

    /**
     * @throws ServiceNotReadyException when the service is not started
     */
    public synchronized RabbitTemplate getRabbitTemplate() {
        return started().getBean(RabbitTemplate.class);
    }

    private AnnotationConfigApplicationContext started() {
        if (context == null) {
            throw new ServiceNotReadyException("The RabbitMQ service of " + Arrays.toString(configurationClasses)
                    + " is not started");
        }
        return context;
    }

    @Override
    public IMQConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void addChannelConfigurationPolicy(ChannelConfiguationPolicy policy) {
        channelPolicies.add(policy);
    }

    @Override
    public synchronized Channel getChannel() throws IOException {
        // A channel closed by the broker, for example after a failed channel operation, is
        // replaced on the next call.
        if (channel == null || !channel.isOpen()) {
            // The caching factory returns its shared connection; the new channel is
            // non-transactional and gets every policy in the order the policies were added.
            channel = started().getBean(MQConnectionFactory.class).createConnection().createChannel(false);
            for (ChannelConfiguationPolicy policy : channelPolicies) {
                policy.configure(channel);
            }
        }
        return channel;
    }

    @Override
    public synchronized void recoverConnection() {
        // Order matters: the old channel goes first, the reset drops the cached connection, and
        // getChannel then opens a new connection and channel, so an unreachable broker fails
        // inside this call.
        closeChannel();
        started().getBean(MQConnectionFactory.class).resetConnection();
        try {
            getChannel();
        } catch (IOException e) {
            // The IOException is converted to Spring's unchecked AMQP exceptions, as in
            // updateExchangBinding.
            throw RabbitExceptionTranslator.convertRabbitAccessException(e);
        }
        LOGGER.info("Connection to RabbitMQ of " + Arrays.toString(configurationClasses) + " set up again");
    }

    @Override
    public synchronized void updateExchangBinding(List<String> allBindingKeys, List<String> byPassBindingKeys) {
        // Keys are first bound to the work-order queue and removed from the by-pass queue, then
        // the by-pass keys are moved the other way. A key in both lists therefore ends on the
        // by-pass queue: with all [a, b] and by-pass [b], a routes to the work-order queue and b
        // to the by-pass queue. Keys left out of both lists keep their earlier bindings.
        try {
            Channel ch = getChannel();
            for (String key : allBindingKeys) {
                ch.queueBind(IRabbitMQDeclarer.QUEUE_NAME, IRabbitMQDeclarer.EXCHANGE_NAME, key);
                ch.queueUnbind(IRabbitMQDeclarer.BYPASS_QUEUE_NAME, IRabbitMQDeclarer.EXCHANGE_NAME, key);
            }
            for (String key : byPassBindingKeys) {
                ch.queueBind(IRabbitMQDeclarer.BYPASS_QUEUE_NAME, IRabbitMQDeclarer.EXCHANGE_NAME, key);
                ch.queueUnbind(IRabbitMQDeclarer.QUEUE_NAME, IRabbitMQDeclarer.EXCHANGE_NAME, key);
            }
        } catch (IOException e) {
            throw RabbitExceptionTranslator.convertRabbitAccessException(e);
        }
        LOGGER.info("By-pass routing keys of " + IRabbitMQDeclarer.EXCHANGE_NAME + ": " + byPassBindingKeys);
    }

    private void closeChannel() {
        if (channel != null) {
            try {
                if (channel.isOpen()) {
                    channel.close();
                }
            } catch (Exception e) {
                // Close errors are only logged at debug level; the reference is cleared anyway, so
                // the next getChannel opens a fresh channel.
                LOGGER.debug("Failed to close the channel", e);
            }
            channel = null;
        }
    }

    /**
     * The beans that every RabbitMQ service has.
     */
    @Configuration
    @EnableRabbit
    public static class ConnectionConfiguration {

        /**
         * Declared with the concrete type so that getBean(MQConnectionFactory.class) finds it; the
         * other beans take it as the ConnectionFactory interface.
         */
        @Bean
        public MQConnectionFactory connectionFactory(IMQConfiguration mqConfiguration) throws Exception {
            return new MQConnectionFactory(mqConfiguration);
        }

        @Bean
        public RabbitAdmin rabbitAdmin(ConnectionFactory connectionFactory) {
            return new RabbitAdmin(connectionFactory);
        }

        @Bean
        public RabbitTemplate rabbitTemplate(ConnectionFactory connectionFactory,
                ObjectProvider<MessageConverter> messageConverter) {
            RabbitTemplate template = new RabbitTemplate(connectionFactory);
            // When no MessageConverter bean exists, the template keeps its default converter.
            messageConverter.ifAvailable(template::setMessageConverter);
            return template;
        }

        @Bean
        public SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory(ConnectionFactory connectionFactory,
                IMQConfiguration mqConfiguration, ObjectProvider<MessageConverter> messageConverter) {
            SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
            factory.setConnectionFactory(connectionFactory);
            // Only an MQPropertyLoader supplies a consumer prefetch, with Spring's default
            // prefetch as its fallback; other settings leave the factory's default.
            if (mqConfiguration instanceof MQPropertyLoader) {
                factory.setPrefetchCount(((MQPropertyLoader) mqConfiguration)
                        .getConsumerQoS(org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer.DEFAULT_PREFETCH_COUNT));
            }
            // Uses the same optional converter bean as the template.
            messageConverter.ifAvailable(factory::setMessageConverter);
            return factory;
        }
    }

    /**
     * A caching connection factory made from the settings, with correlated publisher confirms.
     */
    public static class MQConnectionFactory extends CachingConnectionFactory {

        private final IMQConfiguration configuration;

        public MQConnectionFactory(IMQConfiguration configuration) throws Exception {
            // The client factory built first carries the credentials, timeouts, recovery and SSL
            // settings; the caching wrapper adds channel caching and confirms on top.
            super(rabbitConnectionFactory(configuration));
            this.configuration = configuration;
            // Node addresses are joined as host:port pairs, e.g. two nodes give
            // "hostA:5672,hostB:5672", and these are used in place of the single host of the
            // client factory.
            setAddresses(configuration.getNodeAddresses().stream()
                    .map(address -> address.getHost() + ":" + address.getPort())
                    .collect(Collectors.joining(",")));
            // Correlated confirms are what complete the CorrelationData futures that MessageSender
            // waits on.
            setPublisherConfirmType(ConfirmType.CORRELATED);
        }

        private static com.rabbitmq.client.ConnectionFactory rabbitConnectionFactory(IMQConfiguration configuration)
                throws Exception {
            com.rabbitmq.client.ConnectionFactory factory = new com.rabbitmq.client.ConnectionFactory();
            factory.setUsername(configuration.getUserName());
            factory.setPassword(configuration.getPassword());
            factory.setConnectionTimeout(configuration.getConnectionTimeOut());
            // Turns on the client library's own automatic and topology recovery, retried at the
            // configured interval in milliseconds.
            factory.setAutomaticRecoveryEnabled(configuration.isAutoRecoveryEnabled());
            factory.setTopologyRecoveryEnabled(configuration.isTopologyRecoveyEnabled());
            factory.setNetworkRecoveryInterval(configuration.getNetworkRecoveryInterval());
            if (configuration.isSSLEnabled()) {
                // TLS is used only when it is enabled, with the SSL context that the settings
                // create.
                factory.useSslProtocol(configuration.createSSLContext());
            }
            return factory;
        }

        /**
         * Lets MessageSender find the settings through a template's connection factory.
         */
        public IMQConfiguration getConfiguration() {
            return configuration;
        }
    }
}
