package com.sysavio.workflow.adaptor.registration;

public class DefaultAdaptorRegistrationFactory extends AdaptorRegistrationFactory {

	/**
	 * Constructs a new AdaptorRegistration implementation
	 * 
	 * @return a new IAdaptorRegistration instance
	 */
	@Override
	public IAdaptorRegistration newAdaptorRegistration() {
		
		// Each call builds a new registration, which looks up the adaptor service at that moment.
		return new AdaptorRegistration();
	}

}
