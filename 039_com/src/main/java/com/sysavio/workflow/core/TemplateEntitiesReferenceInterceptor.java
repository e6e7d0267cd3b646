package com.sysavio.workflow.core;

import java.util.Arrays;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;

/**
 * jbpm definition entities are referenced by templates, report them as not transient to prevent them being saved as new instances
 * FIXME: go deeper, ensure an exact behavior
 */

public class TemplateEntitiesReferenceInterceptor extends EmptyInterceptor {

    private static final List<Class> TEMPLATE_CLASS_NAMES = Arrays.asList(Node.class, ProcessDefinition.class, TaskMgmtDefinition.class);

    @Override
    public Boolean isTransient(Object entity) {
        for (Class templateClass : TEMPLATE_CLASS_NAMES) {
            // Subclasses of the listed definition classes also match, so they too are reported as
            // already persistent.
            if (templateClass.isAssignableFrom(entity.getClass())) {
                return false;
            }
        }
        // The base returns null, leaving Hibernate's default check to decide.
        return super.isTransient(entity);
    }
}
