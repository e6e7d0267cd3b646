package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Message priority mapper, different types of messages may have different priority,
 * based on the source component and the priority of the message itself.
 *
 */
public class MessageQueuePriorityMapper {

    private static final Logger LOGGER = Logger.getLogger(MessageQueuePriorityMapper.class);

    /**
     * Convert Work flow message priority to RabbitMQ priority.
     *
     * @param sourceComponet the component which publishes the message
     * @param message the message to be published
     * @return the RabbitMQ priority, 0 if the source component is null
     */
    public int calcuRabbitMQPriority(ComponentType sourceComponet, WorkflowMessage message) {
        // A null component gives 0, whatever priority the message asks for.
        if (sourceComponet == null)
            return 0;
        MessageQueuePriority processPriority = getProcessPriority(message);
        int relativePriority = sourceComponet.getQueuePriority().getRelativePriority();
        // The component's relative priority and the message's process priority are added, so
        // either one can raise the result.
        return relativePriority + processPriority.getRabbitMqPriority();

    }


    public boolean isHighestPriority(WorkflowMessage message) {
        // This reads the component stored on the message, so it is false until publish has set it
        // on a message that has a command.
        ComponentType sourceComponet = message.getSourceComponent();
        if (sourceComponet == null)
            return false;
        return sourceComponet.getQueuePriority() == QueuePriority.HIGHEST;
    }

    private MessageQueuePriority getProcessPriority(WorkflowMessage message) {
        // A blank priority, including "" from a message without a command, falls back to P10, the
        // same as NORMAL.
        String priorityValue = message.getPriority();
        if (StringUtils.isBlank(priorityValue))
            return MessageQueuePriority.P10;
        // The default priority of Work Flow message is Normal
        MessageQueuePriority priority = convertLegacyPriority(priorityValue);

        return priority;
    }

    /**
     * Convert Legacy MQP priority to relative priority.
     *
     * @param priorityValue the legacy priority name or a MessageQueuePriority name
     * @return the matching priority, P10 if it cannot be parsed
     */
    public static MessageQueuePriority convertLegacyPriority(String priorityValue) {
        MessageQueuePriority priority;
        // Matching ignores case, and priorityValue must not be null. Legacy names map inversely to
        // P numbers: HIGHEST is P1 and LOWEST is P20.
        switch (priorityValue.toUpperCase()) {
            case "LOWEST":
                priority = MessageQueuePriority.P20;
                break;
            case "LOW":
                priority = MessageQueuePriority.P15;
                break;
            case "NORMAL":
                priority = MessageQueuePriority.P10;
                break;
            case "HIGH":
                priority = MessageQueuePriority.P5;
                break;
            case "HIGHEST":
                priority = MessageQueuePriority.P1;
                break;
            default:
                // Anything else is tried as a constant name such as "p5". Unknown values give P10
                // and log a warning.
                priority = parsePriority(priorityValue);
                break;
        }
        return priority;
    }

    private static MessageQueuePriority parsePriority(String priorityValue) {
        MessageQueuePriority priority = MessageQueuePriority.P10;
        try {
            priority = MessageQueuePriority.valueOf(priorityValue.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Failed to get priority - " + priorityValue + " is not a valid priority", e);
        }

        return priority;
    }

}
