package com.sysavio.workflow.message.producer;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MessageQueuePriorityMapper
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(MessageQueuePriorityMapper.class));

    /**
     * Calcuate rabbitMQ message priority as the sum of the queue priority and the process priority.
     *
     * Queue Priority: taken from the message's rabbitmq bucket if set; otherwise will be retrieved from component type.
     * Process Priority: taken from the message's priority if set; otherwise default value is P10
     *
     * @param sourceComponet
     * @param message
     * @return
     */
    public int calcuRabbitMQPriority(ComponentType sourceComponet, WorkflowMessage message)
    {
        MessageQueuePriority processPriority = getProcessPriority(message);
        int queuePriorityValue = getQueuePriorityValue(sourceComponet, message);
        LOGGER.debug("queue priority: " + queuePriorityValue + ", process priority: " + processPriority.getRabbitMqPriority());

        // The sum of both parts. A message whose bucket or component cannot be resolved is ranked
        // by process priority alone.
        return queuePriorityValue + processPriority.getRabbitMqPriority();
    }

    public boolean isHighestPriority(WorkflowMessage message)
    {
        ComponentType sourceComponet = message.getSourceComponent();
        // A message with no source component is never treated as highest.
        if (sourceComponet == null)
        {
            return false;
        }

        return sourceComponet.getQueuePriority() == QueuePriority.HIGHEST;
    }

    /**
     * if priority isn't set on the message, then default priority is P10.
     *
     * @param message
     * @return
     */
    private MessageQueuePriority getProcessPriority(WorkflowMessage message)
    {
        String priorityValue = message.getPriority();
        // Blank or null priorities get P10 without parsing, which also keeps null away from
        // toUpperCase below.
        if(StringUtils.isBlank(priorityValue))
        {
            return MessageQueuePriority.P10;
        }

        MessageQueuePriority priority = convertLegacyPriority(priorityValue);
        return priority;
    }

    private int getQueuePriorityValue(ComponentType sourceComponet, WorkflowMessage message)
    {
        int defaultQueuePriority = 0;

        try
        {
            String rabbitmqBucket = message.getRabbitmqBucket();

            //The rabbitmq bucket set on the message takes precedence over the component type.
            if (!StringUtils.isBlank(rabbitmqBucket))
            {
                // The bucket is matched case-insensitively to a QueuePriority name. An unknown
                // name throws, and the catch returns 0 instead of falling back to the component
                // type.
                return QueuePriority.valueOf(rabbitmqBucket.toUpperCase()).getRelativePriority();
            }

            if (sourceComponet == null)
            {
                return defaultQueuePriority;
            } else
            {
                return sourceComponet.getQueuePriority().getRelativePriority();
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("Failed to get queue priority", e);
            return defaultQueuePriority;
        }
    }

    /**
     * converts "LOWEST", "LOW", "NORMAL", "HIGH" and "HIGHEST" to the new priority
     *
     * @param priorityValue
     * @return
     */
    public static MessageQueuePriority convertLegacyPriority(String priorityValue)
    {
        MessageQueuePriority priority;
        // Throws NullPointerException on a null value. Only getProcessPriority filters blanks
        // first.
        switch (priorityValue.toUpperCase())
        {
            // Legacy names map in reverse order: HIGHEST becomes P1 and LOWEST becomes P20.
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
                // if other generic priority, just do best to parse it. Otherwise, set it to P10
                priority = parsePriority(priorityValue);
                break;
        }

        return priority;
    }

    /**
     * Matches other values to enum names case-insensitively, so "p5" gives P5. Unknown names log a
     * warning and give P10.
     */
    private static MessageQueuePriority parsePriority(String priorityValue)
    {
        MessageQueuePriority priority = MessageQueuePriority.P10;
        try
        {
            priority = MessageQueuePriority.valueOf(priorityValue.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            LOGGER.warn("Failed to get priority - " + priorityValue + " is not a valid priority", e);
        }

        return priority;
    }
}
