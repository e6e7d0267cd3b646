package com.evtario.sysmonui.availability;

import java.io.Serializable;

/**
 * A server watched by the availability manager: the host it runs on, its operational and
 * requested states (1 running, 0 stopped) and its OID range.
 */
public class ServerBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String hostName;
  private int opState;
  private int reqState;
  private String startOid;
  private String endOid;

  public ServerBean(String name, String hostName, int opState, int reqState, String startOid, String endOid)
  {
    this.name = name;
    this.hostName = hostName;
    this.opState = opState;
    this.reqState = reqState;
    this.startOid = startOid;
    this.endOid = endOid;
  }

  public String getName()
  {
    return name;
  }

  public String getHostName()
  {
    return hostName;
  }

  public int getOpState()
  {
    return opState;
  }

  public int getReqState()
  {
    return reqState;
  }

  public String getStartOid()
  {
    return startOid;
  }

  public String getEndOid()
  {
    return endOid;
  }
}
