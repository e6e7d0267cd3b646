/*
 * Holds an object together with its own query and its parent's query, and derives the parent
 * element name from the parent query's last path step.
 */
package com.sysavio.workflow.tools;

public class XMLObject {
	
	private String myQuery;
	private String parentQuery;
	private String parentElemName;
	private Object object;
	
	public XMLObject(String myQuery, String parentQuery, Object object) {
		this.setMyQuery(myQuery);
		this.setParentQuery(parentQuery);
		// Must run after setParentQuery, since it reads that value.
		this.setParentElemName();
		this.setObject(object);
	}

	public String getMyQuery() {
		return myQuery;
	}

	public void setMyQuery(String myQuery) {
		this.myQuery = myQuery;
	}

	public String getParentQuery() {
		return parentQuery;
	}

	public void setParentQuery(String parentQuery) {
		this.parentQuery = parentQuery;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public String getParentElemName() {
		return parentElemName;
	}

	public void setParentElemName() {
		// An empty parent query leaves the name null; a null one throws.
		if (!this.getParentQuery().isEmpty()) {
			// For "/root/items" this gives "items"; with no slash, lastIndexOf returns -1 and the
			// whole string is kept.
			this.parentElemName = this.getParentQuery().substring(this.getParentQuery().lastIndexOf("/") + 1);
		}
	}
}
