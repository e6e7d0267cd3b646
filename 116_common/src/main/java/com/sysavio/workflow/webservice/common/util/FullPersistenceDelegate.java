package com.sysavio.workflow.webservice.common.util;

import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.Statement;
import java.lang.reflect.InvocationTargetException;

/**
 * Persistence delegate for XMLEncoder that writes every read/write property of a bean, also the
 * ones that hold their default value (for instance a length or a time of 0), so that the reader of
 * the XML always finds each property.
 */
public class FullPersistenceDelegate extends DefaultPersistenceDelegate {

    @Override
    protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
        try {
            BeanInfo info = Introspector.getBeanInfo(type);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getReadMethod() == null || pd.getWriteMethod() == null
                        || Boolean.TRUE.equals(pd.getValue("transient"))) {
                    continue;
                }
                Object value = pd.getReadMethod().invoke(oldInstance);
                out.writeStatement(new Statement(oldInstance, pd.getWriteMethod().getName(), new Object[] {value}));
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            out.getExceptionListener().exceptionThrown(e);
        }
    }
}
