// Stand-in for the maker's audit record entry: a property name and its new value.
package com.ralnoro.svcs.audit.client;

public class AuditEntry {

	private String propertyName;
	private String newValue;

	public AuditEntry() {
	}

	public AuditEntry(String propertyName, String newValue) {
		this.propertyName = propertyName;
		this.newValue = newValue;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	@Override
	public String toString() {
		return propertyName + "=" + newValue;
	}
}
