package com.sysavio.neptune.widgettoolkit.client.security;

/**
 * NeptuneSecurity interface representing authentication and authorization
 * 
 * Each Neptune system is responsible for providing an object that implements this interface.
 * 
 * The intention is to decouple the Neptune security framework from the mechanism used to determine
 * user role, thus giving an useful abstraction of security based functionality.
 *
 */
public interface NeptuneSecurity {

  /**
   * Returns whether the user is in a role.
   * 
   * If the role contains invalid characters, an IllegalArgumentException should be thrown.
   * 
   * @param role The non-null, valid role to check. 
   * @return Whether the user is in the role
   */
  public boolean isUserInRole(String role);
  
  
  /**
   * Returns the name of the currently authenticated user
   * 
   * @return The username or empty String if the user is not logged in. Never null. 
   */
  
  public String getUsername();
  
}
