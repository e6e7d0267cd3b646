/*
 * Turns the ordered search list of a SearchCriteria into HQL text. It builds a listing query from
 * select, from, where and order-by clauses, and a count query from the same from and where
 * clauses. Entities feed the select, from and order-by clauses, associations add only where
 * conditions, and any other parameter type is rejected. The from clause must be built before the
 * where clause on the same criteria, because it passes each entity its index, and the base
 * parameter class stores that index and an alias for its where condition to read.
 */
package com.sysavio.watchpoint.search;

import java.util.Iterator;

import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.util.SearchCriteria;

public class QueryBuilder {

	protected QueryBuilder() {
	}

	/**
	 * Create new instance.
	 * 
	 * @return
	 */
	public static QueryBuilder newInstance() {
		return new QueryBuilder();
	}




	/**
	 * Translate the search criteria into a Hibernate Query Language count query
	 * 
	 * @param criteria
	 * @return
	 */
	public String buildCountQuery(SearchCriteria criteria) {
		String result = null;
		
		// When generating a count query, just need to find distinct occurences of the first entity searched by the query
		// Then we do not need to use the sortfield and direction at all
		Entity e = null;
		// Only the first Entity in the list is counted. Counting its alias with distinct keeps
		// rows multiplied by joins to other entities from counting it twice.
		for (@SuppressWarnings("rawtypes")
		Iterator e2 = criteria.getSearchList().iterator(); e2.hasNext();) {
			SearchParameterBase s = (SearchParameterBase) e2.next();
			if (s instanceof Entity) {
				e = (Entity) s;
				break;
			}
		}

		result = "select count(distinct " + e.getCompleteAlias() + ")";

		// the from clause must be built first, it assigns the aliases used by the where clause
		String fromClause = getFromClause(criteria);
		String whereClause = getWhereClause(criteria);

		result += fromClause + whereClause;

		return result;
	}

	/**
	 * Translate the search criteria into the Hibernate query Language String
	 * 
	 * @param criteria
	 * @return
	 */
	public String buildQuery(SearchCriteria criteria) {
		String result = null;

		// A null or empty list is rejected up front, as it would leave nothing to select.
		if (criteria.getSearchList() == null
				|| criteria.getSearchList().size() == 0) {
			throw new IllegalArgumentException("Criteria must not be empty");
		}

		// getFromClause runs before getWhereClause here too, because the entity indexes and
		// aliases it sets are what the where conditions name.
		String fromClause = getFromClause(criteria);
		String selectClause = getSelectClause(criteria);
		String whereClause = getWhereClause(criteria);
		String orderBy = getOrderByClause(criteria);

		result = selectClause + fromClause + whereClause + orderBy;

		return result;
	}

	public String getSelectClause(SearchCriteria criteria) {
		String selectClause = "";

		for (SearchParameterBase parameter : criteria.getSearchList()) {
			if (parameter instanceof Entity) {
				if (selectClause.length() > 0) {
					selectClause += ", ";
				}
				selectClause += Entity.class.cast(parameter).getSelectClause();
			}
		}
		selectClause = HQLQuery.SELECT_DISTINCT + " " + selectClause
				+ System.getProperty("line.separator");

		return selectClause;

	}

	public String getFromClause(SearchCriteria criteria) {
		String fromClause = "";
		int count = 0;
		// count advances only for entities, so for the list [Entity A, Association, Entity B], A
		// gets index 0 and B gets index 1.
		for (SearchParameterBase parameter : criteria.getSearchList()) {
			if (!(parameter instanceof Entity)
					&& !(parameter instanceof Association)) {
				throw new RuntimeException(
						"Criteria must contain only entities or associations");
			}
			if (parameter instanceof Association) {
				continue;
			}

			Entity p = Entity.class.cast(parameter);

			if (fromClause.length() > 0) {
				fromClause += ", ";
			}
			fromClause += p.getPartialFromClause(count++);

		}
		fromClause = HQLQuery.FROM + fromClause
				+ System.getProperty("line.separator");
		return fromClause;
	}

	public String getWhereClause(SearchCriteria criteria) {
		String whereClause = "";
		for (SearchParameterBase parameter : criteria.getSearchList()) {
			if (!(parameter instanceof Entity)
					&& !(parameter instanceof Association)) {
				throw new RuntimeException(
						"Criteria must contain only entities or associations");
			}

			@SuppressWarnings("rawtypes")
			SearchParameter p = SearchParameter.class.cast(parameter);

			String c = p.getPartialWhereClause();
			// Blank conditions are skipped so no AND is left dangling. Two conditions c1 and c2
			// give c1, a line separator, a tab, AND, then c2.
			if (c.trim().length() > 0) {
				if (whereClause.length() > 0) {
					whereClause += System.getProperty("line.separator") + "\t"
							+ HQLQuery.AND;
				}
				whereClause += c;
			}
		}

		// With no non-blank condition the result stays empty, so the query has no where keyword at
		// all.
		if (whereClause.length() > 0) {
			whereClause = HQLQuery.WHERE + whereClause
					+ System.getProperty("line.separator");
		}
		return whereClause;
	}

	public String getOrderByClause(SearchCriteria criteria) {
		StringBuilder clause = new StringBuilder(200);

		for (SearchParameterBase parameter : criteria.getSearchList()) {
			if (!(parameter instanceof Entity )) {
				continue;
			}

			Entity e = Entity.class.cast(parameter);

			String parameterClause = e.getPartialOrderByClause(); 
			
            // A comma is added only when this entity gives ordering and earlier text exists, so
            // the parts "", "x" and "y" join as "x,y".
            if ((!parameterClause.isEmpty()) && clause.length() > 0) {
                clause.append(",");
            }
            clause.append(parameterClause);
		}

		// Unlike the other clauses this one gets no trailing line separator, and it is empty when
		// no entity gives ordering.
		if (clause.length() > 0) {
			clause.insert(0, HQLQuery.ORDERBY);
        }
		
		return clause.toString();

	}

}
