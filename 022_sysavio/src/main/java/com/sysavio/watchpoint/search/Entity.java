package com.sysavio.watchpoint.search;

import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SortParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Entity class models an HQL entity within the HQL query.
 */
public class Entity extends SearchParameter {

	/**
	 * Create a new Entity from the given name and its model java object with alias
	 * 
	 * @param name
	 *            - the given name of this parameter in the search criteria
	 * @param clazz
	 *            - the class of the java object that models the database entity
	 * @param alias
	 *            - the alias of this entity
	 */
	public Entity(String name, Class<?> clazz, String alias) {
		super(name);
		this.clazz = clazz;
		subparameters = new ArrayList<SearchParameter>();
		this.alias = alias;
		this.fetch = true;
		join = Join.INNER;
		selectPropertyNames = new ArrayList<String>();
	}

	/**
	 * Create a new Entity from the given parameter with alias
	 * 
	 * @param name
	 *            - the given name of this parameter in the search criteria
	 * @param property
	 *            - the property within the parameter object that this parameter is referencing
	 * @param alias
	 *            - the alias of this entity
	 */
	public Entity(String name, String property, String alias) {
		super(name);
		this.property = property;
		subparameters = new ArrayList<SearchParameter>();
		this.alias = alias;
		join = Join.INNER;
		selectPropertyNames = new ArrayList<String>();
	}

	/**
	 * Get the class of the object that this entity models
	 * 
	 * @return- the class of the java object associated with this entry's table
	 */
	public Class<?> getEntityClass() {
		return clazz;
	}

	/**
	 * Get the property that this entity is referencing
	 * 
	 * @return - the property that this parameter is directed to
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * Check to see whether this entity supports a 'select' in the HQL query
	 * 
	 * @return - true if this entity is to be in the 'select' part of the sql
	 */
	public boolean isFetch() {
		return fetch;
	}

	/**
	 * Set the 'select' property of this Entity
	 * 
	 * @param fetch
	 *            - set to true (default) if you want this entity to be in the select section of the HQL query
	 */
	public void setFetch(boolean fetch) {
		this.fetch = fetch;
	}

	/**
	 * Get the current join property of this entity
	 * 
	 * @return - {@link Join} enum value - what type of join this entity is using
	 */
	public Join getJoin() {
		return join;
	}

	/**
	 * Specify the join property of this entity, see {@link Join}
	 * 
	 * @param join
	 *            - the join to set
	 */
	public void setJoin(Join join) {
		this.join = join;
	}

	/**
	 * Allow the caller to get the list of sub parameters of this Entity
	 * 
	 * @return the sub parameters of this entity
	 */
	public List<SearchParameter> getSubParameters() {
		return subparameters;
	}

	/**
	 * generate the select clause portion of the HQL query
	 * 
	 * @return A string that contains either the appended explicit column names or just the entity scalar fetch
	 *         represented by the parameter alias followed by an integer count of the objects in this HQL query,
	 *         followed by the same for every fetched sub entity. Empty if this entity is not fetched.
	 */
	public String getSelectClause() {

		if (!fetch) {
			return "";
		}

		// Only direct child entities are added here; a fetched grandchild entity is not reached.
		String clause = getSelectedNames();

		// add the children
		for (SearchParameter subparameter : getSubParameters()) {
			// NestedQueryEntity is also an Entity, so it has to be excluded before the Entity
			// check below.
			if (subparameter instanceof NestedQueryEntity) {
				// nested query entities should never appear in a select
				continue;
			}
			if (subparameter instanceof Entity) {
				Entity e = Entity.class.cast(subparameter);
				if (e.isFetch()) {
					clause += ", " + e.getSelectedNames();
				}
			}
		}
		return clause;
	}

	protected String getSelectedNames() {
		String alias = getCompleteAlias();
		// With no select property names the whole entity is selected by alias, e.g. "p0".
		// Otherwise each name is qualified, e.g. "p0.name, p0.id".
		if (selectPropertyNames == null || selectPropertyNames.size() == 0) {
			return alias;
		}

		StringBuilder sb = new StringBuilder();
		for (String paramName: selectPropertyNames) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(alias + "." + paramName);
		}
		return sb.toString();
	}

	/**
	 * Generate the from clause portion of the HQL query
	 * 
	 * @param count
	 *            - the object count used to number this entity's alias
	 * @return the from clause portion for this entity and its joined sub entities
	 */
	public String getPartialFromClause(int count) {

		// setObjectCount must run before any getCompleteAlias call. Aliases embed the count, and
		// the select, where and order by clauses read the same numbers later.
		String clause = "";

		// number this instance of the entity to provide it an alias
		setObjectCount(count);

		for (SearchParameter subparameter : subparameters) {
			if (subparameter instanceof NestedQueryEntity) {
				// we don't worry about nested queries here
				continue;
			}

			if (subparameter instanceof Entity) {
				Entity e = Entity.class.cast(subparameter);

				// Joins follow the child's property from this entity's alias, e.g. "join p0.items
				// i0".
				String name = getCompleteAlias() + HQLQuery.PERIOD + e.getProperty();
				// Any join other than INNER becomes a left outer join.
				HQLQuery jointype = (e.getJoin() == Join.INNER) ? HQLQuery.INNER_JOIN : HQLQuery.LEFT_JOIN;
				clause += System.getProperty("line.separator");
				clause += jointype + name + " " + e.getCompleteAlias();
				
				// A left outer child's conditions go into a "with" clause here.
				// getPartialWhereClause skips that child so the conditions are not written twice.
				if (e.getJoin() == Join.LEFT_OUTER) {
					String partialWhere = e.getPartialWhereClause();
					if (partialWhere.length() > 0) {
						clause += HQLQuery.WITH + partialWhere;
					}
				}
			}
		}
		// Entities built with the property constructor have a null clazz, so calling this on them
		// throws a NullPointerException.
		return clazz.getName() + " " + alias + objectCount + clause;
	}

	/**
	 * Generate the where clause portion of the HQL query
	 * 
	 * @return the where clause portion of this HQL query for this entity and it sub parameters
	 */
	public String getPartialWhereClause() {
		// Sort parameters and left outer children are skipped. The connector before each item
		// comes from that item's own conjunction flag. No connector is written before a closing
		// bracket or right after an opening one. For example A, open, B, C (or), close gives "A
		// and (B or C)".
		String clause = "";
		SearchParameter prev = null;
		for (SearchParameter subparameter : subparameters) {
			if (subparameter.getDecoratedParameter() instanceof SortParameter)
				continue;
			if (subparameter instanceof Entity) {
				Entity e = Entity.class.cast(subparameter);
				// if this entity is a left outer entity then the where clause for this entity is in the from - not here
				if (e.getJoin() == Join.LEFT_OUTER)
					continue;
			}
			if (!(subparameter instanceof GroupingEntity && ((GroupingEntity)subparameter).isClosed())) {
				if (!(prev != null && prev instanceof GroupingEntity && ((GroupingEntity)prev).isOpen())) {
					if (clause.length() > 0)
						if (subparameter.isConjunction()) {
							clause += System.getProperty("line.separator") + "\t" + HQLQuery.AND;
						} else {
							clause += System.getProperty("line.separator") + "\t" + HQLQuery.OR;
						}
				}
			}
			prev = subparameter;
			clause += subparameter.getPartialWhereClause();
		}
		
	    return clause;
	}

	/**
	 * Generate the order by clause portion of the HQL query
	 * 
	 * @return the order by clause portion of this HQL query for this entity and it sub parameters
	 */
	@Override
	public String getPartialOrderByClause() {
		// Sort columns are qualified by this entity's alias, e.g. "p0.name ASC". Parameters that
		// are neither entities nor sort parameters add nothing.
		String clause = "";
		for(SearchParameter parameter: getSubParameters()) {
			if (parameter instanceof Entity) {
				String childClause = parameter.getPartialOrderByClause();
				if (clause.length() > 0 && childClause.length() > 0) {
					clause += ", ";
				}
				clause += childClause;
			} else if (parameter.getDecoratedParameter() instanceof SortParameter) {
				if (clause.length() > 0) {
					clause += ", ";
				}
				clause += getCompleteAlias() + HQLQuery.PERIOD + parameter.getPartialOrderByClause();
			}
		}
		return clause;
	}

	/**
	 * The first child entity shares this entity's count and later ones count upward. With count 2,
	 * child entities get 2, 3, 4. Nested queries and plain parameters always keep the parent's
	 * count.
	 */
	public void setObjectCount(int count) {
		objectCount = count;
		// for the subparameters that are Entity instances, increase the count as well.
		for (SearchParameter subparameter : subparameters) {
			if (subparameter instanceof NestedQueryEntity) {
				subparameter.setObjectCount(objectCount);
			} else if (subparameter instanceof Entity) {
				subparameter.setObjectCount(count++);
			} else {
				subparameter.setObjectCount(objectCount);
			}
		}
	}

	/**
	 * Add a sub parameter to this entity
	 * 
	 * @param node
	 *            - the ods leaf parameter
	 */
	public void addParameter(SearchParameterBase node) {
		SearchParameter subparameter = null;

		if (node instanceof SearchParameter) {
			subparameter = (SearchParameter) node;
		} else {
			// embed this original search parameter in a derived parameter
			subparameter = new SearchParameter(node);
			// A wrapped leaf takes this entity's alias so its column is written as, e.g.,
			// "p0.name". A parameter that is already a SearchParameter keeps its own alias.
			subparameter.setAlias(alias);
		}
		subparameters.add(subparameter);
	}

	/**
	 * Add a sub parameter to this entity
	 * 
	 * @param node
	 *            - the ods leaf parameter
	 * @param isConjunction true if this is an and conjunction; false if this is an or conjunction
	 */
	public void addParameter(SearchParameterBase node, boolean isConjunction) {
		SearchParameter subparameter = null;

		if (node instanceof SearchParameter) {
			subparameter = (SearchParameter) node;
		} else {
			// embed this original search parameter in a derived parameter
			subparameter = new SearchParameter(node);
			subparameter.setAlias(alias);
		}
		
		// The flag is set on the passed object itself when it is already a SearchParameter.
		subparameter.setConjunction(isConjunction);
		subparameters.add(subparameter);
	}
	/*
	 * Instance variables
	 */
	protected Class<?> clazz;
	protected String property;
	protected boolean fetch;
	protected Join join;
	protected List<SearchParameter> subparameters;
	protected List<String> selectPropertyNames;

	public List<String> getSelectPropertyNames() {
		return selectPropertyNames;
	}

	/**
	 * The list is stored as given; null is accepted and means the whole entity is selected.
	 */
	public void setSelectPropertyNames(List<String> selectPropertyNames) {
		this.selectPropertyNames = selectPropertyNames;
	}
}
