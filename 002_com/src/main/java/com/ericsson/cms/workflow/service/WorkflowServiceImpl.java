/*
 * Loads workorders from a CMS server into a per-server working folder and exports chosen
 * workorders as a zip. The constructor builds one loader from the factory, registering this object
 * and an optional caller listener as update listeners. The search methods give the loader its work
 * on a fresh thread and return at once. Results come back through receiveWorkorder and searchDone.
 * Exports read workorders.xml and definitions.xml from the working folder, gather logs and
 * serialized workorders into a temporary folder beside the target, zip that folder and delete it.
 */
package com.ericsson.cms.workflow.service;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.ProcessDefinition;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.ServerConfiguration;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.core.loader.IWorkOrderLoader;
import com.sysavio.workflow.core.loader.WorkOrderProcessorFactory;
import com.sysavio.workflow.log.FileLogServiceImpl;
import com.sysavio.workflow.tools.FileUtilities;
import com.sysavio.workflow.tools.XmlObjectHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class WorkflowServiceImpl implements IWorkflowService, IWorkOrderUpdateListener {

	/**
	 * Base of every per-server working folder: the user's home directory followed by ".prepack".
	 */
	private static final String WORKING_HOME_DIRECTORY = System
			.getProperty("user.home") + File.separator + ".prepack";
	private static final Logger logger = Logger
			.getLogger(WorkflowServiceImpl.class);

	protected SearchMode mode;
	protected CMSServer server;
	protected String rootDir;
	private IWorkOrderLoader workorderLoader;

	public WorkflowServiceImpl(SearchMode mode, CMSServer server,
			IWorkOrderUpdateListener listener) {
		this.mode = mode;
		this.server = server;
		// Each server gets its own folder under the base, named by the server name, so loads and
		// exports for different servers do not share files.
		rootDir = WORKING_HOME_DIRECTORY + File.separator
				+ this.server.getName();
		// This instance is registered first, so in online mode a workorder is serialized before
		// the caller's listener hears about it.
		List<IWorkOrderUpdateListener> listeners = new ArrayList<IWorkOrderUpdateListener>();
		listeners.add(this);
		if (listener != null) {
			listeners.add(listener);
		}
		workorderLoader = WorkOrderProcessorFactory.getWorkorderLoader(server,
				rootDir, mode, listeners);
	}

	@Override
	public void searchWorkordersForTitle(final Long titleId) {

		// Runs on a new thread so the caller is not blocked; the end of the search is signalled
		// only through searchDone.
		new Thread() {
			public void run() {
				workorderLoader.loadByTitle(String.valueOf(titleId));
			}
		}.start();
	}

	@Override
	public void searchWorkorders(String workorderIds) {

		new Thread() {
			public void run() {
				// Ids are split on commas without trimming, so "1,2" gives "1" and "2", but "1, 2"
				// gives "1" and " 2".
				workorderLoader.loadByWorkorderIds(Arrays.asList(workorderIds
						.split(",")));
			}
		}.start();
	}

	@Override
	public void searchWorkorder(Long workorderId) {
		this.searchWorkorder(String.valueOf(workorderId));
	}

	public void searchWorkorder(final String workorderId) {
		new Thread() {
			public void run() {
				workorderLoader.loadByWorkorderId(workorderId);
			}
		}.start();
	}

	@Override
	public void exportWorkordersByIds(String workorderIds, String savePath) {
		List<String> workorderIdList = Arrays.asList(workorderIds.split(","));
		// The temporary folder sits beside the zip target and is named by the current millisecond
		// count, e.g. a target /x/out.zip gives /x/ followed by that number.
		String tmpPath = new File(savePath).getParent() + File.separator
				+ System.currentTimeMillis();

		String query = WorkorderQueryHelper
				.getXpathByWorkorderIds(workorderIdList);

		// Zipping and cleanup happen only when every step of getWorkorders succeeded; otherwise
		// nothing is written to savePath.
		if (this.getWorkorders(query, tmpPath)) {
			logger.info("saving to " + savePath);
			FileUtilities.zipFiles(savePath, tmpPath);
			try {
				FileUtils.deleteDirectory(new File(tmpPath));
			} catch (IOException e) {
				logger.error("Failed to delete folder " + tmpPath);
			}
		}
	}

	@Override
	public void exportWorkordersByTitle(String titleId, String savePath) {
		String tmpPath = new File(savePath).getParent() + File.separator
				+ System.currentTimeMillis();
		String query = WorkorderQueryHelper.getXpathByTitleId(titleId);
		if (this.getWorkorders(query, tmpPath)) {
			logger.info("saving to " + savePath);
			FileUtilities.zipFiles(savePath, tmpPath);
			try {
				FileUtils.deleteDirectory(new File(tmpPath));
			} catch (IOException e) {
				logger.error("Failed to delete folder " + tmpPath);
			}
		}
	}
	@Override
	public void exportWorkordersByServer(String savePath){
		
	}

	/**
	 * Returns true only when at least one workorder matches the query, each has exactly one
	 * definition in definitions.xml, and logs were found; on true both the logs and the serialized
	 * workorders are in savePath.
	 */
	private boolean getWorkorders(String query, String savePath) {
		List<WorkOrder> workorders = XmlObjectHelper.queryObjects(getRootDir()
				+ File.separator + "workorders.xml", query,
				WorkOrder.class);
		List<Long> Ids = new ArrayList<Long>();
		boolean logFound = false;

		if (null != workorders && !workorders.isEmpty()) {
			for (WorkOrder wo : workorders) {
				List<ProcessDefinition> definitions = XmlObjectHelper
						.queryObjects(getRootDir() + File.separator
								+ "definitions.xml",
								WorkorderQueryHelper
										.getXpathByDefinitionId(String
												.valueOf(wo.getDefinitionId())),
								ProcessDefinition.class);
				// Zero or several matching definitions abort the whole export, not just this
				// workorder.
				if (null != definitions && definitions.size() == 1) {
					wo.setDefinition_(definitions.get(0));
					Ids.add(Long.valueOf(wo.getProcessInstanceId()));
				} else {
					logger.error("No definition found for workorder "
							+ wo.getProcessInstanceId());
					return false;
				}
			}
		} else {
			return false;
		}
		FileLogServiceImpl logService = new FileLogServiceImpl(getRootDir(),
				null, getMode());
		// Logs for all collected process instance ids are saved in one call; the workorders are
		// written only afterwards, and only if a log was found.
		logFound = logService.saveLogs(Ids, savePath);
		if (logFound) {
			for (WorkOrder wo : workorders) {
				WorkflowPersistService.serializeWorkOrder(wo, savePath);
			}
		} else {
			return false;
		}
		return true;
	}

	private SearchMode getMode() {
		return this.mode;
	}

	private String getRootDir() {
		return rootDir;
	}

	@Override
	public void receiveWorkorder(WorkOrder workorder, String serverName) {
		// Only online mode writes received workorders into the working folder; in other modes they
		// are just logged.
		if (null != workorder && getMode() == SearchMode.MODE_ON_LINE) {
			logger.info("saving workorder " + workorder.getProcessInstanceId());
			WorkflowPersistService.serializeWorkOrder(workorder, getRootDir());
		} else if (null != workorder) {
			logger.info("workorder " + workorder.getProcessInstanceId()
					+ " loaded");
		}	
	}

	@Override
	public void searchDone() {
		logger.info("Search done!");
	}
	
	public static void main(String[] args){
        // Manual run that sets up console logging, takes one named server from the saved
        // configuration and starts an online search for workorder 7; "Finished!" prints before the
        // background search ends.
        BasicConfigurator.configure();
		CMSServer server = ServerConfiguration.createInstance().getServer("CMS54_95");
		WorkflowServiceImpl wfs = new WorkflowServiceImpl(SearchMode.MODE_ON_LINE, server, null);
		wfs.searchWorkorder((long)7);
		System.out.println("Finished!");
	}

}
