// Stand-in for the maker's stream data source or target of a stored process: a fileref the program reads or writes.
package com.ralnoro.services.storedprocess.metadata;

public class GenericStream implements DataSourceOrTarget {
	private final String fileref;
	private final String description;
	private final boolean source;

	public GenericStream(String fileref, String description, boolean source) {
		this.fileref = fileref;
		this.description = description;
		this.source = source;
	}

	public String getFileref() {
		return fileref;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSource() {
		return source;
	}
}
