package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

/**
 * Simple entity bean to store configuration information about a particular message.
 */
public class MessageConfiguration {
  private String uid;
  private String handlerClassName;
  private boolean isSynchronous = true;
  
  /**
   * Constructor that configures nothing.
   */
  public MessageConfiguration() {
    
  }
  
  /*
   * Message configuration that default to being synchronous.
   */
  public MessageConfiguration(String messageUID) {
    this(messageUID, true);
  }
  
  public MessageConfiguration(String messageUID, boolean synchronous) {
    uid = messageUID;
    isSynchronous = synchronous;
  }
  
  public String getHandlerClassName() {
    return handlerClassName;
  }
  
  public void setHandlerClassName(String handlerClassName) {
    this.handlerClassName = handlerClassName;
  }
  
  public boolean isSynchronous() {
    return isSynchronous;
  }
  
  public void setSynchronous(boolean isSynchronous) {
    this.isSynchronous = isSynchronous;
  }
  
  public String getUid() {
    return uid;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
}
