/*
 * Immutable holder of one filter condition: a field name, an EOperator and an untyped value, all
 * set in the constructor and only read through the getters.
 */
package com.jalvalia.android;

/**
 * One search filter: field, operator and value ("field op value").
 */
public class FilterStatement {

	private final String field;
	private final EOperator operator;
	private final Object value;

	public FilterStatement(String field, EOperator operator, Object value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public EOperator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}
}
