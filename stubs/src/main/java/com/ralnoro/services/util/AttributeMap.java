// Stand-in for the maker's attribute map: names and values in insertion order.
package com.ralnoro.services.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap implements AttributeMapInterface {

	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public String[] listAttributeNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}
