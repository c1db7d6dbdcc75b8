// Stand-in for the maker's configuration service: settings per application, site configuration and application
// registrations.
package com.ralnoro.svcs.config.client;

import java.util.List;
import java.util.Properties;

public interface ConfigurationServiceInterface {

	/** The application's settings (the live object: changes are seen by later callers); empty for an unknown application. */
	Properties getSettings(String applicationName);

	SiteConfiguration getSiteConfiguration();

	List<Application> getApplications();

	/** The registration; ApplicationNotFoundException for an unknown application. */
	ApplicationRegistration getRegistration(String applicationName);

	List<ApplicationRegistration> getRegistrations();

	void reload();
}
