package com.sysavio.workflow.core.loader;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.SearchMode;

import java.util.List;

/**
 * 
 * The factory to create different instance of IWorkOrderLoader, each one is a different implementation 
 * to find workorders via different way. 
 * 
 * OffLineWorkOrderProcessor: load workorders from local files (workorders.xml, definitions.xml).
 * OnLineWorkOrderProcessor: load workorders from the server.
 * 
 */
public class WorkOrderProcessorFactory {
	public static final IWorkOrderLoader getWorkorderLoader(CMSServer server, String rootDir, SearchMode mode, List<IWorkOrderUpdateListener> listeners) {
		if (mode == SearchMode.MODE_OFF_LINE) {
			return new OffLineWorkOrderProcessor(server, rootDir, listeners);
		}
		else if (mode == SearchMode.MODE_ON_LINE) {
			return new OnLineWorkOrderProcessor(server, rootDir, listeners);
		}
		else {
			throw new RuntimeException("invalid search mode " + mode);
		}
	}
}
