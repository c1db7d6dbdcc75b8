// Stand-in for the maker's keyword filter: accepts the services that carry every keyword added.
package com.ralnoro.svcs.registry.client;

import java.util.ArrayList;
import java.util.List;

public class KeywordServiceFilter implements ServiceFilterInterface {

	private final List<String> keywords = new ArrayList<String>();

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public boolean accept(RegisteredService service) {
		return service.getKeywords().containsAll(keywords);
	}
}
