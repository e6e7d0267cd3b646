/*
 * Callback that receives one published message of type M.
 */
package com.sysavio.workflow.core.service.topic;

public interface ITopicMessageListener<M>
{
    public void onMessage(M message);
}
