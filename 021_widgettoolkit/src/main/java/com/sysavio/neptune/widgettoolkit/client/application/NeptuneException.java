package com.sysavio.neptune.widgettoolkit.client.application;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * This exception is thrown by services in case of an error.
 * 
 * This class needs to implement the {@link IsSerializable} interface to work properly in GWT RPC calls. The reason for this is
 * that the GWT Default Serialization policy only allows classes to be serialized if they are subclasses of  
 * {@link IsSerializable}.
 * 
 * Subclasses must also implement the {@link Serializable} interface in order for the GWT serializer to serialize it.
 *
 */
public class NeptuneException extends Exception implements Serializable, IsSerializable {
  
  /**
   * This is a fixed serialization version for this class only. Each subclass declares its own.
   */
  private static final long serialVersionUID = 1L;

  /**
   * GWT RPC needs a no-argument constructor to recreate the exception on the client.
   */
  public NeptuneException() {
  }
  
  public NeptuneException(String message) {
    super(message);
  }
  
}
