/*
 * Feeds values into named samples kept as MBeans in the platform server under a fixed name prefix.
 * A MetricSample is registered the first time a name is seen and reused on later calls.
 */
package com.sysavio.workflow.monitor;

import com.sysavio.workflow.monitor.core.ISample;
import com.sysavio.workflow.monitor.core.MetricSample;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * <p>Provides access to samples logs</p>
 */
public class Samples {
    private static final String MBEAN_PREFIX = "com.sysavio.watchpoint:type=Page,name=";

    public static void addSample(String sampler, long v) throws Exception {
        ISample s = lookup(sampler);
        if (s == null) {
            s = new MetricSample(sampler);
            try {
                // If another thread registers the same name between lookup and register,
                // registration fails with InstanceAlreadyExistsException and the bean already
                // registered is used instead.
                register(s, sampler);
            } catch (InstanceAlreadyExistsException ex) {
                s = lookup(sampler);
            }
        }
        s.add(v);
    }

    private static ISample lookup(String id) throws IOException {
        MBeanServerConnection server = ManagementFactory.getPlatformMBeanServer();
        
        try {
            ObjectName name = new ObjectName(MBEAN_PREFIX + id);
            ISample sampler = JMX.newMBeanProxy(server, name, ISample.class);
            // The proxy is created without checking that the bean exists. This call throws
            // InstanceNotFoundException when it does not, which turns an unknown id into null.
            server.getObjectInstance(name);
            return sampler;
        } catch (JMException ex) {
            return null;
        }
    }

    private static void  register(ISample s, String id) throws JMException {
           ObjectName name = new ObjectName(MBEAN_PREFIX + id);
           ManagementFactory.getPlatformMBeanServer().registerMBean(s, name);   
    }

}
