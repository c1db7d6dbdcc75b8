// Stand-in for the maker's configuration service (and its URL generator and service URL discovery): reads settings
// per application ("[settings <application>]"), site settings ("[site]"), application registrations
// ("[registration <application>]" with external= and internal= URLs) and discovered service URLs
// ("[service-url <service>]" with url=) from the configuration data file, at first use and on reload().
// Values may hold ${systemProperty:default} placeholders.
package com.ralnoro.svcs.config.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralnoro.framework.services.config.dao.ServiceURL;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;

public class ConfigurationService implements ConfigurationServiceInterface, UrlGeneratorInterface, ServiceURLDAO {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

	private Map<String, Properties> settings;
	private Properties site;
	private Map<String, ApplicationRegistration> registrations;
	private Map<String, List<String>> serviceUrls;

	/** The text with every ${name:default} replaced by the system property name (or the default). */
	public static String resolve(String text) {
		if (text == null)
			return null;
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1), m.group(2));
			if (v == null)
				throw new IllegalStateException("System property " + m.group(1) + " is not set: " + text);
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public synchronized void reload() {
		Map<String, Properties> newSettings = new LinkedHashMap<String, Properties>();
		Properties newSite = new Properties();
		Map<String, ApplicationRegistration> newRegs = new LinkedHashMap<String, ApplicationRegistration>();
		Map<String, List<String>> newUrls = new LinkedHashMap<String, List<String>>();
		for (ConfigurationData.Section s : ConfigurationData.read(ConfigurationData.DEFAULT)) {
			if ("settings".equals(s.kind) || "site".equals(s.kind)) {
				Properties p = "site".equals(s.kind) ? newSite : new Properties();
				for (String key : s.entries.stringPropertyNames())
					p.setProperty(key, resolve(s.entries.getProperty(key)));
				if (!"site".equals(s.kind))
					newSettings.put(s.name, p);
			} else if ("registration".equals(s.kind)) {
				newRegs.put(s.name, new ApplicationRegistration(s.name, s.entries.getProperty("external"), s.entries.getProperty("internal")));
			} else if ("service-url".equals(s.kind)) {
				if (!newUrls.containsKey(s.name))
					newUrls.put(s.name, new ArrayList<String>());
				newUrls.get(s.name).add(s.entries.getProperty("url"));
			}
		}
		settings = newSettings;
		site = newSite;
		registrations = newRegs;
		serviceUrls = newUrls;
	}

	private synchronized void load() {
		if (settings == null)
			reload();
	}

	public synchronized Properties getSettings(String applicationName) {
		load();
		Properties p = settings.get(applicationName);
		if (p == null) {
			p = new Properties();
			settings.put(applicationName, p);
		}
		return p;
	}

	public SiteConfiguration getSiteConfiguration() {
		load();
		SiteConfiguration c = new SiteConfiguration();
		c.setConfiguration(site);
		return c;
	}

	public synchronized List<Application> getApplications() {
		load();
		Set<String> names = new LinkedHashSet<String>(settings.keySet());
		names.addAll(registrations.keySet());
		List<Application> apps = new ArrayList<Application>();
		for (String name : names)
			apps.add(new Application(getSettings(name), registrations.get(name)));
		return apps;
	}

	public synchronized ApplicationRegistration getRegistration(String applicationName) {
		load();
		ApplicationRegistration r = registrations.get(applicationName);
		if (r == null)
			throw new ApplicationNotFoundException("No registration for application " + applicationName);
		return r;
	}

	public synchronized List<ApplicationRegistration> getRegistrations() {
		load();
		return new ArrayList<ApplicationRegistration>(registrations.values());
	}

	public synchronized String generateInternalUrl(String applicationName, String path, String query) {
		load();
		ApplicationRegistration r = registrations.get(applicationName);
		if (r == null)
			return null;
		return r.getUrl() + (path == null ? "" : path) + (query == null || query.isEmpty() ? "" : "?" + query);
	}

	public synchronized List<ServiceURL> getServiceURLsForService(ServiceURL request) {
		load();
		List<ServiceURL> found = new ArrayList<ServiceURL>();
		List<String> urls = serviceUrls.get(request.getService());
		if (urls != null)
			for (String url : urls) {
				ServiceURL s = new ServiceURL();
				s.setService(request.getService());
				s.setServletContext(resolve(url));
				found.add(s);
			}
		return found;
	}
}
