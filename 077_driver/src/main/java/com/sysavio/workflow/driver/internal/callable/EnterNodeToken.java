/*
 * Signals a token to run by putting one byte into a per-token queue kept in the shared
 * ExtendedTransition.MESSAGE_ARRIVAL_SIGNAL map. TokenCallable calls innerCallable for the work,
 * and the queue is found or created under a key built from the process instance id and the token
 * id.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.graph.ExtendedTransition;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class EnterNodeToken extends TokenCallable
{
    private static final long serialVersionUID = -1652098471316227759L;
    
    private static final Byte MESSAGE_ARRIVED = 0x01;
    
	public EnterNodeToken(CustomToken token)
	{
		super(token);
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token)
	{
		return new Callable<CustomToken>()
		{
			@Override
			public CustomToken call() throws Exception
			{
				try
				{
				    // For process instance "p1" and token 7 the key is "p1_7".
				    String key = token.getProcessInstance().getId()+"_"+token.getId();
    				// Reuse the queue already registered for this token, if any, and signal it
    				BlockingQueue<Byte> taskCompleteArrivalQueue = new ArrayBlockingQueue<>(ExtendedTransition.QUEUE_INIT_CAPACITY); 
    				BlockingQueue<Byte> oldQueue = ExtendedTransition.MESSAGE_ARRIVAL_SIGNAL.putIfAbsent(key, taskCompleteArrivalQueue);
    				if(oldQueue != null)
    				    taskCompleteArrivalQueue = oldQueue;
    				// offer never blocks; on a full queue it returns false and adds nothing.
    				taskCompleteArrivalQueue.offer(MESSAGE_ARRIVED);
    				Logger.getLogger(EnterNodeToken.class).debug("Signaled token ["+token+"] to run...");
				}
				catch(Throwable t)
				{
					// Any failure is only logged, so the Callable still returns the token.
					Logger.getLogger(EnterNodeToken.class).error(token, t);
				}
				return token;
			}
		};
	}
}
