/*
 * Service that supplies the license provider used to read license properties.
 */
package com.sysavio.workflow.license;

import com.sysavio.workflow.core.service.Service;

public interface ILicenseProviderService extends Service {
	public abstract ILicenseProvider getLicenseProvider();
}
