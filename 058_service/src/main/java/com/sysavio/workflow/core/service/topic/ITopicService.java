/*
 * Topic service contract: messages of type M are published, and listeners subscribe and
 * unsubscribe.
 */
package com.sysavio.workflow.core.service.topic;

import com.sysavio.workflow.core.service.Service;

public interface ITopicService<M> extends Service
{
    public void publish(M m);

    public void subscribe(ITopicMessageListener<M> listener);

    public void unsubscribe(ITopicMessageListener<M> listener);
}
