// Stand-in for the maker's registered (SOAP) service: name, URL, description, keywords, properties and the entity
// keys of the stored processes it depends on.
package com.ralnoro.svcs.registry.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class RegisteredService {

	private final String name;
	private final String url;
	private final String description;
	private final boolean soap;
	private final boolean local;
	private final boolean enabled;
	private final List<String> keywords = new ArrayList<String>();
	private final List<String> dependencies = new ArrayList<String>();
	private final Properties properties = new Properties();
	private String applicationName;

	public RegisteredService(String name, String url, String description, boolean soap, boolean local, boolean enabled) {
		this.name = name;
		this.url = url;
		this.description = description;
		this.soap = soap;
		this.local = local;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void addKeyword(String keyword) {
		if (!keywords.contains(keyword))
			keywords.add(keyword);
	}

	public Collection<String> getKeywords() {
		return keywords;
	}

	public void addDependent(String entityKey) {
		dependencies.add(entityKey);
	}

	public Collection<String> getDependencies() {
		return dependencies;
	}

	public void addProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Properties getProperties() {
		return properties;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Override
	public String toString() {
		return "RegisteredService[" + name + ", " + url + ", " + description + ", soap=" + soap + ", local=" + local
				+ ", enabled=" + enabled + ", application=" + applicationName + ", keywords=" + keywords
				+ ", dependencies=" + dependencies + ", properties=" + properties + "]";
	}
}
