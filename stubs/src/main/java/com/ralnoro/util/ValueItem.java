// Stand-in for the maker's item of a prompt's list of values: a value and its label.
package com.ralnoro.util;

public class ValueItem {

	private final Object value;
	private final String label;

	public ValueItem(Object value, String label) {
		this.value = value;
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public String getValueAsString() {
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return label != null ? label : getValueAsString();
	}
}
