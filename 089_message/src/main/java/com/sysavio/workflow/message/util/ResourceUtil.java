package com.sysavio.workflow.message.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dom4j.io.XMLWriter;

/**
 * Closes resources without letting a failure to close hide the outcome of
 * the work done with them.
 */
public final class ResourceUtil {

    private static final Logger LOGGER = Logger.getLogger(ResourceUtil.class);

    private ResourceUtil() {
    }

    /**
     * Closes the resource if there is one; a failure is logged.
     */
    public static void quietClose(Closeable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (IOException e) {
            LOGGER.warn("Failed to close resource " + resource, e);
        }
    }

    /**
     * Closes the writer, and with it its stream, if there is one; a failure is
     * logged.
     */
    public static void quietClose(XMLWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            LOGGER.warn("Failed to close XML writer", e);
        }
    }
}
