/*
 * Derives the string keys the event bus uses: an event's runtime class name, the class names of
 * given types in order, and the part after the last dot.
 */
package com.sysavio.workflow.core.event;

import java.util.ArrayList;
import java.util.List;

public class EventNameUtils {
    public static String getEventSimpleName(String evntName) {
        if (evntName == null) {
            return null;
        }
        int pos = evntName.lastIndexOf('.');
        // Because of pos > 0, names with no dot or only a leading dot come back unchanged, and
        // "a.b.C" gives "C".
        return pos > 0 ? evntName.substring(pos + 1) : evntName;
    }


    public static String getEventName(WorkflowEvent event) {
        return event.getClass().getName();
    }

    public static String[] toEventNames(Class<?>... events) {
        List<String> names = new ArrayList<>();

        for (Class<?> claz : events) {
            names.add(claz.getName());
        }
        return names.toArray(new String[names.size()]);

    }

}
