package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.WorkflowProcess;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * WorkOrderLoader adaptor, falls back to the legacy tables; returns null (or an
 * empty list) if it fails to get the WorkOrder objects
 *
 */
public class WorkOrderLoaderAdaptor implements IWorkOrderLoader {
	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = Logger
			.getLogger(ProcessPersistenceService.class);
	/**
	 * JBPM persistence service
	 */
	private JBPMPersistenceService legacyPersistenceService;

	/**
	 * Workflow persistence service
	 */
	private ProcessPersistenceService processPersistenceService;

	/**
	 * Constructor of work order loader
	 * 
	 * @param legacyPersistenceService
	 * @param processPersistenceService
	 */
	public WorkOrderLoaderAdaptor(
			JBPMPersistenceService legacyPersistenceService,
			ProcessPersistenceService processPersistenceService) {
		this.legacyPersistenceService = legacyPersistenceService;
		this.processPersistenceService = processPersistenceService;
	}
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sysavio.workflow.driver.internal.IWorkOrderLoader#get(java.io.Serializable
	 * )
	 */
	@Override
	public WorkflowProcess get(Serializable id) {
		// Stays null if the primary lookup fails or finds nothing, which is what triggers the
		// legacy fallback below.
		WorkflowProcess wo = null;
		try {
			wo = processPersistenceService.get(id);
			// Marks objects from the current tables as non-legacy; the helper ignores a null
			// result.
			this.setLegacy(wo, false);
		} catch (Exception e) {
			LOGGER.debug("Cannot fetch WorkflowProcess object from database and cache: ", e);
		}
		// The fallback runs only when a legacy service was supplied; with none, a miss returns
		// null.
		if (wo == null && legacyPersistenceService != null) {
			LOGGER.info("Cannot find Work Order in ttv table with id: " + id
					+ ", try to find it in jbpm table.");
			try {
				wo = legacyPersistenceService.get(id);
				this.setLegacy(wo, true);
			} catch (Exception e) {
				LOGGER.error("Cannot fetch Process Object in legacy table by id :"
						+ id + " error:" + e.getMessage());
			}
		}
		// Null when neither source has the id or both lookups threw.
		return wo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sysavio.workflow.driver.internal.IWorkOrderLoader#getAll(java.util
	 * .List)
	 */
	@Override
	public List<WorkflowProcess> getAll(List<Serializable> ids) {
		List<WorkflowProcess> processes = null;
		try {
			// An empty list is not null, so it is returned as is and the legacy tables are not
			// queried.
			processes = processPersistenceService.getAll(ids);
			this.setLegacy(processes, false);
		} catch (Exception e) {
			LOGGER.debug("Cannot fetch WorkflowProcess object from database and cache: ", e);
		}
		// Falls back only when the primary call produced no list at all.
		if (processes == null && legacyPersistenceService != null) {
			try {
				processes = legacyPersistenceService.getAll(ids);
				this.setLegacy(processes, true);
			} catch (Exception e) {
				LOGGER.error("Cannot fetch Process Object in legacy table by id :["
						+ StringUtils.join(ids, ",") + "] error:"
						+ e.getMessage());
			}
		}

		// Callers never get null from this method; a total miss gives an empty list.
		return processes == null ? Collections.<WorkflowProcess> emptyList()
				: processes;
	}

	/**
	 * Set legacy flag
	 * @param wo
	 * @param b
	 */
	private void setLegacy(WorkflowProcess wo, boolean b) {
    	// Null-tolerant so a missing lookup result can be passed straight in.
    	if(wo != null){
    		wo.setLegacy(b);
    	} 
		
	}

	/**
	 * Set legacy flag for list
	 * @param wos
	 * @param b
	 */
	private void setLegacy(List<WorkflowProcess> wos, boolean b) {
		for(WorkflowProcess workflowProcess : wos){
			this.setLegacy(workflowProcess, b);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.IService#getServiceName()
	 */
	public String getServiceName() {
		return "WorkOrderLoaderService";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.IService#start()
	 */
	@Override
	public void start() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.core.IService#stop()
	 */
	@Override
	public void stop() {

	}

}
