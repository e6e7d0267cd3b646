package com.sysavio.workflow.snmp;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Reads the MBeans of this JVM's platform MBean server for the SNMP subagent.
 */
public class JMXClient {

    private static final Logger logger = Logger.getLogger(JMXClient.class);

    private static final JMXClient instance = new JMXClient();

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    private JMXClient() {
    }

    public static JMXClient getInstance() {
        return instance;
    }

    /**
     * The value of one attribute of the named MBean; null when the MBean or attribute can't be read.
     */
    public Object getMbeanAttribute(String mbeanName, String attribute) {
        try {
            return server.getAttribute(new ObjectName(mbeanName), attribute);
        } catch (Exception e) {
            logger.error("Could not read attribute " + attribute + " of " + mbeanName, e);
            return null;
        }
    }

    /**
     * The first MBean name that matches the pattern; null when none does.
     */
    public ObjectName getMbeanByPattern(String pattern) {
        try {
            Set<ObjectName> names = server.queryNames(new ObjectName(pattern), null);
            return names.isEmpty() ? null : names.iterator().next();
        } catch (Exception e) {
            logger.error("Invalid MBean pattern " + pattern, e);
            return null;
        }
    }

    /**
     * The number of MBeans whose name starts with the prefix.
     */
    public Integer getMbeanCount(String mbeanPrefix) {
        int count = 0;
        for (ObjectName name : server.queryNames(null, null)) {
            if (name.getCanonicalName().startsWith(mbeanPrefix) || name.toString().startsWith(mbeanPrefix)) {
                count++;
            }
        }
        return count;
    }
}
