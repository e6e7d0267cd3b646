/*
 * Defines three constant hyphen-prefixed suffix strings, named for message, node and resource
 * logs.
 */
package com.sysavio.workflow.log;

public class EventHelper {

  public static final String MESSAGE_LOG = "-messageLog";
  public static final String NODE_LOG = "-nodeLog";
  public static final String RESOURCE_LOG = "-resourceLog";
}
