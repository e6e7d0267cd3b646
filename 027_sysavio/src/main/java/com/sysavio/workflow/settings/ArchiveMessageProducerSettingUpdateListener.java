/*
 * Applies the retry message TTL to the archive message producer whenever the workorder cleanup
 * application settings change. The value is read as a long from the producer.retryMessageTtl key.
 * A blank or absent value leaves the producer as it is.
 */
package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.producer.IArchiveMessageProducer;
import com.sysavio.workflow.message.util.StringUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveMessageProducerSettingUpdateListener implements ISettingUpdateListenter {
    private static final Logger LOGGER = Logger.getLogger(ArchiveMessageProducerSettingUpdateListener.class);
    public static final String CLEANUP_APPLICATION_PATH = "com.sysavio.workflow.workordercleanup";
    public static final String RETRY_MESSAGE_TTL_KEY = "producer.retryMessageTtl";

    @Override
    public String getPath() {
        return CLEANUP_APPLICATION_PATH;
    }

    @Override
    public void changed(Map<String, String> setting) {
        update(setting);
    }

    private void update(Map<String, String> settings) {
        String retryMessageTtlStr = settings.get(RETRY_MESSAGE_TTL_KEY);
        if (StringUtils.isNotBlank(retryMessageTtlStr)) {
            IArchiveMessageProducer archiveMessageProducer = ServiceRegistry.getDefault().lookup(IArchiveMessageProducer.class);
            // Long.valueOf throws NumberFormatException for a non-numeric value such as "5m", and
            // the exception propagates out of changed. The producer has already been looked up by
            // then, but it is never updated.
            long retryMessageTtl = Long.valueOf(retryMessageTtlStr);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("update ArchiveMessageProducer retryMessageTtl=" + retryMessageTtl);
            }
            archiveMessageProducer.setRetryMessageTtl(retryMessageTtl);
        }
    }
}
