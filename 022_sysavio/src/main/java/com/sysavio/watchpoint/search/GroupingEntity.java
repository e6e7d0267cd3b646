package com.sysavio.watchpoint.search;

/**
 * Each bracket is its own instance, so an opening and a closing instance must be added as a pair
 * for the where clause to balance.
 */
public class GroupingEntity extends SearchParameter {

	/*
	 * The purpose of this class is to add grouping ability. This will just insert open/close braces
	 * in the where clause to provide ordering of ands and ors that otherwise may not be reflected 
	 * simply by their conjunctive nature. No conjunction is written directly after an opening brace
	 * or directly before a closing brace.
	 */
	
	public GroupingEntity (String name, boolean isOpen) {
		super (name);
		this.isOpen = isOpen;
	}

	@Override
	public String getPartialWhereClause() {
		return isOpen ? "(" : ")";
	}

	/*
	 * Instance variables
	 */	
	private boolean isOpen = true;
	
	boolean isOpen () {
		return isOpen;
	}
	
	boolean isClosed () {
		return !isOpen;
	}
	

}
