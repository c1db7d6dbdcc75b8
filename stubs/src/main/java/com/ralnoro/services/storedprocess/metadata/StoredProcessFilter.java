// Stand-in for the maker's stored process search filter: by name and by keywords (all must be present).
package com.ralnoro.services.storedprocess.metadata;

import java.util.ArrayList;
import java.util.List;

public class StoredProcessFilter {
	private String name;
	private final List<String> keywords = new ArrayList<String>();

	public void setName(String name) {
		this.name = name;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	/** True if the stored process has the name (when set) and every keyword. */
	public boolean accepts(CatalogStoredProcess sp) {
		return (name == null || name.equals(sp.getName())) && sp.getKeywords().containsAll(keywords);
	}
}
