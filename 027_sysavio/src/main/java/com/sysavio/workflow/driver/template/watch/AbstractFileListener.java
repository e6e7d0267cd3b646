/*
 * Compiles each file that appears in a watched folder into a workflow template, but only on the
 * cluster member that owns the file's name. fileCreated checks ownership, runs the preCreate hook,
 * asks the subclass for a reader via getReader, and hands the file and reader to the template
 * loader service. Delete and update events are only logged. Both services are looked up from the
 * default service registry on first use unless a setter supplied them earlier.
 */
package com.sysavio.workflow.driver.template.watch;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.watchpoint.watchfolder.core.IProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class AbstractFileListener implements IProcess {
	private static final Logger LOGGER = Logger.getLogger(AbstractFileListener.class);
	private IClusterService clusterService;
	private ITemplateLoaderService templateLoaderService;

	protected AbstractFileListener() {
	}

	@Override
	public void fileCreated(FileInfo fileInfo) {
		String path = fileInfo.getAbsolutePath();
		File file = new File(path);
		// Ownership is checked on the bare file name, not the full path; a non-owner returns
		// before preCreate or the compiler runs.
		if (!getClusterService().isOwner(file.getName()))
			return;
		preCreate(file);
		com.sysavio.workflow.driver.template.ITemplateReader reader = getReader(file);
		getTemplateLoaderService().runCompiler(file, reader);
	}

	protected abstract ITemplateReader getReader(File file);

	@Override
	public void fileDeleted(FileInfo fileInfo) {
		LOGGER.warn("Ignoring file deleted event");
	}

	@Override
	public void fileUpdated(FileInfo fileInfo) {
		LOGGER.warn("Ignoring file updated event");
	}

	/**
	 * Hook for subclasses to act before the reader is built; the default only logs the path.
	 */
	protected void preCreate(File file) {
		LOGGER.info("New file " + file.getAbsolutePath());

	}

	protected void setClusterService(IClusterService clusterService) {
		this.clusterService = clusterService;
	}

	protected IClusterService getClusterService() {
		// A service set through the setter is kept; otherwise the first call looks it up and
		// caches it.
		if (clusterService == null)
			clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
		return clusterService;
	}

	protected void setTemplateLoaderService(ITemplateLoaderService templateLoaderService) {
		this.templateLoaderService = templateLoaderService;
	}

	protected ITemplateLoaderService getTemplateLoaderService() {
		if (templateLoaderService == null)
			templateLoaderService = ServiceRegistry.getDefault()
					.lookup(ITemplateLoaderService.class);
		return templateLoaderService;
	}

}
