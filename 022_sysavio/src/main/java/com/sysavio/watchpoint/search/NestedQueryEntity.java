package com.sysavio.watchpoint.search;

import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.util.SearchCriteria;

/**
 * NestedQueryEntity is a special implementation of the Entity class that will create a nested search resulting in a
 * separate from clause.
 */
public class NestedQueryEntity extends Entity {

	/**
	 * Standard constructor
	 * 
	 * @param name
	 *            - the name of this search parameter
	 * @param clazz
	 *            - the class to which this search parameter refers
	 * @param alias
	 *            - the alias representing this search parameter
	 */
	public NestedQueryEntity(String name, Class<?> clazz, String alias) {
		super (name, clazz, alias);
	}

	/*
	 * This is a NestedQueryEntity class so the where clause must be nested.
	 * 
	 * @return part of the where clause
	 */
	@Override
	public String getPartialWhereClause() {
		// get the where clause portion for this entity
		SearchCriteria crit = new SearchCriteria();
		
		// Only one sub parameter is accepted; more throws with an empty message. Non-entity sub
		// parameters are ignored, and with no entity buildQuery throws.
		if (subparameters.size() > 1) {
			throw new RuntimeException("");
		}
		
		for (SearchParameter subparameter : subparameters) {
			if (subparameter instanceof Entity) {
				crit.addParameter(subparameter);
			}
		}

		// The inner query uses fresh criteria, so its top-level entity is numbered from 0 again.
		String s = QueryBuilder.newInstance().buildQuery(crit);

		// we can guarantee that there is only one entity
		return getCompleteAlias() + " " + getOperator().toString() + " (" + s + ")";
	}

	/**
	 * Emits no joins; sub entities appear only inside the nested query.
	 */
	public String getPartialFromClause(int count) {
		// from clause will be in the query being nested
		return clazz.getName() + " " + getCompleteAlias();
	}

	@Override
	public String getPartialOrderByClause() {
		// order by clause will be in the query being nested
		return "";
	}

	@Override
	public String getSelectClause() {
		// select will be in the query being nested
		throw new RuntimeException("Select Clause should never be created for this NestedQueryEntity");
	}
	
	/**
	 * Only IN and NOTIN are accepted; any other operator, including null, throws.
	 */
	public void setOperator (SearchOperator operator) {
		if (operator == SearchOperator.IN ||
			operator == SearchOperator.NOTIN) {
					super.setOperator(operator);
		} else {
			// throw exception
			throw new RuntimeException("Search operator is invalid: " + operator);
		}
	}
}
