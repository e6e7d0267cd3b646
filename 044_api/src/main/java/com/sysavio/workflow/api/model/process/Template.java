/*
 * Mutable bean describing a template. It holds scalar ids, a name and a version, three string
 * collections, its variables and its resource groups. All are stored by reference, exactly as set,
 * and start null, so callers must tell an absent list apart from an empty one.
 */
package com.sysavio.workflow.api.model.process;

import com.sysavio.workflow.api.model.resource.ResourceGroup;

import java.util.Collection;
import java.util.List;

/**
 * A process template, its variables and the resource groups it uses.
 */
public class Template {

  private String id;
  private String name;
  private String href;
  private String uuid;
  private String version;
  /**
   * The collection setters keep the caller's instance, so adding to the passed collection later
   * also changes this template.
   */
  private Collection<String> annotations;
  private Collection<String> selectors;
  private Collection<String> protectionKeys;
  /**
   * Either list may be null when it was never set; code that iterates it must check first.
   */
  private List<Variable> variables;
  /**
   * A ResourceGroup holds resources, and each resource can hold groups again, so code that walks
   * this graph must be ready for cycles.
   */
  private List<ResourceGroup> groups;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Collection<String> getAnnotations() {
    return annotations;
  }

  public void setAnnotations(Collection<String> annotations) {
    this.annotations = annotations;
  }

  public Collection<String> getSelectors() {
    return selectors;
  }

  public void setSelectors(Collection<String> selectors) {
    this.selectors = selectors;
  }

  public Collection<String> getProtectionKeys() {
    return protectionKeys;
  }

  public void setProtectionKeys(Collection<String> protectionKeys) {
    this.protectionKeys = protectionKeys;
  }

  public List<Variable> getVariables() {
    return variables;
  }

  public void setVariables(List<Variable> variables) {
    this.variables = variables;
  }

  public List<ResourceGroup> getGroups() {
    return groups;
  }

  public void setGroups(List<ResourceGroup> groups) {
    this.groups = groups;
  }

}
