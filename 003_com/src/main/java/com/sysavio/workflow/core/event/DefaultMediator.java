/*
 * Single shared mediator, created once when the class initialises and returned by getInstance.
 */
package com.sysavio.workflow.core.event;

public final class DefaultMediator extends AbstractMediator {

	private static final DefaultMediator instance;
	
	static {
		instance = new DefaultMediator();
	}
	
	private DefaultMediator() {
	}

	public static IMediator getInstance() {
		return instance;
	}

}
