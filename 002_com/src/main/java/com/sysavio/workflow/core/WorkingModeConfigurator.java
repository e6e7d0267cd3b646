/*
 * Keeps one process-wide search mode, starting online, and lets callers read it or flip it between
 * online and offline.
 */
package com.sysavio.workflow.core;

public class WorkingModeConfigurator {
	private static SearchMode mode = SearchMode.MODE_ON_LINE;
	
	private WorkingModeConfigurator(){
	}

	private static void setMode(SearchMode mode) {
		WorkingModeConfigurator.mode = mode;
	}

	public static SearchMode getMode() {
		return mode;
	}
	
	/**
	 * Toggles and returns the new mode; any other mode value is returned unchanged.
	 */
	public static SearchMode switchMode(){
		if(getMode() == SearchMode.MODE_OFF_LINE){
			setMode(SearchMode.MODE_ON_LINE);
		}else if(getMode() == SearchMode.MODE_ON_LINE){
			setMode(SearchMode.MODE_OFF_LINE);
		}
		
		return getMode();
	}
}
