/*
 * Gives the authorization layer, through IModuleProvider, a fixed collection of one module, and
 * logs when it is constructed and each time that collection is returned.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.service.IModuleProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class WorkflowModuleProvider2 implements IModuleProvider {
    private static Logger logger = Logger.getLogger(WorkflowModuleProvider2.class);
  public WorkflowModuleProvider2() {
    logger.info("constructor");
  }

  public Collection<IModule> getModules() {
    // A new list is built on every call, so a caller's changes never carry over to later calls.
    final ArrayList<IModule> modules = new ArrayList<IModule>();
    modules.add(new BasicModule("sample","sample"));
    logger.info("returning modules");
    return modules;
  }
}
