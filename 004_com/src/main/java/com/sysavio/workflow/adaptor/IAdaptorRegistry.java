/*
 * Looks up adaptors by name, registers and lists them, and holds a separate default adaptor.
 */
package com.sysavio.workflow.adaptor;

public interface IAdaptorRegistry {
	IAdaptor getAdaptor(String name);
	void registerAdaptor(String name, IAdaptor adaptor);
	Iterable<IAdaptor> getRegisteredAdaptors();
	AbstractDefaultAdaptor getDefaultAdaptor();
	void setDefaultAdaptor(AbstractDefaultAdaptor adaptor);
}
