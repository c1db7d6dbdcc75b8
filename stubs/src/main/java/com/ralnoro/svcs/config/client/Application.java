// Stand-in for the maker's configured application: its settings and registration.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public class Application {

	private final Properties settings;
	private final ApplicationRegistration registration;

	public Application(Properties settings, ApplicationRegistration registration) {
		this.settings = settings;
		this.registration = registration;
	}

	/** The registration, or null when the application is not deployed. */
	public ApplicationRegistration getRegistration() {
		return registration;
	}

	public String getSetting(String name) {
		return settings.getProperty(name);
	}
}
