/*
 * Mutable bean for one template variable: its name, display name, type, value and whether it is
 * required, each returned as set.
 */
package com.sysavio.workflow.api.model.process;

/**
 * A variable of a process template.
 */
public class Variable {

  private String name;
  private String displayname;
  private String type;
  /**
   * The value is kept as a string whatever type says; no conversion happens here.
   */
  private String value;
  /**
   * A Boolean rather than a boolean, so null means unset; unboxing it while it is null throws
   * NullPointerException.
   */
  private Boolean required;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayname() {
    return displayname;
  }

  public void setDisplayname(String displayname) {
    this.displayname = displayname;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

}
