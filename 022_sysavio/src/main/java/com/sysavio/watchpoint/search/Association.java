package com.sysavio.watchpoint.search;

/**
 * The purpose of this class is to model an association between two entity tables
 */
public class Association extends SearchParameter {

	/**
	 * Tuple is a convenience object which will group an entity and property together
	 */
	class Tuple {
		Entity entity;
		String property;
		
		Tuple (Entity entity, String property) {
			this.entity = entity;
			this.property = property;
		}
	}
	
	protected Association (String name) {
		super (name);
	}
	
	public Association (String name, Entity e1, String property1, Entity e2, String property2) {
		this (name);
		t1 = new Tuple (e1, property1);
		t2 = new Tuple (e2, property2);
	}

	/**
	 * Generate the equality between the two associated entity properties for the where clause
	 */
	public String getPartialWhereClause () {
		// Requires t1 and t2, which only the five-argument constructor sets; an Association built
		// with just a name throws a NullPointerException here.
		Entity e1 = t1.entity;
		Entity e2 = t2.entity;
		String clause = e1.getCompleteAlias();
		// A null property compares the bare alias, giving "a0 = b1" instead of "a0.id = b1.owner".
		if (t1.property != null)
			clause += HQLQuery.PERIOD.toString() + t1.property;
		clause += " = " + e2.getCompleteAlias();
		if (t2.property != null)
			clause += HQLQuery.PERIOD.toString() + t2.property;
		return clause;
	}

	/*
	 * Instance variables
	 */
	protected Tuple t1, t2;

}
