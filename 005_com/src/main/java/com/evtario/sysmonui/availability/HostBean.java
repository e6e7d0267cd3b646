/*
 * Holds one host's name, the start and end of its OID range and its operational state. All four
 * are set once by the constructor and exposed only through getters, so an instance does not change
 * after it is built.
 */
package com.evtario.sysmonui.availability;

import java.io.Serializable;

/**
 * A host of the availability manager: its OID range and operational state (1 up, 0 down).
 */
public class HostBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String startOid;
  private String endOid;
  private int opState;

  public HostBean(String name, String startOid, String endOid, int opState)
  {
    this.name = name;
    this.startOid = startOid;
    this.endOid = endOid;
    this.opState = opState;
  }

  public String getName()
  {
    return name;
  }

  public String getStartOid()
  {
    return startOid;
  }

  public String getEndOid()
  {
    return endOid;
  }

  public int getOpState()
  {
    return opState;
  }
}
