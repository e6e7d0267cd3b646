/*
 * A jBPM Delegation whose setters store the class name, configuration type, configuration, ID and
 * process definition in a separate inner Delegation. instantiate reads those values back from the
 * inner object to load and build the target. It tries the process definition's class loader first
 * and falls back to ExtensionClassLoaderUtil. The instance is then built with
 * FieldConfigInstantiator when the configuration type is null or "field", and otherwise with the
 * inherited instantiator cache entry for that type.
 */
package com.sysavio.workflow.core.graph.instantiation;

import com.sysavio.workflow.core.graph.exe.FieldConfigInstantiator;
import com.sysavio.workflow.util.ExtensionClassLoaderUtil;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.instantiation.Delegation;
import org.jbpm.instantiation.Instantiator;
import org.jbpm.util.ClassLoaderUtil;

/**
 * <p>
 * This class implements the instantiation API for delegation.
 * </p>
 */
public class ActionDelegation extends Delegation {
    private static final long serialVersionUID = -3710048187930219871L;
    /**
     * Every setter writes to this object and instantiate reads only from it, not from the fields
     * inherited from the superclass.
     */
    private Delegation delegation = new Delegation();

    public void setClassName(String className) {
        delegation.setClassName(className);
    }

    public void setConfigType(String instantiatorType) {
        delegation.setConfigType(instantiatorType);
    }

    public void setConfiguration(String configuration) {
        delegation.setConfiguration(configuration);
    }

    public void setId(long id) {
        delegation.setId(id);
    }

    public void setProcessDefinition(ProcessDefinition processDefinition) {
        delegation.setProcessDefinition(processDefinition);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.jbpm.instantiation.Delegation#instantiate()
     */
    public Object instantiate() {
        Object instance = null;
        Class<?> clazz = null;

        try {
            // Creation of class
            ClassLoader classLoader = ClassLoaderUtil.getProcessClassLoader(delegation.getProcessDefinition());
            clazz = classLoader.loadClass(delegation.getClassName());
        } catch (ClassNotFoundException e) {
            try {
                // Try to load the class using the framework classloader.
                clazz = ExtensionClassLoaderUtil.loadClass(delegation.getClassName());
            } catch (Exception e1) {
                // This is reached only when both loaders fail, and the cause reported is the
                // fallback loader's exception.
                throw new RuntimeException("Failed to create the delegation", e1);
            }
        }

        // A missing configuration type is treated the same as "field", so both cases go through
        // FieldConfigInstantiator.
        if ((delegation.getConfigType() == null) || "field".equals(delegation.getConfigType())) {
            instance = new FieldConfigInstantiator().instantiate(clazz, delegation.getConfiguration());
        } else {
            // Any type other than null or "field" is looked up by name in the inherited
            // instantiatorCache.
            Instantiator instantiator = (Instantiator) instantiatorCache.get(delegation.getConfigType());
            instance = instantiator.instantiate(clazz, delegation.getConfiguration());
        }

        return instance;
    }

}
