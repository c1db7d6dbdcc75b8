// Stand-in for the maker's site configuration: a set of configuration properties.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public class SiteConfiguration {

	private Properties configuration = new Properties();

	public void setConfiguration(Properties configuration) {
		this.configuration = configuration != null ? configuration : new Properties();
	}

	public String getConfigurationProperty(String name) {
		return configuration.getProperty(name);
	}
}
