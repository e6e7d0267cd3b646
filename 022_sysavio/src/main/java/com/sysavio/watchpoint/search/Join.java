package com.sysavio.watchpoint.search;

/**
 * The purpose of this enum is to provide a type safe selection of the join between two entities
 * within an HQL query.
 */
public enum Join {
		/**
		 * LEFT_OUTER moves the child's conditions into the join's with clause.
		 */
		INNER, LEFT_OUTER
}
