package com.sysavio.workflow.adaptor.registry;

import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.core.service.Service;

/**
 * Provides lookup to device adaptors
 */
public interface IAdaptorRegistry extends Service {

	/**
	 * Obtains the adaptor for the given device. If a dynamic proxy was previously registered, this returns the proxy.
	 * @param deviceSystemId The system ID of the device to obtain adaptor for.
	 * @return The device adaptor, or null if one is not available.
	 */
	IAdaptor getDeviceAdaptor(final String deviceSystemId);

	/**
	 * Gets an adaptor that is capable of delivering the given request.
	 * @param adaptorRequest Request to be delivered to a device.
	 * @return The adaptor.
	 * @throws RuntimeException if no known adaptor is capable.
	 */
	IAdaptor getAdaptor(IAdaptorRequest adaptorRequest);

	/**
	 * Registers new adaptor for the given device, replacing and destroying any currently present.
	 * @param deviceSystemId The system ID of the device to register the adaptor for.
	 * @param adaptor The adaptor for the device.
	 */
	void registerDeviceAdaptor(final String deviceSystemId, final IAdaptor adaptor);

	/**
	 * Unregisters and destroys the adaptor for the given device, if one is present.
	 * @param deviceSystemId The system ID of the device to unregister the adaptor for.
	 */
	void unregisterDeviceAdaptor(final String deviceSystemId);
}
