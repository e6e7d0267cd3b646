/*
 * Passes the rabbitmq.producer.timeout value from the workflow application settings path to the
 * message producer as its confirm wait.
 */
package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.producer.MessageProducer;

import java.util.Map;

import org.springframework.util.Assert;

public class RabbitMqSettingUpdateListener implements ISettingUpdateListenter {
    private static final String WORKFLOW_APPLICATION_PATH = "com.sysavio.workflow.application";
    private static final String PRODUCER_TIMEOUT_NAME = "rabbitmq.producer.timeout";

    @Override
    public String getPath() {
        return WORKFLOW_APPLICATION_PATH;
    }

    @Override
    public void changed(Map<String, String> setting) {
        Integer timeOut = getProducerTimeOut(setting);
        MessageProducer service = ServiceLookup.findService(MessageProducer.class, 5000L, 500L);
        // A null lookup result makes Spring's Assert throw IllegalArgumentException, so changed
        // fails before the wait is set.
        Assert.notNull(service, "Cannot find the MessageProducer service");
        service.setWaitForConfirmMilli(timeOut);
    }

    private Integer getProducerTimeOut(Map<String, String> setting) {
        // Integer.MAX_VALUE is the default that Configuration.toInteger receives when it converts
        // this key.
        return Configuration.toInteger(setting.get(PRODUCER_TIMEOUT_NAME), Integer.MAX_VALUE);
    }
}
