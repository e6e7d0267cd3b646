/*
 * Deprecated module definition whose createInstance always returns null, so it yields no module
 * instance.
 */
package org.jbpm.file.def;

import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.module.exe.ModuleInstance;

@Deprecated
public class WorkflowFileDefinition extends ModuleDefinition {
	private static final long serialVersionUID = 1L;

	@Override
	public ModuleInstance createInstance() {
		return null;
	}
	
}
