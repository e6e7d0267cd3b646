/*
 * Plugs a custom context module into jBPM process definitions by creating a new
 * ExtendedContextInstance for each instance.
 */
package com.sysavio.workflow.core;

import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.module.exe.ModuleInstance;

public class ExtendedContextDefinition extends ModuleDefinition {

  private static final long serialVersionUID = 1L;

  @Override
  public ModuleInstance createInstance() {
    return new ExtendedContextInstance();
  }

}
