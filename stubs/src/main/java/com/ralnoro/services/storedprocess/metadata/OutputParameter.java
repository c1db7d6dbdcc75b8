// Stand-in for the maker's output parameter definition of a stored process: name, type, description.
package com.ralnoro.services.storedprocess.metadata;

public class OutputParameter {
	public static final String TYPE_STRING = "String";
	public static final String TYPE_INTEGER = "Integer";
	public static final String TYPE_DOUBLE = "Double";
	public static final String TYPE_TIMESTAMP = "TimeStamp";
	private final String name, type, description;

	public OutputParameter(String name, String type, String description) {
		this.name = name;
		this.type = type;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/** One of the TYPE_ constants. */
	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
