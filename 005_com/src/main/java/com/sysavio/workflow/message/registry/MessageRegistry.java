/*
 * Keeps a process-wide map from message uid to message name, reached through one lazily created
 * instance, and turns a stored entry back into a message UID object on lookup. The map exists only
 * after start() creates it, so start must run before addMessage or getMessageUID, and stop empties
 * it. One static lock guards the instance creation and the map reads and writes.
 */
package com.sysavio.workflow.message.registry;

import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class MessageRegistry implements IMessageRegistry
{
  private Map<String, String> messages; //key is uid, value is name

  private static MessageRegistry instance;

  private static final Lock lock = new ReentrantLock();

  private static final Logger logger = Logger.getLogger(MessageRegistry.class);

  private MessageRegistry()
  {
  }

  public static MessageRegistry getInstance()
  {
    lock.lock();
    try
    {
      if (instance == null)
      {
        instance = new MessageRegistry();
      }
    }
    finally
    {
      lock.unlock();
    }
    return instance;
  }

  public void addMessage(String uid, String name)
  {
    lock.lock();
    try
    {
      logger.debug("Adding message with uid " + uid + " and name " + name);
      // A uid added again keeps only its latest name.
      messages.put(uid, name);
    }
    finally
    {
      lock.unlock();
    }
  }

  public IMessageUID getMessageUID(String uid)
  {
    lock.lock();
    try
    {
      String name = messages.get(uid);
      // An unknown uid yields null rather than an exception.
      if (name == null)
      {
        return null;
      }
      else
      {
        return new MessageUIDImpl(uid, name);
      }
    }
    finally
    {
      lock.unlock();
    }
  }

  public void start()
  {
    messages = new HashMap<String, String>();
  }

  public void stop()
  {
    messages.clear(); 
  }

  public String getServiceName()
  {
    return "Message Registry";
  }
}
