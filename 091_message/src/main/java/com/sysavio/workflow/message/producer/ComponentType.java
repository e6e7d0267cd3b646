package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum defines the list of components which will publish the  message to RabbitMQ.
 * The priority of the message will be calculated based on this type.
 *
 *
 */
public enum ComponentType {
    CORE(QueuePriority.HIGH),
    @Deprecated PREPACK(QueuePriority.HIGHEST),
    RESOURCE_01VF14(QueuePriority.HIGHEST),
    ADI(QueuePriority.LOW),
    WATCHFOLDER(QueuePriority.LOW),
    WORKFLOW_UI(QueuePriority.HIGH),
    WORKFLOW_API_RESTART(QueuePriority.HIGH),
    WORKFLOW_API_RESUME(QueuePriority.MEDIUM),
    WORKFLOW_API_RETRY(QueuePriority.MEDIUM),
    WORKFLOW_RECOVERY(QueuePriority.MEDIUM),
    WORKFLOW_FILE_MESSAGE(QueuePriority.LOW),
    WORKFLOW_SOAPFACADE(QueuePriority.LOW);


    private final QueuePriority queuePriority;



    ComponentType(QueuePriority priority) {
        this.queuePriority = priority;
    }

    public QueuePriority getQueuePriority() {
        return queuePriority;
    }

    /**
     * toType reverses this, so the stored text must stay equal to the constant name.
     */
    public String toString() {
        return name();
    }

    private static Map<ComponentType, ComponentType> equals;

    static {
        equals = new HashMap<ComponentType, ComponentType>();
        // PREPACK is read back as RESOURCE_01VF14, and both carry HIGHEST.
        equals.put(PREPACK, RESOURCE_01VF14);
    }

    public static ComponentType toType(String name) {
        ComponentType type = null;
        // Blank or unrecognised names, including names in the wrong case, give null. Surrounding
        // spaces are trimmed first.
        if (StringUtils.isNotBlank(name)) {
            try {
                type = ComponentType.valueOf(name.trim());
            } catch (Exception e) {
                //ignore the exception, the caller will check if it is null later.
            }
            if (equals.containsKey(type))
                type = equals.get(type);
        }
        return type;
    }


}
