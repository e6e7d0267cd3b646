/*
 * Pairs a service's relative path with the class that implements it.
 */
package com.sysavio.neptune.widgettoolkit.server.remote;

public interface NeptuneRemoteService {

  public abstract String getRelativePath();

  public abstract Class<?> getServiceImplementation();

}
