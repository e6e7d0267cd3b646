package com.sysavio.workflow.driver.search;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A ListParameter provides a wrapper for list of values for the same search
 * criterion, allowing searches with IN/NOT IN predicates. The search operator
 * can be either IN or NOT IN, as specified in the input or IN by default.
 */
public class ListParameter extends SearchParameterBase {

	private List<Object> values;
	/**
	 * Only IN or NOT IN. Every constructor goes through setOperator, so any other operator throws
	 * at construction.
	 */
	private SearchOperator operator;

	public ListParameter(String name) {
		this(name, SearchType.STRING);
	}

	public ListParameter(String name, SearchType type) {
		this(name, type, SearchOperator.IN);
	}

	public ListParameter(String name, SearchType type, boolean isVariable) {
		this(name, type, SearchOperator.IN, isVariable);
	}

	public ListParameter(String name, SearchType type, SearchOperator operator) {
		this(name, type, operator, false);
	}

	public ListParameter(String name, boolean ignoreCase, SearchType type,
			SearchOperator operator) {
		this(name, type, operator, false);
		// Set after delegation, because the delegated constructor leaves ignoreCase at its
		// default.
		setIgnoreCase(ignoreCase);
	}

	public ListParameter(String name, SearchType type, SearchOperator operator,
			boolean isVariable) {

		super(name, type, isVariable);
		setOperator(operator);

	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	public SearchOperator getOperator() {
		return operator;
	}

	public void setOperator(SearchOperator operator) {
		if (!(operator == SearchOperator.IN || operator == SearchOperator.NOTIN)) {
			throw new RuntimeException("Search operator is invalid: "
					+ operator);
		}
		this.operator = operator;
	}

	public void addValue(Object value) {
		if (values == null) {
			values = new ArrayList<Object>();
		}
		values.add(value);
	}

	public void addValues(Object... values) {
		if (this.values == null) {
			this.values = new ArrayList<Object>();
		}
		for (Object value : values) {
			this.values.add(value);
		}
	}

	@Override
	public String getPredicate() {
		// Only IN Or NOT IN
		String result = null;
		// Values are comma-joined in insertion order. For example, STRING values a and b with IN
		// give " IN ('a','b')". An empty list, or one to which no value was set or added, returns
		// null.
		String operatorperfix = (operator == SearchOperator.IN) ? " IN ("
				: " NOT IN (";
		if (values == null)
			return null;
		for (Object val : values) {

			if (result == null) {
				result = operatorperfix + getFormattedValue(val);
			} else {
				result += "," + getFormattedValue(val);
			}
		}
		if (result != null) {
			result += ")";
		}

		return result;

	}

	private String getFormattedValue(Object val) {
		if (getFieldType() == SearchType.STRING) {
			// Only STRING values are lowercased under ignoreCase. Single quotes are doubled so a
			// value cannot end the literal early.
			return "'" + escapeLiteral(ignoreCase ? val.toString().toLowerCase() : val.toString())
					+ "'";
		}
		if (getFieldType() == SearchType.DATE) {
			return "to_date('" + escapeLiteral(val.toString()) + "','" + SearchParameterBase.DATE_FORMAT + "' )";
		}
		if (getFieldType() == SearchType.NUMERIC && !(val instanceof Number)) {
			// Built only to throw NumberFormatException on non-numeric text. The untrimmed
			// original string is what goes into the query.
			new BigDecimal(val.toString().trim());
		}
		return val.toString();
	}

	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

}
