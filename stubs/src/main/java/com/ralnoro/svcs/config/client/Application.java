// Stand-in for the maker's configured application: its name, settings and registration.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public class Application {

	private final String name;
	private final Properties settings;
	private final ApplicationRegistration registration;

	public Application(String name, Properties settings, ApplicationRegistration registration) {
		this.name = name;
		this.settings = settings;
		this.registration = registration;
	}

	public String getName() {
		return name;
	}

	/** The registration, or null when the application is not deployed. */
	public ApplicationRegistration getRegistration() {
		return registration;
	}

	public String getSetting(String name) {
		return settings.getProperty(name);
	}
}
