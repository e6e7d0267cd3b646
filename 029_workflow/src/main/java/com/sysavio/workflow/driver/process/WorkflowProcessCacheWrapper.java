/*
 * A WorkflowProcess subtype that carries a process as encoded bytes for storage in L2. The live
 * process is held only in a transient field, used by getId and toString. After deserialization
 * that field is null, so getId returns -1 unless setInstance is called.
 */
package com.sysavio.workflow.driver.process;

import com.sysavio.workflow.core.WorkflowProcess;

public class WorkflowProcessCacheWrapper extends WorkflowProcess {

	private static final long serialVersionUID = 1L;

	// only use the instance to get the ID and template name info.
	private transient WorkflowProcess instance;
	private byte[] cache = null;

	public WorkflowProcessCacheWrapper() {
	}

	public WorkflowProcessCacheWrapper(WorkflowProcess instance, byte[] bytes) {
		this.instance = instance;
		this.cache = bytes;
	}


	@Override
	public long getId() {
		return instance != null?instance.getId():-1;
	}

	public byte[] getCache() {
		return cache;
	}

	public void setCache(byte[] cache) {
		this.cache = cache;
	}

	public void setInstance(WorkflowProcess instance) {
		this.instance = instance;
	}

	/**
	 * Reports 0 when no bytes are held, so toString works on an empty wrapper.
	 */
	private int getDataSize() {
		return cache == null ? 0 : cache.length;
	}

	private String getTemplateName() {
		if (instance == null) {
			return "";
		}
		return instance.getProcessDefinition() == null ? null
		                 :instance.getProcessDefinition().getFullName();
	}

	@Override
	public String toString() {
		return "[id: " + getId() + ",size:" + getDataSize() + ", template:" + getTemplateName()+"]";
	}
}
