package com.sysavio.workflow.device.utilities.commondistribution;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.device.utilities.GetPreference;

/**
 * Base of the distribution dispatchers: a distribution configuration file is read as a
 * preferences file of the preferences directory, getPreference(file, key) answering its value.
 * Request values are read with getParameter, which gives null for an absent one: the
 * dispatchers check the values they require themselves.
 */
public abstract class CommonDistributionPreferenceBase extends GetPreference {

	public CommonDistributionPreferenceBase(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected String getParameter(String name) {
		return getRequest().getValue(name);
	}
}
