package com.sysavio.workflow.migration.util;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.event.EventSource;
import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxy;

/**
 * Hibernate post-load hook of the migration tools' configurations. The readers close their
 * session as soon as a template or work order is read, and the tools then walk its graph, so
 * everything reachable from a loaded WorkflowTemplate or WorkflowProcess is loaded while the
 * session is still open.
 */
public class LegacyGraphLoadListener implements PostLoadEventListener {
    private static final long serialVersionUID = 4613270588214979313L;

    public void onPostLoad(PostLoadEvent event) {
        if (event.getEntity() instanceof WorkflowTemplate || event.getEntity() instanceof WorkflowProcess) {
            initialize(event.getEntity(), event.getSession(), new IdentityHashMap<Object, Object>());
        }
    }

    /**
     * A reference read as a proxy of its mapped superclass is replaced by the entity itself, so
     * that the product's casts to its own subclasses hold and each node is one object.
     */
    private static Object implementation(Object value) {
        return value instanceof HibernateProxy ? ((HibernateProxy) value).getHibernateLazyInitializer()
                .getImplementation() : value;
    }

    @SuppressWarnings("unchecked")
    private void initialize(Object value, EventSource session, Map<Object, Object> visited) {
        if (value == null || visited.put(value, value) != null) {
            return;
        }
        Hibernate.initialize(value);
        if (value instanceof HibernateProxy) {
            initialize(implementation(value), session, visited);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                initialize(list.get(i), session, visited);
                list.set(i, implementation(list.get(i)));
            }
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                initialize(element, session, visited);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                initialize(entry.getValue(), session, visited);
                entry.setValue(implementation(entry.getValue()));
            }
        } else {
            ClassMetadata metadata = session.getFactory().getClassMetadata(value.getClass());
            if (metadata != null) {
                Object[] properties = metadata.getPropertyValues(value, EntityMode.POJO);
                for (int i = 0; i < properties.length; i++) {
                    initialize(properties[i], session, visited);
                    properties[i] = implementation(properties[i]);
                }
                metadata.setPropertyValues(value, properties, EntityMode.POJO);
            }
        }
    }
}
